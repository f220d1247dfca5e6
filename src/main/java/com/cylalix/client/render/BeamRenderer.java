package com.cylalix.client.render;

import com.cylalix.block.entity.ClientTrackedBlockEntities;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.DiscoBallBlockEntity;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;
import com.cylalix.block.entity.LaserBlockEntity;
import com.cylalix.client.lighting.SpotlightAnimator;
import com.cylalix.config.CylaLixConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws every visible light's volumetric beams.
 *
 * <p><b>Spots:</b> a frustum-culled cone per spotlight, starting just in
 * front of the pivot, with {@code getBeamWidth()} as the half-angle.</p>
 * <p><b>Lasers:</b> one thin bright core ribbon + a wider faint haze ribbon
 * per ray from the pivot to the animator's per-ray length.</p>
 * <p><b>Disco balls:</b> a faint ribbon from the ball to each reflected
 * spot.</p>
 * <p>Cones are layered rings of tapering quads so the shaft keeps volume
 * from every angle and fades toward the tip. Everything is batched into ONE
 * draw per frame, depth-tested but not depth-written, additive blend
 * (beams brighten wherever they overlap).</p>
 */
public final class BeamRenderer {

    /** Beams farther than this from the camera are not emitted. */
    private static final double MAX_VIEW_DISTANCE = 96.0;

    private BeamRenderer() {}

