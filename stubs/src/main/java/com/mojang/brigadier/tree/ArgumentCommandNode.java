// Stand-in for Brigadier (not the real library): a node parsing a typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.name = name; this.type = type;
    }

    @Override public String getName() { return name; }

    @Override public boolean parse(StringReader reader, Map<String, Object> args) throws CommandSyntaxException {
        // Only the parsed value is stored, under this node's name; Brigadier's node records it as
        // a parsed argument with its start and end cursor in a context builder.
        args.put(name, type.parse(reader));
        return true;
    }
}
