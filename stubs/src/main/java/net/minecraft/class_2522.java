// Stand-in for Minecraft's net.minecraft.nbt.StringNbtReader (class_2522): parses SNBT text into NBT values.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class class_2522 {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN_DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String input;
    private int pos;

    private class_2522(String input) {
        this.input = input;
    }

    /** Parses one SNBT compound, e.g. {@code {id:"minecraft:stone",count:2}}; nothing may follow it. */
    public static class_2487 method_10718(String snbt) throws CommandSyntaxException {
        class_2522 reader = new class_2522(snbt);
        class_2487 compound = reader.compound();
        reader.skipWhitespace();
        if (reader.pos < snbt.length()) throw reader.error("Unexpected trailing data");
        return compound;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, input, pos);
    }

    private void skipWhitespace() {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skipWhitespace();
        return pos < input.length() && input.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private class_2520 value() throws CommandSyntaxException {
        skipWhitespace();
        if (pos >= input.length()) throw error("Expected value");
        char c = input.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return listOrArray();
        if (c == '"' || c == '\'') return new class_2519(quoted());
        String token = unquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private class_2487 compound() throws CommandSyntaxException {
        expect('{');
        class_2487 compound = new class_2487();
        if (peek('}')) {
            pos++;
            return compound;
        }
        while (true) {
            skipWhitespace();
            String key = pos < input.length() && (input.charAt(pos) == '"' || input.charAt(pos) == '\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            compound.method_10566(key, value());
            if (peek(',')) {
                pos++;
                // A trailing comma such as {a:1,} fails here with "Expected key", because the loop
                // goes on to read a key. The game's reader accepts a comma right before the
                // closing brace.
                continue;
            }
            expect('}');
            return compound;
        }
    }

    private class_2520 listOrArray() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < input.length() && input.charAt(pos + 1) == ';') {
            char type = Character.toUpperCase(input.charAt(pos));
            if (type != 'B' && type != 'I' && type != 'L') throw error("Invalid array type '" + input.charAt(pos) + "'");
            pos += 2;
            List<class_2520> items = elements();
            return array(type, items);
        }
        class_2499 list = new class_2499();
        for (class_2520 e : elements()) {
            try {
                list.add(e);
            } catch (UnsupportedOperationException ex) {
                throw error("Can't insert " + e + " into list of mixed types");
            }
        }
        return list;
    }

    private List<class_2520> elements() throws CommandSyntaxException {
        List<class_2520> items = new ArrayList<>();
        if (peek(']')) {
            pos++;
            return items;
        }
        while (true) {
            items.add(value());
            if (peek(',')) {
                pos++;
                // A trailing comma such as [1,2,] fails here with "Expected value", because the
                // loop goes on to read another element. The game's reader accepts a comma right
                // before the closing bracket, in lists and in typed arrays.
                continue;
            }
            expect(']');
            return items;
        }
    }

    private class_2520 array(char type, List<class_2520> items) throws CommandSyntaxException {
        int n = items.size();
        switch (type) {
            case 'B' -> {
                byte[] a = new byte[n];
                for (int i = 0; i < n; i++) a[i] = number(items.get(i), class_2481.class).byteValue();
                return new class_2479(a);
            }
            case 'I' -> {
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = number(items.get(i), class_2497.class).intValue();
                return new class_2495(a);
            }
            default -> {
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = number(items.get(i), class_2503.class).longValue();
                return new class_2501(a);
            }
        }
    }

    private Number number(class_2520 e, Class<? extends class_2514> wanted) throws CommandSyntaxException {
        if (!wanted.isInstance(e)) throw error("Can't insert " + e + " into this array");
        return ((class_2514) e).method_10702();
    }

    private String quoted() throws CommandSyntaxException {
        char q = input.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < input.length()) {
            char c = input.charAt(pos++);
            if (c == '\\') {
                if (pos >= input.length()) break;
                char next = input.charAt(pos++);
                if (next != '\\' && next != q) throw error("Invalid escape sequence '\\" + next + "' in quoted string");
                sb.append(next);
            } else if (c == q) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String unquoted() {
        int start = pos;
        while (pos < input.length()) {
            char c = input.charAt(pos);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return input.substring(start, pos);
    }

    /** An unquoted token is a number when it looks like one, a byte for true/false, else a string. */
    private static class_2520 typed(String t) {
        try {
            if (FLOAT.matcher(t).matches()) return new class_2494(Float.parseFloat(t.substring(0, t.length() - 1)));
            if (BYTE.matcher(t).matches()) return new class_2481(Byte.parseByte(t.substring(0, t.length() - 1)));
            if (LONG.matcher(t).matches()) return new class_2503(Long.parseLong(t.substring(0, t.length() - 1)));
            if (SHORT.matcher(t).matches()) return new class_2516(Short.parseShort(t.substring(0, t.length() - 1)));
            if (INT.matcher(t).matches()) return new class_2497(Integer.parseInt(t));
            if (DOUBLE.matcher(t).matches()) return new class_2489(Double.parseDouble(t.substring(0, t.length() - 1)));
            if (PLAIN_DOUBLE.matcher(t).matches()) return new class_2489(Double.parseDouble(t));
        } catch (NumberFormatException outOfRange) {
            // A number too large for its type is kept as the string it was written as.
        }
        if (t.equalsIgnoreCase("true")) return new class_2481((byte) 1);
        if (t.equalsIgnoreCase("false")) return new class_2481((byte) 0);
        return new class_2519(t);
    }
}