    /** Skipped entirely when beams are disabled in the config. */
    public static void render(Camera camera, Frustum frustum) {
        if (!CylaLixConfig.BEAMS.get()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = camera.getPosition();
        int segments = CylaLixConfig.BEAM_SEGMENTS.get();
        BufferBuilder bb = null;
        for (ColoredLightBlockEntity light : ClientTrackedBlockEntities.lights()) {
            // Skip entities that are removed or that belong to a level other than the one being
            // drawn.
            if (light.isRemoved() || light.getLevel() != mc.level) continue;
            if (light.clientBrightness <= 0.01f) continue;

            if (light instanceof LaserBlockEntity laser) {
                Vec3 origin = SpotlightAnimator.pivot(laser);
                if (origin.distanceToSqr(cam) > MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE) continue;
                // The batch is begun lazily, so a frame with nothing to draw starts no buffer and
                // changes no render state.
                if (bb == null) bb = beginBatch();
                Vec3[] rays = SpotlightAnimator.laserRays(laser);
                float[] lens = laser.clientRayLengths;
                float a = Math.min(1.0f, laser.clientBrightness);
                // Bounded by both arrays, so a mismatch between ray and length counts never
                // indexes past either one.
                for (int i = 0; i < rays.length && i < lens.length; i++) {
                    Vec3 end = origin.add(rays[i].scale(lens[i]));
                    // Bright core: narrow ribbon, slight fade down the ray.
                    line(bb, cam, origin, end, 0.018f, laser.clientR, laser.clientG, laser.clientB,
                            0.95f * a, 0.8f * a);
                    // Haze: a wider, faint ribbon around the core.
                    line(bb, cam, origin, end, 0.07f, laser.clientR, laser.clientG, laser.clientB,
                            0.22f * a, 0.12f * a);
                }
                continue;
            }

            if (light instanceof DiscoBallBlockEntity ball) {
                Vec3 c = Vec3.atCenterOf(ball.getBlockPos()).add(0, -0.25, 0);
                if (c.distanceToSqr(cam) > MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE) continue;
                double[] s = ball.clientSpots;
                // clientSpots holds flat x,y,z triples; a NaN x marks an empty slot, and a
                // trailing partial triple is ignored.
                for (int i = 0; i + 2 < s.length; i += 3) {
                    if (Double.isNaN(s[i])) continue;
                    // Begun per spot, so a ball whose spots are all NaN starts no batch.
                    if (bb == null) bb = beginBatch();
                    line(bb, cam, c, new Vec3(s[i], s[i + 1], s[i + 2]), 0.03f,
                            ball.clientR, ball.clientG, ball.clientB,
                            0.18f * ball.clientBrightness, 0.05f * ball.clientBrightness);
                }
                continue;
            }

            if (!(light instanceof DiscoSpotlightBlockEntity spot)) continue;
            if (spot.clientBeamLength <= 0) continue; // effectively off
            Vec3 pivot = SpotlightAnimator.pivot(spot);
            if (pivot.distanceToSqr(cam) > MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE) continue;
            Vec3 dir = SpotlightAnimator.direction(spot);
            Vec3 start = pivot.add(dir.scale(0.32)); // just in front of the lens
            Vec3 end = start.add(dir.scale(spot.clientBeamLength));
            // A null frustum disables culling. The box is padded by 1 + 0.3 × length to cover the
            // widening cone, e.g. 4 blocks for a 10-block beam.
            if (frustum != null && !frustum.isVisible(
                    new AABB(start, end).inflate(1.0 + spot.clientBeamLength * 0.3))) {
                continue;
            }
            if (bb == null) bb = beginBatch();
            emitCone(bb, cam, start, dir, spot.clientBeamLength, spot.getBeamWidth(), segments,
                    spot.clientR, spot.clientG, spot.clientB,
                    Math.min(1.0f, spot.clientBrightness));
        }
        if (bb == null) return;
        MeshData mesh = bb.build();
        // build() returns null when no vertex was written, e.g. when every line was too short.
        if (mesh == null) return;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        // Additive blending adds source × alpha to the destination, so overlapping beams brighten
        // and nothing darkens.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        // Depth-test against the room (a beam behind a wall stays hidden) but
        // never write depth, so crossing translucent layers don't occlude
        // each other.
        RenderSystem.depthMask(false);
        // Culling is off so quads show from both sides whatever their winding.
        RenderSystem.disableCull();
        BufferUploader.drawWithShader(mesh);
        // Restore the default state in reverse: cull on, depth write on, normal blending, blend
        // off.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static BufferBuilder beginBatch() {
        return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
    }

    /**
     * One line as two crossed ribbons: the first faces the camera, the
     * second is perpendicular to it. Alpha fades linearly start→end;
     * culling is off so winding never matters.
     */
    private static void line(BufferBuilder bb, Vec3 cam, Vec3 a, Vec3 b, float width,
                             float r, float g, float bl, float alphaStart, float alphaEnd) {
        Vec3 d = b.subtract(a);
        // Zero-length lines are skipped because normalize() would have no direction to give.
        if (d.lengthSqr() < 1.0e-6) return;
        Vec3 n = d.normalize();
        Vec3 view = a.add(b).scale(0.5).subtract(cam).normalize();
        Vec3 side1 = n.cross(view);
        // When the view runs along the line, the cross product vanishes and world up becomes the
        // fallback axis.
        if (side1.lengthSqr() < 1.0e-6) side1 = n.cross(new Vec3(0, 1, 0));
        side1 = side1.normalize().scale(width);
        // Perpendicular to both the line and side1, so the two ribbons cross at right angles
        // around the axis.
        Vec3 side2 = n.cross(side1).normalize().scale(width);
        for (Vec3 s : new Vec3[] {side1, side2}) {
            // Two triangles per ribbon: (a+s, a−s, b−s) and (a+s, b−s, b+s).
            vtx(bb, cam, a.add(s), r, g, bl, alphaStart);
            vtx(bb, cam, a.subtract(s), r, g, bl, alphaStart);
            vtx(bb, cam, b.subtract(s), r, g, bl, alphaEnd);
            vtx(bb, cam, a.add(s), r, g, bl, alphaStart);
            vtx(bb, cam, b.subtract(s), r, g, bl, alphaEnd);
            vtx(bb, cam, b.add(s), r, g, bl, alphaEnd);
        }
    }

    /**
     * Two nested layered cones: a narrow bright core shaft plus a wide
     * faint glow sleeve.
     */
    private static void emitCone(BufferBuilder bb, Vec3 cam, Vec3 start, Vec3 dir, float length,
                                 float halfAngleDeg, int segments,
                                 float r, float g, float b, float brightness) {
        // Perpendicular basis; fall back to the X axis when dir is near-vertical.
        Vec3 up = Math.abs(dir.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = dir.cross(up).normalize();
        Vec3 v = dir.cross(u).normalize();
        double startRadius = 0.12;
        // The radius grows by tan(halfAngle) per block, e.g. 10° over 8 blocks gives 0.12 + 0.176
        // × 8 ≈ 1.53.
        double endRadius = startRadius + Math.tan(Math.toRadians(halfAngleDeg)) * length;
        // Core shaft: brighter and narrower than the sleeve.
        layer(bb, cam, start, dir, u, v, length,
                startRadius * 0.6, endRadius * 0.45, segments, r, g, b, 0.55f * brightness);
        // Glow sleeve: the full cone silhouette, faint.
        layer(bb, cam, start, dir, u, v, length,
                startRadius, endRadius, segments, r, g, b, 0.28f * brightness);
    }

    private static void layer(BufferBuilder bb, Vec3 cam, Vec3 start, Vec3 dir, Vec3 u, Vec3 v,
                              float length, double r0, double r1, int segments,
                              float r, float g, float b, float alpha) {
        Vec3 end = start.add(dir.scale(length));
        for (int i = 0; i < segments; i++) {
            // The angles run from 0 to 2π, and the last segment's a1 closes the ring; segments ≤ 0
            // draws nothing.
            double a0 = (Math.PI * 2.0) * i / segments;
            double a1 = (Math.PI * 2.0) * (i + 1) / segments;
            // o0 and o1 are unit radial directions, used both for placement and as the quad's
            // facing normal.
            Vec3 o0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 o1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            Vec3 s0 = start.add(o0.scale(r0));
            Vec3 s1 = start.add(o1.scale(r0));
            Vec3 e0 = end.add(o0.scale(r1));
            Vec3 e1 = end.add(o1.scale(r1));
            // Facing-weighted alpha: quads seen edge-on are dimmed so they
            // don't stack into a solid sheet; the tip fades to 6%.
            float f0 = facing(cam, s0, o0);
            float f1 = facing(cam, s1, o1);
            float as0 = alpha * f0;
            float as1 = alpha * f1;
            // The far end keeps 6% of the start alpha, so each shaft fades toward its tip.
            float ae0 = alpha * 0.06f * f0;
            float ae1 = alpha * 0.06f * f1;
            vtx(bb, cam, s0, r, g, b, as0);
            vtx(bb, cam, e0, r, g, b, ae0);
            vtx(bb, cam, e1, r, g, b, ae1);
            vtx(bb, cam, s0, r, g, b, as0);
            vtx(bb, cam, e1, r, g, b, ae1);
            vtx(bb, cam, s1, r, g, b, as1);
        }
    }

    /** 1.0 when the quad faces the camera broadside, 0.25 when end-on. */
    private static float facing(Vec3 cam, Vec3 p, Vec3 normal) {
        Vec3 view = p.subtract(cam).normalize();
        // abs() weights a quad seen from inside the cone the same as one seen from outside.
        return 0.25f + 0.75f * (float) Math.abs(view.dot(normal));
    }

    private static void vtx(BufferBuilder bb, Vec3 cam, Vec3 p, float r, float g, float b, float a) {
        // Vertices are made camera-relative before the float cast so they keep precision far from
        // the world origin.
        bb.addVertex((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a);
    }
}
