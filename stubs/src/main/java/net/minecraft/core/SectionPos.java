// Stand-in for Minecraft 1.21.1 (not the real game): chunk-section coordinate helpers.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}
    public static int blockToSectionCoord(int block) { return block >> 4; }
}
