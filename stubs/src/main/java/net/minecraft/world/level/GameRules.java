// Stand-in for Minecraft 1.21.1 (not the real game): game rules (the daylight cycle, read by ServerLevel's clock).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>(() -> new BooleanValue(true));
    private final Map<Key<?>, Object> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRule(Key<T> key) { return (T) rules.computeIfAbsent(key, k -> k.initial.get()); }

    public static final class Key<T> {
        private final Supplier<T> initial;

        Key(Supplier<T> initial) { this.initial = initial; }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        /**
         * The server argument is ignored; unlike the game, set runs no change callback.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }
}
