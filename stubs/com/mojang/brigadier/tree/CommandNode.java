// Stand-in for Mojang brigadier's CommandNode: one literal or argument in the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    /** Null on a literal. */
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> suggests;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final CommandNode<S> redirect;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggests, Predicate<S> requirement,
                       Command<S> command, CommandNode<S> redirect) {
        this.name = name;
        this.type = type;
        this.suggests = suggests;
        this.requirement = requirement;
        this.command = command;
        this.redirect = redirect;
    }

    public String getName() { return name; }
    public boolean isLiteral() { return type == null; }
    public SuggestionProvider<S> getCustomSuggestions() { return suggests; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRedirect() { return redirect; }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Adds a child, merging it into an existing one of the same name. */
    public void addChild(CommandNode<S> child) {
        CommandNode<S> old = children.get(child.name);
        if (old == null) children.put(child.name, child);
        else child.children.values().forEach(old::addChild);
    }

    /** Literals first: a word that names a literal is never read as an argument. */
    public List<CommandNode<S>> getChildren() {
        List<CommandNode<S>> out = new ArrayList<>();
        children.values().stream().filter(CommandNode::isLiteral).forEach(out::add);
        children.values().stream().filter(c -> !c.isLiteral()).forEach(out::add);
        return out;
    }

    /** Reads this node's token, the literal's own name or the argument's value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        if (!reader.getString().substring(start, reader.getCursor()).equals(name)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Incorrect literal", reader);
        }
        return name;
    }
}
