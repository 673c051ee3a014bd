// Replacement for Brigadier's CommandSyntaxException: a command line that is unknown, incomplete or has a bad argument.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The reason and the line up to where it went wrong, e.g. {@code Incorrect argument for command: bgplus <--[HERE]}. */
    @Override
    public String getMessage() {
        if (input == null || cursor == 0) return message;
        // Brigadier adds " at position N" and shows only the last ten characters.
        return message + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }

    /** The reason alone. */
    public String getRawMessage() { return message; }

    public String getInput() { return input; }

    /** Where in the line the error is; 0 means the first word named no command. */
    public int getCursor() { return cursor; }
}
