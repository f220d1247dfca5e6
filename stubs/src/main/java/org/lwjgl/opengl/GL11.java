// Stand-in for LWJGL's OpenGL binding (not the real lwjgl-opengl): these machines have no GPU, so no GL context exists;
// the calls the mod makes draw nothing, and queries answer as a fresh context with nothing bound would.
package org.lwjgl.opengl;

public final class GL11 {
    public static final int GL_FALSE = 0;
    public static final int GL_TRIANGLES = 0x0004;
    public static final int GL_LEQUAL = 0x0203;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_TEXTURE_BINDING_2D = 0x8069;

    /** The last object name handed out (shaders, programs and vertex arrays share the count here). */
    static int lastName;

    private GL11() {}

    public static int glGetInteger(int pname) { return 0; }

    public static void glDrawArrays(int mode, int first, int count) {}
}
