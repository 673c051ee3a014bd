// Replacement for Brigadier's StringArgumentType: word (one token of [0-9A-Za-z_.+-]) and greedyString (the rest of the line).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public boolean isGreedy() { return greedy; }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (greedy) {
            String rest = reader.getRemaining();
            // An empty rest throws in this stub, while Brigadier's greedy string returns it as an
            // empty string.
            if (rest.isEmpty()) throw new CommandSyntaxException("Expected text", reader.getString(), start);
            reader.setCursor(reader.getString().length());
            return rest;
        }
        while (reader.canRead() && isWordChar(reader.peek())) reader.skip();
        // Brigadier returns an empty word here instead of throwing.
        if (reader.getCursor() == start) throw new CommandSyntaxException("Expected a word", reader.getString(), start);
        return reader.getString().substring(start, reader.getCursor());
    }

    static boolean isWordChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '.' || c == '+' || c == '-';
    }
}
