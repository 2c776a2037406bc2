// Stand-in for Brigadier's com.mojang.brigadier.exceptions.SimpleCommandExceptionType (small working replacement; Brigadier can't be had here).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }
}
