// Stand-in for Minecraft 1.21.1 (not the real game): the built-in registries, filled by vanilla stand-ins and the loaders' registration.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new HashMap<>();
    /**
     * Minecraft types BLOCK and ITEM as DefaultedRegistry, whose lookups fall back to air; here
     * they are plain registries.
     */
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE);

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        Registry<T> r = new Registry<>(key);
        BY_KEY.put(key, r);
        return r;
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        Registry<T> r = (Registry<T>) BY_KEY.get(key);
        if (r == null) throw new IllegalArgumentException("No built-in registry " + key.location());
        return r;
    }
}
