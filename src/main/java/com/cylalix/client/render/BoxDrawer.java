/*
 * Writes solid-coloured quads with full 0..1 UVs, packed light and a face normal into a
 * VertexConsumer for the block renderers. box converts pixel coordinates to block units and emits
 * six faces. topQuad emits one upward face from block coordinates. Both go through quad, which
 * writes four vertices through vertex. Colour, light and normal are the same for all four vertices
 * of a quad.
 */
package com.cylalix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Geometria simples para os renderizadores: quads com cor, UV 0..1, luz e normal. Cada quad é
 * anti-horário visto de fora (lado da normal).
 */
final class BoxDrawer {
    /**
     * Only static helpers; no instances are made.
     */
    private BoxDrawer() {}

    /** Cuboide de 6 faces; coordenadas em pixels (1/16 de bloco). */
    static void box(PoseStack.Pose pose, VertexConsumer vc, float px0, float py0, float pz0,
            float px1, float py1, float pz1, float r, float g, float b, float a, int light) {
        // Pixels become block units here, so px0 = 4 and px1 = 12 span 0.25 to 0.75 of a block.
        float x0 = px0 / 16f, y0 = py0 / 16f, z0 = pz0 / 16f;
        float x1 = px1 / 16f, y1 = py1 / 16f, z1 = pz1 / 16f;
        // Top face at y1, normal +y; the next five calls cover bottom (y0), north (z0), south
        // (z1), west (x0) and east (x1), each with its outward normal.
        quad(pose, vc, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0f, 1f, 0f, r, g, b, a, light);
        // The bottom face starts at z1 rather than z0, so its winding is mirrored from the top
        // face and still faces outward along -y.
        quad(pose, vc, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0f, -1f, 0f, r, g, b, a, light);
        quad(pose, vc, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0f, 0f, -1f, r, g, b, a, light);
        quad(pose, vc, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0f, 0f, 1f, r, g, b, a, light);
        quad(pose, vc, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1f, 0f, 0f, r, g, b, a, light);
        quad(pose, vc, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1f, 0f, 0f, r, g, b, a, light);
    }

    /** Um quad horizontal virado para cima na altura {@code y}; coordenadas em blocos. */
    static void topQuad(PoseStack.Pose pose, VertexConsumer vc, float x0, float z0, float x1, float z1,
            float y, float r, float g, float b, float a, int light) {
        // Same vertex order as the top face in box, but y and the corners are taken as block units
        // with no division by 16.
        quad(pose, vc, x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0, 0f, 1f, 0f, r, g, b, a, light);
    }

    /** Quad livre de 4 vértices (em blocos) com UV (0,0), (0,1), (1,1), (1,0). */
    static void quad(PoseStack.Pose pose, VertexConsumer vc,
            float xa, float ya, float za, float xb, float yb, float zb,
            float xc, float yc, float zc, float xd, float yd, float zd,
            float nx, float ny, float nz, float r, float g, float b, float a, int light) {
        vertex(pose, vc, xa, ya, za, 0f, 0f, nx, ny, nz, r, g, b, a, light);
        vertex(pose, vc, xb, yb, zb, 0f, 1f, nx, ny, nz, r, g, b, a, light);
        vertex(pose, vc, xc, yc, zc, 1f, 1f, nx, ny, nz, r, g, b, a, light);
        vertex(pose, vc, xd, yd, zd, 1f, 0f, nx, ny, nz, r, g, b, a, light);
    }

    /**
     * Position and normal both go through the pose, so the caller's PoseStack transforms move and
     * rotate the lighting direction with the geometry.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z,
            float u, float v, float nx, float ny, float nz, float r, float g, float b, float a, int light) {
        // NO_OVERLAY leaves out the overlay tint; light is the caller's packed value, passed
        // through unchanged.
        vc.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
