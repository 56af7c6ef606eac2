// Stand-in for Mojang brigadier's CommandSyntaxException: a parse or run failure with a message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, StringReader at) {
        super(at == null ? message : message + " at position " + at.getCursor() + ": " + at.getString()
                .substring(0, Math.min(at.getCursor(), at.getString().length())) + "<--[HERE]");
    }

    public CommandSyntaxException(String message) {
        this(message, null);
    }
}
