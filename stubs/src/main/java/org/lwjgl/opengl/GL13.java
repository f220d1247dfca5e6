// Stand-in for LWJGL's OpenGL binding (not the real lwjgl-opengl): texture unit names (see GL11).
package org.lwjgl.opengl;

public final class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0;
    public static final int GL_TEXTURE1 = 0x84C1;

    private GL13() {}
}
