// Stand-in for Minecraft 1.21.1 (not the real game): a frame buffer description; there is no GL here, so nothing is allocated or bound.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId = -1;
    private boolean stencil;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getColorTextureId() { return -1; }
    public int getDepthTextureId() { return -1; }
    public boolean isStencilEnabled() { return stencil; }
    public void enableStencil() { stencil = true; }
    public void copyDepthFrom(RenderTarget other) { }
    public void bindWrite(boolean setViewport) { }
    public void destroyBuffers() { }
}
