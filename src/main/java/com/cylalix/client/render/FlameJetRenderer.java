package com.cylalix.client.render;

import com.cylalix.CylaLix;
import com.cylalix.block.entity.PyroMachineBlockEntity;
import com.cylalix.pyro.PyroType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Flame jet visual: two crossed, camera-facing animated quads along the machine's
 * facing, growing in over a few ticks after activation.
 */
public class FlameJetRenderer implements BlockEntityRenderer<PyroMachineBlockEntity> {

    @Override
    public AABB getRenderBoundingBox(PyroMachineBlockEntity be) {
        return be.getRenderBoundingBox();
    }

    private static final ResourceLocation TEXTURE =
            CylaLix.id("textures/entity/flame_jet.png");
    private static final int FRAMES = 8;
    private static final float HALF_WIDTH = 0.50f;
    private static final float GROW_TICKS = 4f;

    public FlameJetRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(PyroMachineBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int overlay) {
        // Only the FLAME pyro type has this visual; other types draw nothing here.
        if (be.getLevel() == null || be.pyroType() != PyroType.FLAME) return;
        long gameTime = be.getLevel().getGameTime();
        if (!be.isActive(gameTime)) {
            // Clearing the start means the next activation grows in again from its own first
            // frame.
            be.clientFlameStart = -1L;
            return;
        }
        // The start is set on the first active frame this client renders and lives on the block
        // entity.
        if (be.clientFlameStart < 0) be.clientFlameStart = gameTime;
        // Ticks since the start, small enough for a float to keep the partial tick.
        float time = (gameTime - be.clientFlameStart) + partialTick;
        // The jet reaches full size 4 ticks after it starts; 2 ticks in gives 0.5. The 0.15 floor
        // makes it visible on the first frame.
        float grow = Mth.clamp(time / GROW_TICKS, 0.15f, 1f);

        // Two-frequency shimmer with a per-block phase so neighbouring jets don't
        // pulse in sync. The phase is cut to 0..255 so that it doesn't swamp the time term.
        float flicker = 0.93f + 0.07f * Mth.sin(time * 1.7f + (be.getBlockPos().hashCode() & 0xFF))
                + 0.04f * Mth.sin(time * 4.3f);
        // Flicker spans about 0.82 to 1.04, so a fully grown jet is roughly 5.1 to 6.4 blocks
        // long.
        float length = 6.2f * grow * flicker;

        Direction f = be.facing();
        Vec3 axis = new Vec3(f.getStepX(), f.getStepY(), f.getStepZ());
        // base sits just inside the front face
        Vec3 base = new Vec3(0.5, 0.5, 0.5).add(axis.scale(0.45));
        Vec3 tip = base.add(axis.scale(length));

        // Billboard toward the camera, computed in block-local space.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());
        Vec3 toCam = cam.subtract(base.add(tip).scale(0.5));
        Vec3 side = axis.cross(toCam);
        // When the camera looks almost straight down the jet axis, the cross product nearly
        // vanishes. A fixed perpendicular is used instead, and it must not be parallel to the
        // axis: X for vertical jets, Y otherwise.
        if (side.lengthSqr() < 1.0e-4) {
            Vec3 up = (f.getAxis() == Direction.Axis.Y) ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            side = axis.cross(up);
        }
        side = side.normalize();
        // cross is perpendicular to both the axis and side, which gives the second quad its 90
        // degree roll.
        Vec3 cross = axis.cross(side).normalize();

        // 0.75 frames per tick steps through all 8 frames in about 10.7 ticks.
        int frame = (int) (time * 0.75f) % FRAMES;
        float u0 = frame / (float) FRAMES;
        float u1 = (frame + 1) / (float) FRAMES;

        VertexConsumer vc = buffers.getBuffer(RenderType.eyes(TEXTURE));
        PoseStack.Pose last = pose.last();
        float w = HALF_WIDTH * (0.7f + 0.3f * grow);
        quad(vc, last, base, tip, side.scale(w), u0, u1, 1.0f);
        // second, fainter quad rolled 90° with mirrored UVs
        quad(vc, last, base, tip, cross.scale(w * 0.85f), u1, u0, 0.75f);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose,
                             Vec3 base, Vec3 tip, Vec3 half, float u0, float u1, float alpha) {
        // The base edge takes v = 1 and the tip edge v = 0, so the bottom of the texture sits at
        // the nozzle.
        vertex(vc, pose, base.subtract(half), u0, 1f, alpha);
        vertex(vc, pose, base.add(half), u1, 1f, alpha);
        vertex(vc, pose, tip.add(half), u1, 0f, alpha);
        vertex(vc, pose, tip.subtract(half), u0, 0f, alpha);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p,
                               float u, float v, float alpha) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(1f, 1f, 1f, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    @Override
    public boolean shouldRenderOffScreen(PyroMachineBlockEntity be) {
        return true;  // the ray is wide and long; don't cull it at the machine
    }
}
