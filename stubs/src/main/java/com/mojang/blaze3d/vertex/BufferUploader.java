// Stand-in for Minecraft 1.21.1 (not the real game): drawing a mesh is a no-op (no GL).
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() { }

    public static void drawWithShader(MeshData mesh) { }
}
