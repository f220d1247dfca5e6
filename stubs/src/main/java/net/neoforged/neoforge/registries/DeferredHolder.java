// Stand-in for NeoForge 1.21.1 (not the real loader): a registry entry that exists once registration has fired.
package net.neoforged.neoforge.registries;

import host.Deferred;
import net.minecraft.resources.ResourceLocation;

public final class DeferredHolder<R, T extends R> extends Deferred.Entry<T> {
    DeferredHolder(ResourceLocation id) { super(id); }
}
