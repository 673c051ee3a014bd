// Stand-in for Minecraft's net.minecraft.util.Formatting (class_124): the sixteen colours and the style codes with their § characters.
package net.minecraft;

import java.util.Locale;

public enum class_124 {
    field_1074('0', 0x000000),
    field_1058('1', 0x0000AA),
    field_1077('2', 0x00AA00),
    field_1062('3', 0x00AAAA),
    field_1079('4', 0xAA0000),
    field_1064('5', 0xAA00AA),
    field_1065('6', 0xFFAA00),
    field_1080('7', 0xAAAAAA),
    field_1063('8', 0x555555),
    field_1078('9', 0x5555FF),
    field_1060('a', 0x55FF55),
    field_1075('b', 0x55FFFF),
    field_1061('c', 0xFF5555),
    field_1076('d', 0xFF55FF),
    field_1054('e', 0xFFFF55),
    field_1068('f', 0xFFFFFF),
    field_1051('k', null),
    field_1067('l', null),
    field_1055('m', null),
    field_1073('n', null),
    field_1056('o', null),
    field_1070('r', null);

    private static final String[] NAMES = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
        "obfuscated", "bold", "strikethrough", "underline", "italic", "reset"
    };

    private final char field_1059;
    private final Integer field_1053;

    class_124(char code, Integer colorValue) {
        this.field_1059 = code;
        this.field_1053 = colorValue;
    }

    /** Lower-case name, e.g. "dark_gray". */
    public String method_537() {
        return NAMES[ordinal()];
    }

    public Integer method_532() {
        return field_1053;
    }

    public boolean method_543() {
        return field_1053 != null;
    }

    /** The formatting whose § code is {@code code} (either case), or null. */
    public static class_124 method_544(char code) {
        char c = Character.toLowerCase(code);
        for (class_124 f : values()) if (f.field_1059 == c) return f;
        return null;
    }

    /** The formatting with this lower-case name, or null. */
    public static class_124 method_533(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(Locale.ROOT);
        for (class_124 f : values()) if (f.method_537().equals(n)) return f;
        return null;
    }

    /** The § code as a string, e.g. "§a", so formattings can be concatenated into chat strings. */
    @Override
    public String toString() {
        return "\u00a7" + field_1059;
    }
}
