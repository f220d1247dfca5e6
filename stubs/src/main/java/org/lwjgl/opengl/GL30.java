// Stand-in for LWJGL's OpenGL binding (not the real lwjgl-opengl): vertex arrays and framebuffer targets (see GL11).
package org.lwjgl.opengl;

public final class GL30 {
    public static final int GL_VERTEX_ARRAY_BINDING = 0x85B5;
    public static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    public static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;

    private GL30() {}

    public static int glGenVertexArrays() { return ++GL11.lastName; }
    public static void glBindVertexArray(int array) {}
    public static void glDeleteVertexArrays(int array) {}
}
