// Replacement for Brigadier's IntegerArgumentType: a whole number, at least the given minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer() {
        return new IntegerArgumentType(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && StringArgumentType.isWordChar(reader.peek())) reader.skip();
        // Tokens here also take letters, '_' and '+', unlike Brigadier's readInt, which stops at
        // any character but a digit, '.' or '-'; so "12ab" fails whole and "+5" gives 5.
        String token = reader.getString().substring(start, reader.getCursor());
        if (token.isEmpty()) throw new CommandSyntaxException("Expected integer", reader.getString(), start);
        int value;
        try {
            value = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid integer '" + token + "'", reader.getString(), start);
        }
        if (value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value,
                    reader.getString(), start);
        }
        return value;
    }
}
