// Replacement for bglib's dev.bnjc.bglib.stream.object.AbilityStreamObject: an item's abilities and their rolled modifiers.
package dev.bnjc.bglib.stream.object;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Read from a JSON array of {@code {"id", "castMode", "modifiers": {name: value}}}. */
public final class AbilityStreamObject {
    public record Ability(String id, String castMode, List<Modifier> modifiers) {}

    public record Modifier(String name, double value) {}

    private final List<Ability> abilities = new ArrayList<>();

    public AbilityStreamObject(JsonElement json) {
        for (JsonElement el : json.getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            List<Modifier> mods = new ArrayList<>();
            if (o.get("modifiers") instanceof JsonObject m)
                for (Map.Entry<String, JsonElement> e : m.entrySet())
                    mods.add(new Modifier(e.getKey(), e.getValue().getAsDouble()));
            abilities.add(new Ability(text(o, "id"), text(o, "castMode"), List.copyOf(mods)));
        }
    }

    public List<Ability> getAbilities() { return abilities; }

    public boolean hasAbilities() { return !abilities.isEmpty(); }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
