// Stand-in for Minecraft 1.21.1 (not the real game): the vertex formats the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");

    private DefaultVertexFormat() { }
}
