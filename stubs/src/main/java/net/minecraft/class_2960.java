// Stand-in for Minecraft's net.minecraft.util.Identifier (class_2960): a namespace:path id with the game's character rules.
package net.minecraft;

public final class class_2960 {
    private final String field_13353;
    private final String field_13355;

    private class_2960(String namespace, String path) {
        this.field_13353 = namespace;
        this.field_13355 = path;
    }

    /** Parses "ns:path" (no colon means the minecraft namespace); throws on a malformed id. */
    public static class_2960 method_60654(String id) {
        class_2960 parsed = method_12829(id);
        // Throws IllegalArgumentException in this stub; the game throws its own
        // InvalidIdentifierException, a RuntimeException that a catch of IllegalArgumentException
        // misses.
        if (parsed == null) throw new IllegalArgumentException("Non [a-z0-9/._-] character in identifier: " + id);
        return parsed;
    }

    public static class_2960 method_60655(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            // Same exception type as method_60654 here, unlike the game's
            // InvalidIdentifierException.
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in identifier: " + namespace + ":" + path);
        }
        return new class_2960(namespace, path);
    }

    public static class_2960 method_60656(String path) {
        return method_60655("minecraft", path);
    }

    /** Like {@link #method_60654} but returns null instead of throwing when the id is malformed. */
    public static class_2960 method_12829(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        String namespace = colon > 0 ? id.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        if (!validNamespace(namespace) || !validPath(path)) return null;
        return new class_2960(namespace, path);
    }

    private static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-')) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/')) return false;
        }
        return true;
    }

    public String method_12832() {
        return field_13355;
    }

    public String method_12836() {
        return field_13353;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && field_13353.equals(other.field_13353) && field_13355.equals(other.field_13355);
    }

    @Override
    public int hashCode() {
        return 31 * field_13353.hashCode() + field_13355.hashCode();
    }

    @Override
    public String toString() {
        return field_13353 + ":" + field_13355;
    }
}
