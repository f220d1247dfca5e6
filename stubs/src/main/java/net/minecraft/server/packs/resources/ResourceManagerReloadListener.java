// Stand-in for Minecraft 1.21.1 (not the real game): a listener told after each resource reload.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
