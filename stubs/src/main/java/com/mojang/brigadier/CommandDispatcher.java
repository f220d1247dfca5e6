// Stand-in for Brigadier (not the real library): registers command trees and executes command lines against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(() -> "Unknown or incomplete command");
    private static final SimpleCommandExceptionType BAD_ARGUMENT =
            new SimpleCommandExceptionType(() -> "Incorrect argument for command");
    private static final SimpleCommandExceptionType DENIED =
            new SimpleCommandExceptionType(() -> "You do not have permission to use this command");

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the tree word by word (literals before arguments) and runs the command of the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader r = new StringReader(input);
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = root;
        // Only direct children are followed from node to node; the Brigadier library's redirects
        // and forks have no counterpart in this stub.
        while (r.canRead()) {
            if (node != root) {
                if (r.peek() != ' ') throw BAD_ARGUMENT.createWithContext(r);
                r.skip();
            }
            int start = r.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            for (int pass = 0; pass < 2 && next == null; pass++) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (child instanceof LiteralCommandNode != (pass == 0)) continue;
                    r.setCursor(start);
                    try {
                        if (!child.parse(r, args)) continue;
                    } catch (CommandSyntaxException e) {
                        if (failure == null) failure = e;
                        continue;
                    }
                    if (r.canRead() && r.peek() != ' ') {
                        if (failure == null) failure = BAD_ARGUMENT.createWithContext(r);
                    } else if (!child.canUse(source)) {
                        failure = DENIED.createWithContext(r);
                    } else {
                        next = child;
                        break;
                    }
                }
            }
            if (next == null) {
                r.setCursor(start);
                throw failure != null ? failure : (node == root ? UNKNOWN_COMMAND : BAD_ARGUMENT).createWithContext(r);
            }
            node = next;
        }
        if (node.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(r);
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
