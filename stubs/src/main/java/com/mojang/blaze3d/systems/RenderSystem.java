// Stand-in for Minecraft 1.21.1 (not the real game): render state calls as no-ops; the launcher renders no frames.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static final Matrix4f PROJECTION = new Matrix4f();

    private RenderSystem() { }

    /**
     * Never throws here, unlike the game, which fails when called off the render thread.
     */
    public static void assertOnRenderThread() { }
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) { }
    public static void defaultBlendFunc() { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthFunc(int func) { }
    public static void depthMask(boolean write) { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void setShader(Supplier<ShaderInstance> shader) { }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
}
