// Stand-in for a Mojang library that no registry serves: only what the raj mod calls, with plain behaviour.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** Bad command input: the message and where in the input it was found. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, StringReader reader) { this(message, reader.getString(), reader.getCursor()); }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return super.getMessage(); }
    public int getCursor() { return cursor; }

    @Override public String getMessage() { return input == null ? getRawMessage() : getRawMessage() + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]"; }
}
