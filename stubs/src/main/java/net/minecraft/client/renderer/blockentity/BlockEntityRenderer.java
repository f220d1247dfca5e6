// Stand-in for Minecraft 1.21.1 (not the real game): a block entity renderer (run by the launcher's frame, drawing nothing).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T be, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay);

    default boolean shouldRenderOffScreen(T be) {
        return false;
    }

    /** The box culled against the view (NeoForge's extension; the block's own cube by default). */
    default AABB getRenderBoundingBox(T be) {
        return new AABB(be.getBlockPos());
    }
}
