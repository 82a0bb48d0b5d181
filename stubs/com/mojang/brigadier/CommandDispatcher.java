// Stand-in for a Mojang library that no registry serves: only what the raj mod calls, with plain behaviour.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the command tree and runs command lines against it. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    /** Parses the line (literals before arguments, backtracking) and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // A leading slash is dropped before parsing, unlike Brigadier's own dispatcher, which
        // parses the line exactly as given.
        var reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        var failure = new CommandSyntaxException[1];
        var arguments = new LinkedHashMap<String, Object>();
        CommandNode<S> end = parse(root, reader, source, arguments, failure);
        if (end == null) throw failure[0] != null ? failure[0] : new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getString().length());
        return end.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, CommandSyntaxException[] failure) {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return node;
            if (failure[0] == null || failure[0].getCursor() <= reader.getCursor()) failure[0] = new CommandSyntaxException("Unknown or incomplete command", reader);
            return null;
        }
        if (node != root) {
            if (reader.peek() != ' ') { failure[0] = new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader); return null; }
            reader.setCursor(reader.getCursor() + 1);
        }
        int start = reader.getCursor();
        // After a literal's path fails, argument siblings are still tried on the same word.
        // Brigadier tries only the matching literal when one matches, and falls back to arguments
        // only when none does.
        for (boolean literals : new boolean[] {true, false})
            for (CommandNode<S> child : node.getChildren()) {
                if (child.isLiteral() != literals || !child.canUse(source)) continue;
                reader.setCursor(start);
                Object value;
                try {
                    if (literals) {
                        if (!reader.readUnquotedString().equals(child.getName())) continue;
                        value = null;
                    } else value = child.getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    if (failure[0] == null || failure[0].getCursor() <= e.getCursor()) failure[0] = e;
                    continue;
                }
                if (value != null) arguments.put(child.getName(), value);
                CommandNode<S> end = parse(child, reader, source, arguments, failure);
                if (end != null) return end;
                if (value != null) arguments.remove(child.getName());
            }
        reader.setCursor(start);
        if (failure[0] == null || failure[0].getCursor() < start) failure[0] = new CommandSyntaxException("Unknown or incomplete command", reader);
        return null;
    }
}
