// Replacement for bglib's dev.bnjc.bglib.stream.object.HistoryStreamObject: how one stat's total was built (og roll, gems, mods).
package dev.bnjc.bglib.stream.object;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Read from {@code {"og": {key: value}, "gems": {gemKey: {key: value}}, "mods": {modKey: {key: value}}}};
 * numeric values become Double, other primitives String.
 */
public final class HistoryStreamObject {
    public record HistoryEntry(String key, Object value) {}

    public record GemStory(String key, List<HistoryEntry> entries) {}

    public record ModStory(String key, List<HistoryEntry> entries) {}

    private final List<HistoryEntry> ogStories;
    private final List<GemStory> gemStories = new ArrayList<>();
    private final List<ModStory> modStories = new ArrayList<>();

    public HistoryStreamObject(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        ogStories = entries(o.get("og"));
        if (o.get("gems") instanceof JsonObject gems)
            for (Map.Entry<String, JsonElement> e : gems.entrySet())
                gemStories.add(new GemStory(e.getKey(), entries(e.getValue())));
        if (o.get("mods") instanceof JsonObject mods)
            for (Map.Entry<String, JsonElement> e : mods.entrySet())
                modStories.add(new ModStory(e.getKey(), entries(e.getValue())));
    }

    public boolean hasOGStories() { return !ogStories.isEmpty(); }

    public List<HistoryEntry> getOgStories() { return ogStories; }

    public List<GemStory> getGemStories() { return gemStories; }

    public List<ModStory> getModStories() { return modStories; }

    private static List<HistoryEntry> entries(JsonElement json) {
        List<HistoryEntry> out = new ArrayList<>();
        if (json == null || json.isJsonNull()) return out;
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            Object value;
            if (v instanceof JsonPrimitive p) value = p.isNumber() ? (Object) p.getAsDouble() : p.getAsString();
            else value = v.isJsonNull() ? null : v.toString();
            out.add(new HistoryEntry(e.getKey(), value));
        }
        return out;
    }
}
