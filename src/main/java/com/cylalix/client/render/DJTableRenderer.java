package com.cylalix.client.render;

import com.cylalix.CylaLix;
import com.cylalix.block.DJTableBlock;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.client.audio.AudioAnalysis;
import com.cylalix.client.audio.AudioEngine;
import com.cylalix.client.audio.TableChannel;
import com.cylalix.dj.DeckState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Renders the spinning vinyls and the level-reactive LED strip on the DJ table.
 * The spin follows each deck's playback position plus the partial tick, so it is
 * smooth and costs nothing but rotation.
 */
public class DJTableRenderer implements BlockEntityRenderer<DJTableBlockEntity> {

    @Override
    public AABB getRenderBoundingBox(DJTableBlockEntity be) {
        return be.getRenderBoundingBox();
    }

    private static final ResourceLocation VINYL =
            CylaLix.id("textures/gui/vinyl.png");
    private static final ResourceLocation LED =
            CylaLix.id("textures/block/rgb_torch_head.png");

    private static final float RPM = 33.333332f;   // real vinyl spin speed
    /**
     * Platter centres as {x, z} in pixels, deck 0 first; divided by 16 when used.
     */
    private static final float[][] PLATTERS = {{12.25f, 8f}, {3.75f, 8f}};

    public DJTableRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(DJTableBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int overlay) {
        if (be.getLevel() == null) return;
        Direction facing = be.getBlockState().getValue(DJTableBlock.FACING);
        long gameTime = be.getLevel().getGameTime();

        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        // Turns the table about the block centre so its local front follows FACING; the platter
        // and LED positions below are in that local frame.
        pose.mulPose(Axis.YP.rotationDegrees(180f - facing.toYRot()));
        pose.translate(-0.5, 0.0, -0.5);

        // Vinyls spin with each deck's playback position, interpolated by the
        // partial tick while the deck is playing.
        VertexConsumer vinyl = buffers.getBuffer(RenderType.entityCutoutNoCull(VINYL));
        for (int deck = 0; deck < 2; deck++) {
            DeckState d = be.deck(deck);
            if (!d.hasTrack()) continue;
            // One tick is 50 ms, so the partial tick adds 0 to 50 ms. A paused deck gets nothing
            // extra, so it does not creep forward between ticks.
            double ms = d.positionMs(gameTime) + (d.isPlaying() ? partialTick * 50.0 : 0.0);
            // 33.33 RPM is 0.2 degrees per ms, so 1500 ms gives 300 degrees. The modulo keeps the
            // angle small before the float cast.
            float angle = (float) ((ms / 60000.0 * RPM * 360.0) % 360.0);
            pose.pushPose();
            pose.translate(PLATTERS[deck][0] / 16f, 0f, PLATTERS[deck][1] / 16f);
            pose.mulPose(Axis.YP.rotationDegrees(-angle));
            float h = 2.6f / 16f;                         // half size of the vinyl quad
            BoxDrawer.topQuad(pose.last(), vinyl,
                    -h, -h, h, h,
                    0.8f, 1f, 1f, 1f, 1f, packedLight);
            pose.popPose();
        }

        // Spectrum LED strip: eight bands, segment count follows each band's level.
        // Shows a low idle level when no deck is playing.
        TableChannel ch = AudioEngine.get().getChannel(be.getBlockPos());
        // With no channel for this block, SILENT stands in, so bands() can still be read.
        AudioAnalysis a = (ch != null) ? ch.analysis() : AudioAnalysis.SILENT;
        boolean active = be.isAnyDeckPlaying();
        VertexConsumer led = buffers.getBuffer(RenderType.entityCutoutNoCull(LED));
        float z = 0.06125f;
        for (int band = 0; band < 8; band++) {
            // The 0.08 floor keeps every band visible while a deck plays. Idle uses 0.05, which
            // rounds to zero segments.
            float level = active ? Math.max(0.08f, a.bands()[band]) : 0.05f;
            float x0 = (2.2f + band * 1.5f) / 16f;
            float x1 = x0 + 0.55f / 8f;
            // A level of 1 gives 7 segments; max() keeps at least one lit, including the idle
            // case.
            int segments = Math.max(1, Math.round(level * 7f));
            for (int s = 0; s < segments; s++) {
                float y0 = (2.5f + s * 1.1f) / 16f;
                float y1 = y0 + 0.40f / 8f;
                // heat map: lower segments green, through yellow, to red at the top
                float t = s / 6f;
                float r = Mth.clamp(t * 2f, 0f, 1f);
                float g = Mth.clamp(2f - t * 2f, 0f, 1f);
                float b = 0.15f;
                BoxDrawer.quad(pose.last(), led,
                        x1, y1, z, x1, y0, z, x0, y0, z, x0, y1, z,
                        0f, 0f, -1f, r, g, b, 1f, LightTexture.FULL_BRIGHT);
            }
        }

        pose.popPose();
    }
}
