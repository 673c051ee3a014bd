// Stand-in for Minecraft's net.minecraft.client.util.InputUtil (class_3675): key types, keys, and the keys held down now.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    /** Key codes held down now; the keyboard stand-in (class_309.method_1466) keeps it up to date. */
    static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    /** isKeyPressed: whether the key with this GLFW code is held (the window handle is ignored). */
    public static boolean method_15987(long handle, int code) {
        return HELD.contains(code);
    }

    /** fromKeyCode: a key code of -1 means the key is known by scancode only. */
    public static class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? class_307.field_1671.method_1447(scanCode) : class_307.field_1668.method_1447(keyCode);
    }

    /** Key (class_306): a type and a code, named by a translation key such as "key.keyboard.v". */
    public static final class class_306 {
        private final String field_1663;
        private final class_307 field_1666;
        private final int field_1665;

        class_306(String translationKey, class_307 type, int code) {
            this.field_1663 = translationKey;
            this.field_1666 = type;
            this.field_1665 = code;
        }

        public String method_1441() { return field_1663; }

        public class_307 method_1442() { return field_1666; }

        public int method_1444() { return field_1665; }

        /** getLocalizedText: the key's printed name ("V", "=", "Mouse 4", "Unknown"). */
        public class_2561 method_27445() {
            return class_2561.method_43470(field_1666.label(field_1665));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_306 k && k.field_1666 == field_1666 && k.field_1665 == field_1665;
        }

        @Override
        public int hashCode() { return field_1666.hashCode() * 31 + field_1665; }

        @Override
        public String toString() { return field_1663; }
    }

    /** Type (class_307): KEYSYM, SCANCODE, MOUSE. */
    public enum class_307 {
        field_1668("key.keyboard"),
        field_1671("scancode"),
        field_1672("key.mouse");

        private final String prefix;
        private final Map<Integer, class_306> keys = new HashMap<>();

        class_307(String prefix) {
            this.prefix = prefix;
        }

        /** createFromCode: one shared key object per code. */
        public synchronized class_306 method_1447(int code) {
            return keys.computeIfAbsent(code, c -> new class_306(translationKey(c), this, c));
        }

        private String translationKey(int code) {
            if (this == field_1668 && code == -1) return "key.keyboard.unknown";
            if (this == field_1672) return prefix + "." + (code + 1);
            String n = keyName(code);
            // Named keys become lowercased printed names ("key.keyboard.left shift",
            // "key.keyboard.="), unlike Minecraft's word keys such as "key.keyboard.left.shift"
            // and "key.keyboard.equal".
            return prefix + "." + (n != null ? n.toLowerCase() : String.valueOf(code));
        }

        /**
         * Printed names come from this fixed table, unlike Minecraft, which asks GLFW for the
         * layout's name and translates the rest.
         */
        String label(int code) {
            if (code == -1) return "Unknown";
            if (this == field_1672) return "Mouse " + (code + 1);
            String n = this == field_1668 ? keyName(code) : null;
            return n != null ? n : "Key " + code;
        }

        private static String keyName(int code) {
            if ((code >= 'A' && code <= 'Z') || (code >= '0' && code <= '9')) return String.valueOf((char) code);
            return switch (code) {
                case 32 -> "Space";
                case 39 -> "'";
                case 44 -> ",";
                case 45 -> "-";
                case 46 -> ".";
                case 47 -> "/";
                case 59 -> ";";
                case 61 -> "=";
                case 91 -> "[";
                case 92 -> "\\";
                case 93 -> "]";
                case 96 -> "`";
                case 256 -> "Escape";
                case 257 -> "Enter";
                case 258 -> "Tab";
                case 259 -> "Backspace";
                case 260 -> "Insert";
                case 261 -> "Delete";
                case 262 -> "Right";
                case 263 -> "Left";
                case 264 -> "Down";
                case 265 -> "Up";
                case 340 -> "Left Shift";
                case 341 -> "Left Control";
                case 342 -> "Left Alt";
                case 344 -> "Right Shift";
                case 345 -> "Right Control";
                case 346 -> "Right Alt";
                default -> code >= 290 && code <= 314 ? "F" + (code - 289) : null;
            };
        }
    }
}
