// Stand-in for Minecraft 1.21.1 (not the real game): GL state calls as no-ops (there is no GL context); the active texture unit is tracked.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private static int activeTexture = 0x84C0; // GL_TEXTURE0

    private GlStateManager() { }

    public static void _glBindFramebuffer(int target, int id) { }
    public static void _glBlitFrameBuffer(int x0, int y0, int x1, int y1, int dx0, int dy0, int dx1, int dy1, int mask, int filter) { }
    public static int _getActiveTexture() { return activeTexture; }
    public static void _activeTexture(int unit) { activeTexture = unit; }
    public static void _glUseProgram(int program) { }
    public static void _bindTexture(int id) { }

    public enum SourceFactor { SRC_ALPHA }
    public enum DestFactor { ONE }
}
