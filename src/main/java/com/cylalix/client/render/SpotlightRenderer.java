/*
 * Draws the disco spotlight's head as a body box with a colored lens plate on one end.
 * SpotlightAnimator supplies the mount axis and the aim direction; the pivot is moved 2 pixels
 * from the block center along the mount axis, then the local +Y axis is turned onto the aim, so
 * the lens on the +Y end points where the light aims. The body always takes world light, while the
 * lens goes full-bright once brightness passes 0.01.
 */
package com.cylalix.client.render;

import com.cylalix.CylaLix;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;
import com.cylalix.client.lighting.SpotlightAnimator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Disco spotlight head — a body box plus a colored lens plate, turned as a whole
 * to the animated aim direction and brightened with the light level.
 */
public class SpotlightRenderer implements BlockEntityRenderer<DiscoSpotlightBlockEntity> {

    /**
     * Culling uses the block entity's own render box.
     */
    @Override
    public AABB getRenderBoundingBox(DiscoSpotlightBlockEntity be) {
        return be.getRenderBoundingBox();
    }

    private static final ResourceLocation HEAD =
            CylaLix.id("textures/block/disco_spotlight_head.png");
    private static final ResourceLocation LENS =
            CylaLix.id("textures/block/disco_spotlight_lens.png");

    public SpotlightRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(DiscoSpotlightBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int overlay) {
        // SpotlightAnimator supplies the mount axis and the current aim direction.
        Direction a = SpotlightAnimator.axis(be);
        Vec3 dir = SpotlightAnimator.direction(be);

        pose.pushPose();
        // 0.125 is 2/16; a mount axis of UP puts the pivot at (0.5, 0.625, 0.5).
        pose.translate(0.5 + a.getStepX() * 0.125, 0.5 + a.getStepY() * 0.125, 0.5 + a.getStepZ() * 0.125);
        // Maps local +Y onto the aim direction, so all geometry drawn along +Y below follows the
        // aim.
        pose.mulPose(new Quaternionf().rotationTo(0f, 1f, 0f, (float) dir.x, (float) dir.y, (float) dir.z));

        // A white tint leaves the body texture's own colors unchanged.
        float s = 1f;
        VertexConsumer body = buffers.getBuffer(RenderType.entityCutoutNoCull(HEAD));
        BoxDrawer.box(pose.last(), body, -3f, -3.5f, -3f, 3f, 4.5f, 3f, s, s, s, 1f, packedLight);

        float bright = be.clientBrightness;
        boolean lit = bright > 0.01f;
        // Lens color scales with brightness; dim when off.
        float v = lit ? 0.5f + 0.5f * Math.min(1f, bright) : 0.25f;
        VertexConsumer lens = buffers.getBuffer(RenderType.entityCutoutNoCull(LENS));
        // The lens spans y 4.5 to 4.8, flush with the body's top at 4.5. Example: brightness 0.5
        // gives v = 0.75; off gives 0.25 under world light.
        BoxDrawer.box(pose.last(), lens, -2.5f, 4.5f, -2.5f, 2.5f, 4.8f, 2.5f,
                be.clientR * v, be.clientG * v, be.clientB * v, 1f,
                lit ? LightTexture.FULL_BRIGHT : packedLight);

        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(DiscoSpotlightBlockEntity be) {
        // The head is not drawn when its render box is off-screen.
        return false;
    }
}
