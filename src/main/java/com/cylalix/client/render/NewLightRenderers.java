/*
 * Groups four block entity renderers for the music fixtures as nested classes; the outer class
 * only holds them and their shared textures. The laser lens, floor pad and disco ball read the
 * client-side color and brightness fields of their block entities and go full-bright once
 * brightness passes 0.01. The disco ball turns with game time plus the partial tick, using the
 * angle from ColoredLightManager. The speaker instead takes the audio analysis near its position
 * and eases a pump value stored on its block entity, so the cone's motion carries over from one
 * frame to the next.
 */
package com.cylalix.client.render;

import com.cylalix.CylaLix;
import com.cylalix.block.SpeakerBlock;
import com.cylalix.block.entity.DiscoBallBlockEntity;
import com.cylalix.block.entity.FloorPadBlockEntity;
import com.cylalix.block.entity.LaserBlockEntity;
import com.cylalix.block.entity.SpeakerBlockEntity;
import com.cylalix.client.audio.AudioAnalysis;
import com.cylalix.client.lighting.ColoredLightManager;
import com.cylalix.client.lighting.MusicContext;
import com.cylalix.client.lighting.SpotlightAnimator;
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
 * Renderers for the music fixtures:
 *  • DJ Laser      — a small lens plate in the laser's color, turned to its axis.
 *  • Illuminated Floor Pad — a full-bright floor face in its color.
 *  • Disco Ball    — a turning, tilted ball that shimmers while lit.
 *  • Music Speaker — a cone that pumps with the bass.
 */
public final class NewLightRenderers {

    /**
     * No instances; only the nested renderer classes are used.
     */
    private NewLightRenderers() {}

    /**
     * The laser lens reuses the torch head texture as its glow.
     */
    private static final ResourceLocation GLOW =
            CylaLix.id("textures/block/rgb_torch_head.png");
    private static final ResourceLocation PAD_FACE =
            CylaLix.id("textures/block/floor_pad_face.png");
    private static final ResourceLocation BALL =
            CylaLix.id("textures/block/disco_ball.png");
    private static final ResourceLocation CONE =
            CylaLix.id("textures/block/speaker_cone.png");

    /** DJ Laser — a glowing lens plate turned to the laser's axis, in its color. */
    public static class Laser implements BlockEntityRenderer<LaserBlockEntity> {
        public Laser(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(LaserBlockEntity be, float pt, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            // Using the spotlight's axis makes the lens plate sit on the same face the spotlight
            // mounts to.
            Direction facing = SpotlightAnimator.axis(be);   // shares the spotlight's tilt
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(facing.getRotation());
            pose.translate(-0.5, -0.5, -0.5);
            // Example: brightness 0.5 gives v = 0.6 + 0.4 * 0.5 = 0.8; off gives 0.2 and world
            // light instead of full-bright.
            float v = be.clientBrightness > 0.01f ? 0.6f + 0.4f * Math.min(1f, be.clientBrightness) : 0.2f;
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(GLOW));
            // A 4 by 4 plate only 0.4 thick, centered on x and z, laid near the bottom before the
            // rotation turns it to the axis.
            BoxDrawer.box(pose.last(), vc, 6f, 6f, 6f, 10f, 6.4f, 10f,
                    be.clientR * v, be.clientG * v, be.clientB * v, 1f,
                    be.clientBrightness > 0.01f ? LightTexture.FULL_BRIGHT : light);
            pose.popPose();
        }
    }

    /** Illuminated Floor Pad — a reactive floor panel in its set color. */
    public static class FloorPad implements BlockEntityRenderer<FloorPadBlockEntity> {
        public FloorPad(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(FloorPadBlockEntity be, float pt, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            // The pad always draws full-bright, so the floor of 0.06 keeps an unlit pad faintly
            // colored instead of black; brightness above 1 is capped at 1.
            float b = Math.max(0.06f, Math.min(1f, be.clientBrightness));
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(PAD_FACE));
            // The face spans 1/16 to 15/16, leaving a one-pixel border on each side of the top.
            BoxDrawer.topQuad(pose.last(), vc, 1f / 16f, 1f / 16f, 15f / 16f, 15f / 16f,
                    1.002f, be.clientR * b, be.clientG * b, be.clientB * b, 1f, LightTexture.FULL_BRIGHT);
        }
    }

    /** Disco Ball — a faceted ball slowly turning, shimmering while lit. */
    public static class DiscoBall implements BlockEntityRenderer<DiscoBallBlockEntity> {
        @Override
        public AABB getRenderBoundingBox(DiscoBallBlockEntity be) {
            return be.getRenderBoundingBox();
        }

