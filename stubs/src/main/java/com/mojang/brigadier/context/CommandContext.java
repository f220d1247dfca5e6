// Stand-in for Brigadier (not the real library): what an executing command sees: its source and parsed arguments.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source; this.arguments = arguments;
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object v = arguments.get(name);
        if (v == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!clazz.isInstance(v)) throw new IllegalArgumentException("Argument '" + name + "' is " + v.getClass().getSimpleName() + ", not " + clazz);
        return clazz.cast(v);
    }
}
