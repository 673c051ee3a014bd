// Replacement for bglib's dev.bnjc.bglib.BGIData: typed reads of one item's parsed BGI data.
package dev.bnjc.bglib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.bnjc.bglib.stream.object.AbilityStreamObject;
import dev.bnjc.bglib.stream.object.GemSocketStreamObject;
import dev.bnjc.bglib.stream.object.HistoryStreamObject;

import java.util.Optional;

/** The JSON object of BGIParser's layout; a key that is absent or of the wrong kind reads as empty. */
public final class BGIData {
    private final JsonObject root;

    BGIData(JsonObject root) { this.root = root; }

    public Optional<String> getString(BGIField field) {
        JsonPrimitive p = primitive(field.name());
        return p == null ? Optional.empty() : Optional.of(p.getAsString());
    }

    public Optional<Integer> getInt(BGIField field) {
        return number(field.name()).map(Double::intValue);
    }

    public Optional<Double> getDouble(BGIField field) {
        return number(field.name());
    }

    /** A stat total by its stat key, e.g. {@code "MAX_HEALTH"}. */
    public Optional<Double> getDouble(String key) {
        return number(key);
    }

    /**
     * The stream object of a stream field: ABILITY, GEM_SOCKETS or an HSTRY_ field. Empty when the
     * item has none; a malformed stream throws IllegalStateException.
     */
    public Optional<Object> getStream(BGIField field) {
        JsonElement e = root.get(field.name());
        if (e == null || e.isJsonNull()) return Optional.empty();
        try {
            if (field == BGIField.ABILITY) return Optional.of(new AbilityStreamObject(e));
            if (field == BGIField.GEM_SOCKETS) return Optional.of(new GemSocketStreamObject(e));
            if (field.name().startsWith("HSTRY_")) return Optional.of(new HistoryStreamObject(e));
        } catch (RuntimeException ex) {
            throw new IllegalStateException("bad " + field + " stream: " + ex.getMessage(), ex);
        }
        return Optional.empty();
    }

    private JsonPrimitive primitive(String key) {
        JsonElement e = root.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }

    private Optional<Double> number(String key) {
        JsonPrimitive p = primitive(key);
        if (p == null) return Optional.empty();
        if (p.isNumber()) return Optional.of(p.getAsDouble());
        if (p.isString()) {
            try { return Optional.of(Double.parseDouble(p.getAsString().trim())); }
            catch (NumberFormatException ignored) { }
        }
        return Optional.empty();
    }
}
