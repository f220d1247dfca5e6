// Stand-in for Minecraft 1.21.1 (not the real game): the registry lookup handed to block-entity save/load (the stand-in needs no contents).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
