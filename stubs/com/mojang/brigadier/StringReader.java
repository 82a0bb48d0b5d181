// Stand-in for a Mojang library that no registry serves: only what the raj mod calls, with plain behaviour.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over the command line. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public String getRemaining() { return string.substring(cursor); }

    public String readRemaining() { String rest = getRemaining(); cursor = string.length(); return rest; }

    /** Characters up to the next space. */
    public String readUnquotedString() {
        // This stops only at a space or the end of the line. Brigadier's reader also stops at the
        // first character outside 0-9, A-Z, a-z, _ - . +.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String text = readUnquotedString();
        try { return Integer.parseInt(text); } catch (NumberFormatException e) { cursor = start; throw new CommandSyntaxException("Invalid integer '" + text + "'", this); }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String text = readUnquotedString();
        if (text.equals("true") || text.equals("false")) return text.equals("true");
        cursor = start;
        throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + text + "'", this);
    }
}
