// Stand-in for Brigadier (not the real library): string arguments (the single-word form the mod uses).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class StringArgumentType implements ArgumentType<String> {
    private static final SimpleCommandExceptionType EXPECTED = new SimpleCommandExceptionType(() -> "Expected a word");

    private StringArgumentType() {}

    public static StringArgumentType word() { return new StringArgumentType(); }
    public static String getString(CommandContext<?> ctx, String name) { return ctx.getArgument(name, String.class); }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        String s = reader.readUnquotedString();
        // An empty word throws here, whereas Brigadier's word() type returns the empty string.
        if (s.isEmpty()) throw EXPECTED.createWithContext(reader);
        return s;
    }
}
