// Stand-in for Minecraft 1.21.1 (not the real game): counts the vertices written; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode) {
        this.mode = mode;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
    @Override public VertexConsumer setColor(float r, float g, float b, float a) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setOverlay(int overlay) { return this; }
    @Override public VertexConsumer setLight(int packedLight) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    /** The mesh, or null when no vertex was added (as the game does). */
    public MeshData build() {
        return vertices == 0 ? null : new MeshData(mode, vertices);
    }
}
