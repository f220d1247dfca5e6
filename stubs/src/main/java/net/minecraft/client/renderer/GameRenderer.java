// Stand-in for Minecraft 1.21.1 (not the real game): owns the main camera; no shaders are loaded (there is no GL here).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** No shader programs exist without GL, so there is none to hand out. */
    public static ShaderInstance getPositionColorShader() {
        return null;
    }
}
