// Stand-in for Minecraft 1.21.1 (not the real game): map colours (no maps here).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor COLOR_BLACK = new MapColor();
    public static final MapColor COLOR_GRAY = new MapColor();
    public static final MapColor METAL = new MapColor();

    private MapColor() {}
}
