// Stand-in for a Mojang library that no registry serves: only what the raj mod calls, with plain behaviour.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) { this.greedy = greedy; }

    /** One word: letters, digits and _ - . + */
    public static StringArgumentType word() { return new StringArgumentType(false); }

    /** The rest of the line. */
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) return reader.readRemaining();
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        for (char c : word.toCharArray())
            if (!(Character.isLetterOrDigit(c) && c < 128 || c == '_' || c == '-' || c == '.' || c == '+')) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Invalid word '" + word + "'", reader);
            }
        if (word.isEmpty()) throw new CommandSyntaxException("Expected a word", reader);
        return word;
    }
}
