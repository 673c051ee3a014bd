// Replacement for bglib's dev.bnjc.bglib.BGIParser: reads the BGI item data out of a stack's custom data component.
package dev.bnjc.bglib;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_1799;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Layout read here. The stack's custom data component ({@code class_9334.field_49628}, a
 * {@code class_9279} whose compound is {@code method_57461()}) holds one key, {@code "bgi"}, an
 * NbtByteArray ({@code class_2479}). Its bytes are UTF-8 JSON, one object whose keys are
 * {@link BGIField} names and stat keys:
 * <pre>
 * {
 *   "ITEM_ID": "IRON_SWORD_3", "REVISION_ID": 4, "TIER": "3", "RARITY": "RARE",
 *   "GEM_COLOR": "RED", "CORRUPTION": 20.0, "ADDS_CORRUPTION": 5.0,
 *   "MAX_HEALTH": 12.5,                          stat totals, by stat key (BGIData.getDouble(String))
 *   "GEM_SOCKETS": { "empty": ["RED", "BLUE"],  one colour per empty socket
 *                    "gems": [ { "name": "Ruby", "id": "RUBY_2", "type": "RUBY",
 *                                "color": "RED", "history": "uuid-of-the-gem" } ] },
 *   "ABILITY": [ { "id": "arcshot_ray", "castMode": "RIGHT_CLICK",
 *                  "modifiers": { "cooldown": 5.0, "damage": 12.0 } } ],
 *   "HSTRY_MAX_HEALTH": { "og":   { "base": 10.0 },                       og entries
 *                         "gems": { "uuid-of-the-gem": { "RUBY_2": 2.5 } }, gem stories
 *                         "mods": { "corruption": { "CORRUPTION": -2.0 } } } mod stories
 * }
 * </pre>
 * Strings may also be given as numbers and numbers as numeric strings; absent keys read as empty.
 * Every part is optional. The SNBT of such a compound is {@code {bgi:[B;123B,34B,...]}}.
 */
public final class BGIParser {
    private BGIParser() {}

    public static BGIParseResult<BGIData> parse(class_1799 stack) {
        if (stack == null || stack.method_7960()) return new BGIParseResult.BGIParseError<>("empty stack");
        class_9279 custom = stack.method_57824(class_9334.field_49628);
        if (custom == null) return new BGIParseResult.BGIParseError<>("no custom data");
        class_2487 tag = custom.method_57461();
        if (tag == null || !(tag.method_10580("bgi") instanceof class_2479 bytes))
            return new BGIParseResult.BGIParseError<>("no bgi byte array");
        JsonElement root;
        try {
            root = JsonParser.parseString(new String(bytes.method_10521(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return new BGIParseResult.BGIParseError<>("bgi is not JSON: " + e.getMessage());
        }
        if (!root.isJsonObject()) return new BGIParseResult.BGIParseError<>("bgi is not a JSON object");
        return new BGIParseResult.BGIParseSuccess<>(new BGIData(root.getAsJsonObject()));
    }
}
