// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode (small working replacement; Brigadier can't be had here).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brigadier matches text as long as the literal, then needs a space or the end; this stub
        // compares what readWord returns.
        String word = reader.readWord();
        if (!word.equals(literal)) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Expected literal " + literal, reader);
        }
        return null;
    }
}
