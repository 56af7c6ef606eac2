// Stand-in for Mojang brigadier's StringArgumentType: a single word, or a string that may be quoted.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean quotable;

    private StringArgumentType(boolean quotable) {
        this.quotable = quotable;
    }

    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType string() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> ctx, String name) {
        return ctx.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String s = quotable ? reader.readString() : reader.readUnquotedString();
        // Throws on an empty string, unlike brigadier, whose parse returns the empty string
        // instead.
        if (s.isEmpty()) throw new CommandSyntaxException("Expected a string", reader);
        return s;
    }
}
