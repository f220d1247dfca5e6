// Stand-in for NeoForge 1.21.1 (not the real loader): a config spec, loaded from its TOML file when registered (host.TomlSpec).
package net.neoforged.neoforge.common;

import host.TomlSpec;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModConfigSpec extends TomlSpec {
    private ModConfigSpec(TomlSpec.Builder builder) { super(builder); }

    public static final class Builder {
        private final TomlSpec.Builder b = new TomlSpec.Builder();

        public Builder push(String path) { b.push(path); return this; }
        public Builder pop() { b.pop(); return this; }
        public Builder comment(String... lines) { b.comment(lines); return this; }

        /**
         * Returns a plain ConfigValue, while NeoForge returns IntValue, DoubleValue and
         * BooleanValue for these defines.
         */
        public ConfigValue<Integer> defineInRange(String path, int defaultValue, int min, int max) {
            return new ConfigValue<>(b.intRange(path, defaultValue, min, max));
        }

        public ConfigValue<Double> defineInRange(String path, double defaultValue, double min, double max) {
            return new ConfigValue<>(b.doubleRange(path, defaultValue, min, max));
        }

        public ConfigValue<Boolean> define(String path, boolean defaultValue) {
            return new ConfigValue<>(b.bool(path, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            // newElement is ignored here, while NeoForge keeps it for creating new list entries.
            return new ConfigValue<>(b.list(path, defaultValue, elementValidator));
        }

        public ModConfigSpec build() { return new ModConfigSpec(b); }
    }

    public static final class ConfigValue<T> implements Supplier<T> {
        private final TomlSpec.Entry entry;

        private ConfigValue(TomlSpec.Entry entry) { this.entry = entry; }

        @Override
        @SuppressWarnings("unchecked")
        public T get() { return (T) entry.get(); }
        public void set(T value) { entry.set(value); }
        public void save() { entry.save(); }
    }
}
