// Stand-in for Minecraft 1.21.1 (not the real game): a built mesh: its mode and vertex count.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, int vertexCount) {
}
