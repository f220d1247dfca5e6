// Stand-in for Forge 1.21.1 (not the real loader): a stage of the level render, fired by the launcher's frame.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.eventbus.api.Event;

public final class RenderLevelStageEvent extends Event {
    public enum Stage { AFTER_SKY, AFTER_BLOCK_ENTITIES, AFTER_PARTICLES }

    private final Stage stage;
    private final Camera camera;
    private final float partialTick;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, Camera camera, float partialTick, Frustum frustum) {
        this.stage = stage; this.camera = camera; this.partialTick = partialTick; this.frustum = frustum;
    }

    public Stage getStage() { return stage; }
    public Camera getCamera() { return camera; }
    public float getPartialTick() { return partialTick; }
    public Frustum getFrustum() { return frustum; }
}
