// Stand-in for NeoForge 1.21.1 (not the real loader): entries created into the host registries when RegisterEvent fires.
package net.neoforged.neoforge.registries;

import host.Deferred;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

public final class DeferredRegister<T> {
    private final Deferred<T> entries;

    private DeferredRegister(Deferred<T> entries) { this.entries = entries; }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modid) {
        return new DeferredRegister<>(new Deferred<>(key, modid));
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        return entries.add(name, DeferredHolder::new, factory);
    }

    /**
     * Any number of calls is accepted here, unlike NeoForge, which throws if the register is added
     * to a second event bus.
     */
    public void register(IEventBus modBus) { modBus.addListener(this::onRegister); }

    private void onRegister(RegisterEvent event) { entries.create(event.getRegistryKey()); }
}
