/*
 * Draws the world overlays each frame from two sources: a map of toggled group areas, and the
 * light remote held in either hand. `render` does nothing without a level and player. It draws
 * every area in AREAS as a wireframe cube through `renderAreas`. Then, if a held remote links to a
 * controller in the current dimension, it labels each nearby tracked light inside that
 * controller's range. Area geometry becomes Line records, which `draw` cuts into one-block pieces
 * and `strip` turns into camera-facing quads. AREAS is shared by the toggle, query, clear and
 * render methods.
 */
package com.cylalix.client.render;

import com.cylalix.block.entity.ClientTrackedBlockEntities;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.item.LightRemoteItem;
import com.cylalix.light.LightGroupService;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Superposiciones del mundo: las áreas de los grupos (un cubo por cada grupo
 * visible) y los números flotantes #1… de las luces del grupo de la mesa
 * enlazada al remoto equipado.
 */
public final class WorldOverlays {
    private WorldOverlays() {}

    /** Áreas visibles: controlador de la mesa → color del grupo. */
    private static final Map<BlockPos, Integer> AREAS = new ConcurrentHashMap<>();

    public static boolean isShowingArea(BlockPos controller) {
        return AREAS.containsKey(controller);
    }

    public static void toggleArea(BlockPos controller, int color) {
        // `remove` returns the previous colour, so null means the area was hidden and is now
        // added. Otherwise the removal alone hides it. The colour only matters when adding:
        // toggling a shown area with a new colour hides it rather than recolouring it.
        if (AREAS.remove(controller) == null) {
            // `immutable()` keeps a mutable position passed in from later changing the stored key.
            AREAS.put(controller.immutable(), color);
        }
    }

    public static void clear() {
        AREAS.clear();
    }

    public static void render(Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        Vec3 cam = camera.getPosition();
        // This buffer source is only used for the labels; `renderNumbers` flushes it at its end.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        if (!AREAS.isEmpty()) {
            renderAreas(cam);
        }

