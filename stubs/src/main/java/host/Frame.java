// Stand-in host (not the real game renderer): one frame of the level after each client tick: the loader's render
// stages with the camera at the player's eyes, and the registered renderer of each block entity near the player,
// with the stand-in pose stack and buffers (which draw nothing).
package host;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class Frame {
    /** How far block entities are drawn, in blocks (the game's default). */
    private static final double RANGE = 64;

    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> RENDERERS = new HashMap<>();

    private Frame() {}

    /** Both loaders' renderer registration ends here; the renderer is created at its first frame. */
    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    static void render(Loader loader, Minecraft mc) {
        if (mc.level == null || mc.player == null) return;
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Frustum frustum = new Frustum(view, RenderSystem.getProjectionMatrix());
        frustum.prepare(eye.x, eye.y, eye.z);
        loader.renderLevel(camera, frustum, () -> blockEntities(mc, eye));
    }

    private static void blockEntities(Minecraft mc, Vec3 eye) {
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        int cx = (int) Math.floor(eye.x) >> 4, cz = (int) Math.floor(eye.z) >> 4, chunks = (int) RANGE >> 4;
        for (int x = cx - chunks; x <= cx + chunks; x++) {
            for (int z = cz - chunks; z <= cz + chunks; z++) {
                LevelChunk chunk = mc.level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockEntityRendererProvider<?> provider = PROVIDERS.get(be.getType());
                    // All renderers share the fixed 64-block reach and get no frustum test,
                    // whereas the game asks each renderer's shouldRender, which compares against
                    // that renderer's own getViewDistance, 64 unless overridden.
                    if (provider == null || Vec3.atCenterOf(be.getBlockPos()).distanceToSqr(eye) > RANGE * RANGE) continue;
                    // Each renderer is made once, on first need, whereas the game rebuilds them
                    // all on every resource reload.
                    BlockEntityRenderer<?> renderer = RENDERERS.computeIfAbsent(be.getType(),
                            t -> provider.create(new BlockEntityRendererProvider.Context()));
                    pose.pushPose();
                    pose.translate(be.getBlockPos().getX() - eye.x, be.getBlockPos().getY() - eye.y,
                            be.getBlockPos().getZ() - eye.z);
                    // Sky light is fixed at the full 15, whereas the game packs the sky and block
                    // light actually found at the position.
                    int light = LightTexture.pack(mc.level.getBrightness(LightLayer.BLOCK, be.getBlockPos()), 15);
                    draw(renderer, be, pose, buffers, light);
                    pose.popPose();
                }
            }
        }
        buffers.endBatch();
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> void draw(BlockEntityRenderer<T> renderer, BlockEntity be, PoseStack pose,
            MultiBufferSource buffers, int light) {
        renderer.render((T) be, 0f, pose, buffers, light, OverlayTexture.NO_OVERLAY);
    }
}
