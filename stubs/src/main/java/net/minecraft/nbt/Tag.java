// Stand-in for Minecraft 1.21.1 (not the real game): a value in an NBT tree.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
