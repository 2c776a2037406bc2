// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (small working replacement; Brigadier can't be had here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line through the registered tree as the given source and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        CommandNode<S> from = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", reader);
                }
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            for (CommandNode<S> child : candidates(from, reader, source)) {
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", reader);
                    }
                    if (child instanceof ArgumentCommandNode) {
                        arguments.put(child.getName(), value);
                    }
                    // The stub commits to the first child whose own parse succeeds and never
                    // backtracks. Brigadier instead parses each candidate's whole branch and keeps
                    // the best result, so there a later sibling can still win when this branch
                    // fails further on.
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                if (failure != null) {
                    throw failure;
                }
                throw CommandSyntaxException.error(node == root ? "Unknown command" : "Incorrect argument for command", reader);
            }
            node = next;
            // Here a redirect only changes whose children are tried next. Brigadier also applies
            // the redirect's modifier and may fork.
            from = next.getRedirect() != null ? next.getRedirect() : next;
        }
        if (node.getCommand() == null) {
            throw CommandSyntaxException.error(node == root ? "Unknown command" : "Unknown or incomplete command", reader);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** The children to try at the reader: the literal named by the next word if there is one, else the arguments. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader, S source) {
        int start = reader.getCursor();
        String word = reader.readWord();
        reader.setCursor(start);
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(word) && child.canUse(source)) {
                return List.of(child);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode && child.canUse(source)) {
                out.add(child);
            }
        }
        return out;
    }
}