        public DiscoBall(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(DiscoBallBlockEntity be, float pt, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            // Seconds since world start, with the partial tick for smooth motion; gameTime 200 and
            // pt 0.5 give 10.025 s. Without a level the ball holds still at time 0.
            double seconds = (be.getLevel() == null) ? 0
                    : (be.getLevel().getGameTime() + (double) pt) / 20.0;
            pose.pushPose();
            // The pose multiplies yaw then tilt, so the tilt is applied to the ball first and then
            // swung round by the yaw, making the tilted axis turn with the ball. The pivot is the
            // ball's center height, 0.375.
            pose.translate(0.5, 0.375, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(ColoredLightManager.discoBallAngle(be, seconds)));
            pose.mulPose(Axis.XP.rotationDegrees(12f));   // a gentle tilt so it isn't dead-level
            pose.translate(-0.5, -0.375, -0.5);
            boolean lit = be.clientBrightness > 0.01f;
            // While lit, the tint swings between 0.5 and 1.0 with sin(seconds * 9), about one
            // cycle every 0.7 s; unlit it is a flat 0.6.
            float v = lit ? 0.75f + 0.25f * (float) Math.sin(seconds * 9.0) : 0.6f;
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(BALL));
            // Two nested boxes read as a rounded ball.
            BoxDrawer.box(pose.last(), vc, 4.5f, 2.5f, 4.5f, 11.5f, 9.5f, 11.5f, v, v, v, 1f,
                    lit ? LightTexture.FULL_BRIGHT : light);
            // A narrower but taller box crossing the first, so the edges of each cut the corners
            // of the other.
            BoxDrawer.box(pose.last(), vc, 5.5f, 1.5f, 5.5f, 10.5f, 10.5f, 10.5f, v, v, v, 1f,
                    lit ? LightTexture.FULL_BRIGHT : light);
            pose.popPose();
        }
    }

    /** Music Speaker — a speaker box whose cone pumps with the bass. */
    public static class Speaker implements BlockEntityRenderer<SpeakerBlockEntity> {
        public Speaker(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(SpeakerBlockEntity be, float pt, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            // The speaker reacts to whatever audio analysis MusicContext reports near its
            // position, not to a deck of its own.
            AudioAnalysis a = MusicContext.near(be.getBlockPos());
            // Example: bass 0.5 and beatPulse 0.5 give 0.35 + 0.3 = 0.65; values summing past 1
            // are capped, and silence targets 0.
            float target = a.isSilent() ? 0f : Mth.clamp(a.bass() * 0.7f + a.beatPulse() * 0.6f, 0f, 1f);
            // Each render call moves the pump 35% of the way to the target: from 0 toward 0.65 it
            // reaches 0.2275 after one frame. The easing is per frame, so how fast it settles
            // depends on the frame rate.
            be.clientPump += (target - be.clientPump) * 0.35f;

            Direction facing = be.getBlockState().getValue(SpeakerBlock.FACING);
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            // Turning about the block center lines the speaker's front up with local -Z for every
            // horizontal facing, so the cone quads can be drawn in one fixed layout.
            pose.mulPose(Axis.YP.rotationDegrees(180f - facing.toYRot()));
            pose.translate(-0.5, 0, -0.5);

            // At a full pump of 1 the rim moves out 1.2 pixels.
            float out = be.clientPump * 1.2f;   // cone pushes forward (-Z) as it pumps
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(CONE));
            // The rim quad sits just in front of the -Z face; at rest it is at -0.05/16, at full
            // pump -1.25/16.
            float z = (-0.05f - out) / 16f;         // outer rim, pumping forward
            BoxDrawer.quad(pose.last(), vc,
                    13f / 16f, 10.5f / 16f, z,
                    13f / 16f, 1.5f / 16f, z,
                     3f / 16f, 1.5f / 16f, z,
                     3f / 16f, 10.5f / 16f, z,
                    0f, 0f, -1f, 1f, 1f, 1f, 1f, light);
            // The dust cap travels only 40% as far as the rim, so at full pump it is at -0.53/16
            // and the cone seems to flex.
            float zt = (-0.05f - out * 0.4f) / 16f; // inner dust cap, close to the box
            BoxDrawer.quad(pose.last(), vc,
                    10.5f / 16f, 14.5f / 16f, zt,
                    10.5f / 16f, 11.5f / 16f, zt,
                     5.5f / 16f, 11.5f / 16f, zt,
                     5.5f / 16f, 14.5f / 16f, zt,
                    0f, 0f, -1f, 1f, 1f, 1f, 1f, light);
            pose.popPose();
        }
    }
}
