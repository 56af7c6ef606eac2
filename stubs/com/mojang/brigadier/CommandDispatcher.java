// Stand-in for Mojang brigadier's CommandDispatcher: parses a typed command against the tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Runs the command. Each word is matched against the children the source may use (a redirect
     * goes on in its target's children); the last node matched must have a command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> current = root;
        while (reader.canRead()) {
            // each argument has been checked to end at a space
            if (current != root) reader.skip();
            CommandNode<S> from = current.getRedirect() != null ? current.getRedirect() : current;
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException error = null;
            // The first usable child that reads the word wins, literals before arguments, and a
            // later failure never goes back to try a sibling. Brigadier instead parses every
            // fitting child and keeps the best result.
            for (CommandNode<S> child : from.getChildren()) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                    if (!child.isLiteral()) args.put(child.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    if (error == null && !child.isLiteral()) error = e;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command", reader);
            }
            current = next;
        }
        if (current.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", reader);
        return current.getCommand().run(new CommandContext<>(source, args));
    }

    /** The completions for the last word of a partial command. */
    public List<String> getCompletionSuggestions(String input, S source) {
        // This takes the raw text and returns plain strings at once, where brigadier's version
        // takes parse results and returns a future of Suggestions.
        return complete(root, new StringReader(input), source, new LinkedHashMap<>());
    }

    private List<String> complete(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        int start = reader.getCursor();
        String input = reader.getString();
        boolean lastWord = input.indexOf(' ', start) < 0;
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() == ' ') {
                    if (!child.isLiteral()) args.put(child.getName(), value);
                    reader.skip();
                    out.addAll(complete(child, reader, source, args));
                    continue;
                }
            } catch (CommandSyntaxException ignored) {
                // a partial word: offered below
            }
            if (!lastWord) continue;
            if (child.isLiteral()) {
                if (child.getName().startsWith(input.substring(start))) out.add(child.getName());
            } else if (child.getCustomSuggestions() != null) {
                try {
                    out.addAll(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, args),
                            new SuggestionsBuilder(input, start)).join().getList());
                } catch (CommandSyntaxException ignored) {
                    // no suggestions from a failing provider
                }
            }
        }
        return out;
    }
}
