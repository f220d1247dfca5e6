// Stand-in for Minecraft 1.21.1 (not the real game): finds resources by id (the client's reads assets/<ns>/<path> from the classpath).
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);
}
