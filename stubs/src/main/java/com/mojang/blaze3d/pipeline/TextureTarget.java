// Stand-in for Minecraft 1.21.1 (not the real game): an off-screen frame buffer description (no GL).
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(width, height);
    }
}
