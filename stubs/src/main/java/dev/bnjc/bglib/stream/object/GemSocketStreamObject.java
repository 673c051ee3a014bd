// Replacement for bglib's dev.bnjc.bglib.stream.object.GemSocketStreamObject: an item's socketed gems and empty sockets.
package dev.bnjc.bglib.stream.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Read from {@code {"empty": [colour, ...], "gems": [{"name", "id", "type", "color", "history"}]}};
 * {@code history} is the gem's id in the HSTRY_ gem stories.
 */
public final class GemSocketStreamObject {
    public record GemstoneEntry(String name, String id, String type, String color, String history) {}

    private final List<String> emptySlots = new ArrayList<>();
    private final List<GemstoneEntry> gemstones = new ArrayList<>();

    public GemSocketStreamObject(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        if (o.get("empty") instanceof JsonArray empty)
            for (JsonElement el : empty) emptySlots.add(el.isJsonNull() ? null : el.getAsString());
        if (o.get("gems") instanceof JsonArray gems)
            for (JsonElement el : gems) {
                JsonObject g = el.getAsJsonObject();
                gemstones.add(new GemstoneEntry(text(g, "name"), text(g, "id"), text(g, "type"),
                        text(g, "color"), text(g, "history")));
            }
    }

    /** One entry (the socket's colour) per empty socket. */
    public List<String> getEmptySlots() { return emptySlots; }

    public List<GemstoneEntry> getGemstones() { return gemstones; }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
