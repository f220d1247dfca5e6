// Stand-in for Minecraft 1.21.1 (not the real game): block sound groups (sounds are silent here).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType GLASS = new SoundType();
    public static final SoundType WOOL = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType LANTERN = new SoundType();

    private SoundType() {}
}
