// Stand-in for Forge 1.21.1 (not the real loader): a registry entry that exists once registration has fired.
package net.minecraftforge.registries;

import host.Deferred;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> extends Deferred.Entry<T> {
    RegistryObject(ResourceLocation id) { super(id); }
}
