// Stand-in for Brigadier (not the real library): a node matching one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override public String getName() { return literal; }

    @Override public boolean parse(StringReader reader, Map<String, Object> args) {
        String s = reader.getString();
        int start = reader.getCursor(), end = start + literal.length();
        // A token that does not match returns false here with the cursor unmoved; Brigadier's
        // literal node throws a literal-incorrect syntax exception instead.
        if (!s.startsWith(literal, start) || end < s.length() && s.charAt(end) != ' ') return false;
        reader.setCursor(end);
        return true;
    }
}
