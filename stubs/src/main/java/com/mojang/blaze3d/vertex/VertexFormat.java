// Stand-in for Minecraft 1.21.1 (not the real game): a named vertex format and the primitive modes.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name) {
    public enum Mode { TRIANGLES, QUADS }
}
