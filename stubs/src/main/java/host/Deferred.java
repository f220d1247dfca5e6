// Stand-in host internals (not the real loaders): the deferred registration both loaders' DeferredRegister share.
package host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Deferred<T> {
    /**
     * Registration fires only for blocks, items and any registry a Deferred was made for, whereas
     * the loaders fire their registration event for every registry, so a handler aimed at another
     * registry never runs in this stub.
     */
    private static final Set<ResourceKey<?>> KEYS = new LinkedHashSet<>(List.of(Registries.BLOCK, Registries.ITEM));

    private final ResourceKey<? extends Registry<T>> key;
    private final String modid;
    private final List<Runnable> creators = new ArrayList<>();

    public Deferred(ResourceKey<? extends Registry<T>> key, String modid) {
        this.key = key;
        this.modid = modid;
        KEYS.add(key);
    }

    /** Registries to fire registration for: blocks, then items, then the others in first-use order. */
    static List<ResourceKey<?>> order() { return List.copyOf(KEYS); }

    public <I extends T, E extends Entry<I>> E add(String name, Function<ResourceLocation, E> holder,
            Supplier<? extends I> factory) {
        E made = holder.apply(ResourceLocation.fromNamespaceAndPath(modid, name));
        Entry<I> entry = made;
        creators.add(() -> {
            I value = factory.get();
            BuiltInRegistries.byKey(key).register(entry.id, value);
            entry.value = value;
        });
        return made;
    }

    /** Creates this register's entries when registration fires for its registry. */
    public void create(ResourceKey<?> fired) {
        if (fired.equals(key)) creators.forEach(Runnable::run);
    }

    public static class Entry<T> implements Supplier<T> {
        private final ResourceLocation id;
        private T value;

        protected Entry(ResourceLocation id) { this.id = id; }

        @Override
        public T get() {
            if (value == null) throw new IllegalStateException("Registry entry not present yet: " + id);
            return value;
        }
    }
}