        Optional<LightRemoteItem.Link> link = heldRemoteLink(mc);
        // A remote linked to a table in another dimension draws no labels.
        if (link.isPresent() && link.get().dimension().equals(mc.level.dimension().location())) {
            renderNumbers(mc, camera, buffers, link.get().pos());
        }
    }

    /** Segmento 3D con anchura y color propios. */
    private record Line(Vec3 a, Vec3 b, float width, float r, float g, float bl, float alpha) {}

    /**
     * Dibuja cada área como un cubo: las aristas, un contorno a la altura del
     * controlador, un contorno fantasma visible a través de los bloques y una
     * rejilla fina cada 5 bloques en las paredes.
     */
    private static void renderAreas(Vec3 cam) {
        // Each area spans 2r+1 blocks per axis around the controller block. The max corner gets +1
        // because block coordinates name the lower corner. For example, a controller at x=10 with
        // r=8 gives x0=2 and x1=19, which encloses blocks 2 to 18.
        int r = LightGroupService.range();
        List<Line> edges = new ArrayList<>();
        List<Line> grid = new ArrayList<>();
        List<Line> ghost = new ArrayList<>();
        for (var e : AREAS.entrySet()) {
            BlockPos c = e.getKey();
            int col = e.getValue();
            // Unpacks each channel to 0..1; for example 0xFF8000 gives rr=1.0, gg≈0.502 and bl=0.
            float rr = ((col >> 16) & 0xFF) / 255f;
            float gg = ((col >> 8) & 0xFF) / 255f;
            float bl = (col & 0xFF) / 255f;
            double x0 = c.getX() - r, y0 = c.getY() - r, z0 = c.getZ() - r;
            double x1 = c.getX() + r + 1, y1 = c.getY() + r + 1, z1 = c.getZ() + r + 1;
            // Corners 0-3 are the bottom face and corners 4-7 the top face, in the same order, so
            // corner i sits straight below corner i+4.
            double[][] k = {
                {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1},
                {x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}};
            // The twelve cube edges: the bottom ring, the top ring, then the four verticals.
            int[][] ed = {
                {0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}};
            for (int[] p : ed) {
                edges.add(new Line(new Vec3(k[p[0]][0], k[p[0]][1], k[p[0]][2]),
                        new Vec3(k[p[1]][0], k[p[1]][1], k[p[1]][2]),
                        0.06f, rr, gg, bl, 0.9f));
            }
            // contorno a la altura del controlador, algo elevado para no quedar
            // enterrado en el bloque
            double fy = c.getY() + 0.03;
            Vec3[] f = {
                new Vec3(x0, fy, z0), new Vec3(x1, fy, z0), new Vec3(x1, fy, z1), new Vec3(x0, fy, z1)};
            for (int i = 0; i < 4; i++) {
                edges.add(new Line(f[i], f[(i + 1) % 4], 0.07f, rr, gg, bl, 1f));
            }
            // contorno fantasma, semitransparente: el cuadro, los pilares y el borde superior
            for (int i = 0; i < 4; i++) {
                // The ghost pillars start at the raised controller-height ring, not at y0, so the
                // see-through outline only covers the part of the box at or above the controller.
                ghost.add(new Line(f[i], f[(i + 1) % 4], 0.07f, rr, gg, bl, 0.35f));
                ghost.add(new Line(f[i], new Vec3(f[i].x, y1, f[i].z), 0.05f, rr, gg, bl, 0.2f));
                Vec3 t0 = new Vec3(f[i].x, y1, f[i].z);
                Vec3 t1 = new Vec3(f[(i + 1) % 4].x, y1, f[(i + 1) % 4].z);
                ghost.add(new Line(t0, t1, 0.05f, rr, gg, bl, 0.2f));
            }
            // rejilla fina, una línea por cada 5 bloques
            for (double s = 5.0; s < 2 * r + 1; s += 5.0) {
                double x = x0 + s, z = z0 + s, y = y0 + s;
                // Vertical lines at the x offset on the z0 and z1 walls; the next pair does the
                // same at the z offset on the x0 and x1 walls.
                grid.add(new Line(new Vec3(x, y0, z0), new Vec3(x, y1, z0), 0.025f, rr, gg, bl, 0.35f));
                grid.add(new Line(new Vec3(x, y0, z1), new Vec3(x, y1, z1), 0.025f, rr, gg, bl, 0.35f));
                grid.add(new Line(new Vec3(x0, y0, z), new Vec3(x0, y1, z), 0.025f, rr, gg, bl, 0.35f));
                grid.add(new Line(new Vec3(x1, y0, z), new Vec3(x1, y1, z), 0.025f, rr, gg, bl, 0.35f));
                // líneas horizontales en las cuatro paredes
                grid.add(new Line(new Vec3(x0, y, z0), new Vec3(x1, y, z0), 0.025f, rr, gg, bl, 0.35f));
                grid.add(new Line(new Vec3(x0, y, z1), new Vec3(x1, y, z1), 0.025f, rr, gg, bl, 0.35f));
                grid.add(new Line(new Vec3(x0, y, z0), new Vec3(x0, y, z1), 0.025f, rr, gg, bl, 0.35f));
                grid.add(new Line(new Vec3(x1, y, z0), new Vec3(x1, y, z1), 0.025f, rr, gg, bl, 0.35f));
            }
        }
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth writes are off for every pass, so overlapping translucent lines never hide one
        // another through the depth buffer.
        RenderSystem.depthMask(false);
        // el contorno fantasma se dibuja sin prueba de profundidad; la rejilla y
        // las aristas, con ella
        RenderSystem.disableCull();
        // Cull is disabled because the quad winding follows the cross product in `strip` and can
        // face either way.
        RenderSystem.disableDepthTest();
        draw(ghost, cam, 1f);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // The grid goes first in the combined list, so the edges are blended over it where the two
        // coincide.
        List<Line> all = new ArrayList<>(grid);
        all.addAll(edges);
        draw(all, cam, 1f);
        // Restores cull, depth writes and blend; the depth test was already re-enabled before the
        // second pass.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /** Emite los segmentos como tiras de QUADS. */
    private static void draw(List<Line> lines, Vec3 cam, float alphaScale) {
        // Relies on the caller having set the position-colour shader and blend state. `alphaScale`
        // multiplies every segment's alpha, and both current calls pass 1.
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Line l : lines) {
            // los segmentos largos se parten en trozos de un bloque, porque la
            // anchura depende de la distancia de cada trozo a la cámara
            Vec3 d = l.b.subtract(l.a);
            // A segment of length L becomes ceil(L) pieces, at least one. A 17-block edge gives 17
            // pieces; a zero-length segment gives one piece, which `strip` then skips.
            int pieces = Math.max(1, (int) Math.ceil(d.length()));
            for (int i = 0; i < pieces; i++) {
                strip(bb, cam, l.a.add(d.scale((double) i / pieces)),
                        l.a.add(d.scale((double) (i + 1) / pieces)),
                        l.width, l.r, l.g, l.bl, l.alpha * alphaScale);
            }
        }
        MeshData mesh = bb.build();
        // `build` yields no mesh when no vertex was written, for example when the list is empty or
        // every piece was skipped.
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    /** Un quad perpendicular al segmento y a la vista. */
    private static void strip(BufferBuilder bb, Vec3 cam, Vec3 a, Vec3 b,
                              float width, float r, float g, float bl, float alpha) {
        Vec3 d = b.subtract(a);
        Vec3 view = a.add(b).scale(0.5).subtract(cam);
        // The cross product of the segment and the line of sight is perpendicular to both, so the
        // quad lies flat toward the viewer.
        Vec3 side = d.cross(view);
        // A degenerate piece, or one pointing straight at the camera, has a near-zero cross
        // product that cannot be normalised, so it is dropped.
        if (side.lengthSqr() < 1.0e-8) {
            return;
        }
        // la anchura crece con la distancia (hasta cinco veces) para que las
        // líneas lejanas sigan viéndose
        double dist = view.length();
        // The half-width is width × clamp(dist/8, 1, 5). An edge of width 0.06 seen at 20 blocks
        // gets 0.06 × 2.5 = 0.15 on each side; at 48 blocks or more it stays at 0.3.
        side = side.normalize().scale(width * Mth.clamp(dist / 8.0, 1.0, 5.0));
        Vec3[] q = {a.add(side), a.subtract(side), b.subtract(side), b.add(side)};
        for (Vec3 v : q) {
            // Vertices are written relative to the camera position, the same offset the labels use
            // for their pose translation.
            bb.addVertex((float) (v.x - cam.x), (float) (v.y - cam.y), (float) (v.z - cam.z))
                    .setColor(r, g, bl, alpha);
        }
    }

    private static Optional<LightRemoteItem.Link> heldRemoteLink(Minecraft mc) {
        // Hands are checked in enum order, and the first hand holding a remote decides. An
        // unlinked remote in that hand yields empty even if the other hand holds a linked one.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = mc.player.getItemInHand(hand);
            if (stack.getItem() instanceof LightRemoteItem) {
                return LightRemoteItem.link(stack);
            }
        }
        return Optional.empty();
    }

    private static void renderNumbers(Minecraft mc, Camera camera,
                                      MultiBufferSource.BufferSource buffers, BlockPos controller) {
        Font font = mc.font;
        Vec3 cam = camera.getPosition();
        int range = LightGroupService.range();
        // A light is kept only if it is live, in the current level, inside the same range cube the
        // areas use, and within 48 blocks of the camera.
        for (ColoredLightBlockEntity light : ClientTrackedBlockEntities.lights()) {
            if (light.isRemoved() || light.getLevel() != mc.level) {
                continue;
            }
            BlockPos p = light.getBlockPos();
            if (!LightGroupService.inArea(controller, p, range)) {
                continue;
            }
            // `atCenterOf` adds 0.5, so the anchor is 1.35 above the block's base, just over its
            // top face.
            Vec3 at = Vec3.atCenterOf(p).add(0, 0.85, 0);
            double dist = at.distanceTo(cam);
            if (dist > 48) {
                continue;
            }
            // A number of zero or less shows "#?".
            String text = light.getNumber() > 0 ? "#" + light.getNumber() : "#?";
            Component label = Component.literal(text);
            Component type = Component.translatable(light.lightType().translationKey());
            PoseStack pose = new PoseStack();
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            // A fresh pose per light, translated relative to the camera and rotated by the camera,
            // keeps each label facing the viewer.
            pose.mulPose(camera.rotation());
            // Text scale is 0.025 × clamp(dist/6, 0.35, 3). At 12 blocks this gives 0.05, at 1
            // block 0.00875, and from 18 blocks on 0.075. The negative Y turns the font's downward
            // Y upright.
            float scale = 0.025f * (float) Math.max(0.35, Math.min(3.0, dist / 6.0));
            pose.scale(scale, -scale, scale);
            Matrix4f m = pose.last().pose();
            float w = font.width(label);
            // The number is centred at -w/2 and placed above the type line. SEE_THROUGH with full
            // brightness keeps it readable through blocks and in darkness.
            font.drawInBatch(label, -w / 2f, -10, 0xFFFFFFFF, false, m, buffers,
                    Font.DisplayMode.SEE_THROUGH, 0xA0000000, LightTexture.FULL_BRIGHT);
            float tw = font.width(type) * 0.75f;
            pose.scale(0.75f, 0.75f, 0.75f);
            // After the 0.75 scale, -tw/0.75/2 equals minus half the unscaled width, so the type
            // text is centred in the scaled space.
            font.drawInBatch(type, -tw / 0.75f / 2f, 2, 0xFFDDDDDD, false, pose.last().pose(), buffers,
                    Font.DisplayMode.SEE_THROUGH, 0x80000000, LightTexture.FULL_BRIGHT);
        }
        // Flushes every pending batch in the shared buffer source, including the labels just
        // queued.
        buffers.endBatch();
    }
}
