// Stand-in for LWJGL's OpenGL binding (not the real lwjgl-opengl): shader programs that compile and link without a GPU
// and whose uniforms take uploads that go nowhere (see GL11).
package org.lwjgl.opengl;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public final class GL20 {
    public static final int GL_FRAGMENT_SHADER = 0x8B30;
    public static final int GL_VERTEX_SHADER = 0x8B31;
    public static final int GL_COMPILE_STATUS = 0x8B81;
    public static final int GL_LINK_STATUS = 0x8B82;
    public static final int GL_CURRENT_PROGRAM = 0x8B8D;
    private static final int GL_TRUE = 1;

    private static final Map<String, Integer> UNIFORMS = new HashMap<>();

    private GL20() {}

    public static int glCreateShader(int type) { return ++GL11.lastName; }
    public static void glShaderSource(int shader, CharSequence source) {}
    public static void glCompileShader(int shader) {}
    /**
     * Answers GL_TRUE for any pname, unlike GL, where a failed compile gives GL_FALSE.
     */
    public static int glGetShaderi(int shader, int pname) { return GL_TRUE; }
    public static String glGetShaderInfoLog(int shader, int maxLength) { return ""; }
    public static void glDeleteShader(int shader) {}

    public static int glCreateProgram() { return ++GL11.lastName; }
    public static void glAttachShader(int program, int shader) {}
    public static void glLinkProgram(int program) {}
    public static int glGetProgrami(int program, int pname) { return GL_TRUE; }
    public static String glGetProgramInfoLog(int program, int maxLength) { return ""; }
    public static void glDeleteProgram(int program) {}

    /** Each uniform name gets its own location. */
    public static int glGetUniformLocation(int program, CharSequence name) {
        // Ignores the program and never returns -1, unlike GL, which gives -1 for names a program
        // lacks.
        return UNIFORMS.computeIfAbsent(name.toString(), n -> UNIFORMS.size());
    }

    public static void glUniform1i(int location, int v0) {}
    public static void glUniform1f(int location, float v0) {}
    public static void glUniform2f(int location, float v0, float v1) {}
    public static void glUniform4fv(int location, FloatBuffer value) {}
    public static void glUniformMatrix4fv(int location, boolean transpose, FloatBuffer value) {}
}
