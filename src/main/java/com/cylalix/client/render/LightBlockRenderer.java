/*
 * Reads the color and brightness the block entity keeps on the client, turns them into one tinted
 * color and one light value, then picks the geometry by the block's class: a near-full cube for
 * the lamp, a torch head pushed toward the wall for wall torches, a centered torch head for
 * standing torches, and a thin plate turned to its facing for the panel. The class tests run in
 * order, so a block matching both torch classes takes the wall placement, and a block matching
 * none draws nothing. Every branch uses the same tint and light, so all fixtures dim and brighten
 * alike.
 */
package com.cylalix.client.render;

import com.cylalix.CylaLix;
import com.cylalix.block.LightPanelBlock;
import com.cylalix.block.RgbLampBlock;
import com.cylalix.block.RgbTorchBlock;
import com.cylalix.block.RgbWallTorchBlock;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the DJ Nightclub light fixtures (RGB lamp, torches and light panel) in
 * their synced color. Lit fixtures render full-bright; when the fixture is off,
 * dim geometry still shows so you can place and orient it.
 */
public class LightBlockRenderer implements BlockEntityRenderer<ColoredLightBlockEntity> {

    /**
     * The lamp swaps between the on and off textures with the lit state; HEAD serves both the
     * torch core and its halo.
     */
    private static final ResourceLocation LAMP_ON =
            CylaLix.id("textures/block/rgb_lamp_on.png");
    private static final ResourceLocation LAMP_OFF =
            CylaLix.id("textures/block/rgb_lamp_off.png");
    private static final ResourceLocation HEAD =
            CylaLix.id("textures/block/rgb_torch_head.png");
    private static final ResourceLocation PANEL =
            CylaLix.id("textures/block/light_panel_face.png");

    public LightBlockRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(ColoredLightBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int overlay) {
        BlockState state = be.getBlockState();
        float bright = be.clientBrightness;
        // Anything at or below 0.01 counts as off, so a near-zero brightness doesn't flip the
        // fixture to full-bright.
        boolean lit = bright > 0.01f;
        // Brightness scales the color; a dim floor keeps an unpowered preview visible.
        float v = lit ? 0.45f + 0.55f * Math.min(1f, bright) : 0.35f;
        // Example: clientBrightness 0.5 gives v = 0.45 + 0.55 * 0.5 = 0.725, so a red of 1.0 draws
        // at 0.725; a brightness of 2 is capped to 1 and gives v = 1.0; off gives 0.35.
        float r = be.clientR * v, g = be.clientG * v, b = be.clientB * v;
        // Full-bright while lit, world light otherwise.
        int light = lit ? LightTexture.FULL_BRIGHT : packedLight;

        if (state.getBlock() instanceof RgbLampBlock) {
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(lit ? LAMP_ON : LAMP_OFF));
            BoxDrawer.box(pose.last(), vc, 1.2f, 1.2f, 1.2f, 14.8f, 14.8f, 14.8f, r, g, b, 1f, light);

        } else if (state.getBlock() instanceof RgbWallTorchBlock) {
            // The wall torch's FACING points away from its wall, so the opposite direction steps
            // toward it; facing north gives back = south, cz = 8 + 4.3 = 12.3 and cx = 8.
            Direction back = state.getValue(WallTorchBlock.FACING).getOpposite();
            float cx = 8f + back.getStepX() * 4.3f;
            float cz = 8f + back.getStepZ() * 4.3f;
            // The wall head sits higher than the standing head at 10.6, matching the taller
            // mounted placement.
            float cy = 13.2f;
            torchHead(pose, buffers, cx, cy, cz, r, g, b, lit, light);

        } else if (state.getBlock() instanceof RgbTorchBlock) {
            torchHead(pose, buffers, 8f, 10.6f, 8f, r, g, b, lit, light);

        } else if (state.getBlock() instanceof LightPanelBlock) {
            Direction facing = state.getValue(LightPanelBlock.FACING);
            // Turning about the block center keeps the plate inside the block whichever way it
            // faces; the push is paired with the pop below so the rotation doesn't leak to later
            // draws.
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(facing.getRotation());
            pose.translate(-0.5, -0.5, -0.5);
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(PANEL));
            BoxDrawer.box(pose.last(), vc, 1f, 2f, 1f, 15f, 2.35f, 15f, r, g, b, 1f, light);
            pose.popPose();
        }
    }

    /** Torch head: a cutout core plus, when lit, a translucent emissive halo
     *  wrapping it in the same color. */
    private static void torchHead(PoseStack pose, MultiBufferSource buffers,
                                  float cx, float cy, float cz,
                                  float r, float g, float b, boolean lit, int light) {
        // The core is 2.2 wide on x and z and runs from 1.4 below to 1.2 above the given center.
        VertexConsumer core = buffers.getBuffer(RenderType.entityCutoutNoCull(HEAD));
        BoxDrawer.box(pose.last(), core, cx - 1.1f, cy - 1.4f, cz - 1.1f,
                cx + 1.1f, cy + 1.2f, cz + 1.1f, r, g, b, 1f, light);
        // The halo is twice the core's width at alpha 0.28 in a translucent emissive type; it is
        // skipped when off, so an unpowered torch shows only its dim core.
        if (lit) {
            VertexConsumer halo = buffers.getBuffer(RenderType.entityTranslucentEmissive(HEAD));
            BoxDrawer.box(pose.last(), halo, cx - 2.2f, cy - 2.4f, cz - 2.2f,
                    cx + 2.2f, cy + 2.2f, cz + 2.2f, r, g, b, 0.28f, light);
        }
    }
}
