// Stand-in for Minecraft 1.21.1 (not the real game): the overlay coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16; // u = 0, v = 10 packed

    private OverlayTexture() { }
}
