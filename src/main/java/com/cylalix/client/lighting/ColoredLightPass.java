/*
 * Adds the colored lights gathered by ColoredLightManager onto the finished frame with one
 * full-screen draw. render copies the main target's color and depth into a private TextureTarget,
 * binds both as samplers, and uploads the view-projection matrix, its inverse and the packed light
 * arrays. It then draws a single triangle and restores the program, VAO and texture bindings it
 * changed. The program, uniform locations and VAO are built lazily by init on the first render
 * that has lights. A failure there sets failed, which keeps isAvailable false until destroy clears
 * it.
 */
package com.cylalix.client.lighting;

import com.cylalix.CylaLix;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.platform.Services;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Pase full-screen de iluminacion por color: suma la contribucion de las fuentes recogidas por
 * {@link ColoredLightManager} sobre la escena del frame, reconstruyendo la posicion desde la
 * profundidad.
 *
 * <p>Si el shader no compila o hay un mod de shaders (Iris/Oculus), el pase queda desactivado.</p>
 */
public final class ColoredLightPass {
    private ColoredLightPass() {}

    private static final ResourceLocation VSH = CylaLix.id("shaders/program/rgb_light.vsh");
    private static final ResourceLocation FSH = CylaLix.id("shaders/program/rgb_light.fsh");

    private static int program;
    private static int vao;
    /**
     * Set only by init's catch; while true, isAvailable returns false, so init is never retried
     * until destroy resets it.
     */
    private static boolean failed;
    /**
     * The loaded-mod lookup and its warning run once; destroy does not reset this pair, so the
     * result holds for the session.
     */
    private static boolean shaderModChecked;
    private static boolean shaderModPresent;
    /**
     * Scene copy sampled by the shader. It is rebuilt whenever the main target's size changes.
     */
    private static TextureTarget copy;

    /**
     * Filled by init. A name the linked program lacks yields -1, and OpenGL ignores uniform
     * uploads to location -1.
     */
    private static int uColor, uDepth, uInvViewProj, uViewProj, uLightPos, uLightColor;
    private static int uLightCount, uStrength, uShadows, uTexel;

    public static boolean isAvailable() {
        if (!shaderModChecked) {
            shaderModChecked = true;
            shaderModPresent = Services.platform().isModLoaded("oculus")
                    || Services.platform().isModLoaded("iris");
            if (shaderModPresent) {
                CylaLix.LOGGER.warn("DJ Nightclub: detectado Oculus/Iris; la iluminación RGB en "
                        + "pantalla se desactiva (los paquetes de shaders sustituyen el pipeline de "
                        + "render). Los haces y el color de los bloques siguen funcionando.");
            }
        }
        return !failed && !shaderModPresent && CylaLixConfig.RGB_LIGHTING.get();
    }

    /**
     * Frees the GL objects and clears failed, so the next render runs init again. Uniform
     * locations are rewritten by that init.
     */
    public static void destroy() {
        if (program != 0) GL20.glDeleteProgram(program);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (copy != null) copy.destroyBuffers();
        program = 0;
        vao = 0;
        copy = null;
        failed = false;
    }

    /**
     * Aplica la iluminacion con las luces recogidas este frame por {@link ColoredLightManager}.
     * {@code viewRotation} es la rotacion de la vista que se combina con la proyeccion.
     */
    public static void render(Matrix4f viewRotation) {
        // The manager sorts its lights nearest-edge-first, so the config cap keeps the closest.
        // For example, with 40 collected and a cap of 16, only the first 16 are uploaded.
        int lights = Math.min(ColoredLightManager.count(), CylaLixConfig.RGB_MAX_LIGHTS.get());
        if (lights == 0 || !isAvailable()) return;
        RenderSystem.assertOnRenderThread();
        // init runs only while program is 0. If it fails it returns false here, and failed then
        // stops later frames at isAvailable.
        if (program == 0 && !init()) return;

        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        int w = main.width;
        int h = main.height;
        if (copy == null || copy.width != w || copy.height != h) {
            if (copy != null) copy.destroyBuffers();
            copy = new TextureTarget(w, h, true, Minecraft.ON_OSX);
        }
        // The copy gets a stencil buffer when the main target has one, so the two framebuffers
        // have matching attachments.
        if (main.isStencilEnabled() && !copy.isStencilEnabled()) copy.enableStencil();

        // Copiar profundidad y color del target principal a la copia que muestrea el pase.
        copy.copyDepthFrom(main);
        // The pass reads the scene while drawing into main, so it samples this copy rather than
        // main's own textures. Reading and writing the same texture at once would be a feedback
        // loop.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Rebinds main as the draw target, with its viewport, after the blit left the copy bound
        // for drawing.
        main.bindWrite(true);

        // The current program, VAO, active unit and the 2D textures on units 0 and 1 are saved
        // here. They are restored after the draw so later rendering finds the bindings it expects.
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevActive = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int prevTex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        int prevTex1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        // Depth testing and culling are off so the triangle covers every pixel. Blending is off,
        // so the shader output replaces the scene color it read from the copy.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        GlStateManager._glUseProgram(program);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(copy.getColorTextureId());
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(copy.getDepthTextureId());
        // Sampler uniforms take texture unit numbers: color on unit 0, depth on unit 1, matching
        // the binds just above.
        GL20.glUniform1i(uColor, 0);
        GL20.glUniform1i(uDepth, 1);

        // Las posiciones de las luces llegan relativas a la camara; se sube tambien la inversa
        // para reconstruir la posicion desde la profundidad.
        Matrix4f viewProj = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(viewRotation);
        // The shader uses the inverse to turn screen coordinates plus depth back into
        // camera-relative positions. There is no translation, because viewRotation carries only
        // rotation and the light positions are already relative to the camera.
        Matrix4f inv = new Matrix4f(viewProj).invert();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer m = stack.mallocFloat(16);
            GL20.glUniformMatrix4fv(uInvViewProj, false, inv.get(m));
            GL20.glUniformMatrix4fv(uViewProj, false, viewProj.get(m));

            // Each light packs into two vec4s: position plus radius, and color plus intensity.
            // Both buffers are sized exactly to the capped count.
            FloatBuffer pos = stack.mallocFloat(lights * 4);
            FloatBuffer col = stack.mallocFloat(lights * 4);
            for (int i = 0; i < lights; i++) {
                ColoredLightManager.Light l = ColoredLightManager.get(i);
                pos.put(l.x).put(l.y).put(l.z).put(l.radius);
                col.put(l.r).put(l.g).put(l.b).put(l.intensity);
            }
            // The puts leave the position at the end; flip sets the limit so GL reads exactly
            // lights * 4 floats from the start.
            pos.flip();
            col.flip();
            GL20.glUniform4fv(uLightPos, pos);
            GL20.glUniform4fv(uLightColor, col);
        }
        GL20.glUniform1i(uLightCount, lights);
        GL20.glUniform1f(uStrength, CylaLixConfig.RGB_STRENGTH.get().floatValue());
        GL20.glUniform1i(uShadows, CylaLixConfig.RGB_SHADOWS.get() ? 1 : 0);
        // Size of one pixel in texture coordinates; for a 1920x1080 target that is 1/1920 by
        // 1/1080.
        GL20.glUniform2f(uTexel, 1f / w, 1f / h);

        // No vertex buffer is bound, so the vertex shader must produce the three corners of the
        // covering triangle on its own.
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL30.glBindVertexArray(prevVao);

        GlStateManager._glUseProgram(prevProgram);
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(prevTex1);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(prevTex0);
        GlStateManager._activeTexture(prevActive);

        // These states are set back to enabled values rather than to whatever was saved.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Any exception, from a missing resource to a compile or link error, ends in the catch below
     * and marks the pass as failed.
     */
    private static boolean init() {
        try {
            String vsh = read(VSH);
            String fsh = read(FSH);
            int vs = compile(GL20.GL_VERTEX_SHADER, vsh, "rgb_light.vsh");
            int fs;
            try {
                fs = compile(GL20.GL_FRAGMENT_SHADER, fsh, "rgb_light.fsh");
            } catch (RuntimeException e) {
                // The vertex shader compiled already and would be left behind.
                GL20.glDeleteShader(vs);
                throw e;
            }
            int p = GL20.glCreateProgram();
            GL20.glAttachShader(p, vs);
            GL20.glAttachShader(p, fs);
            GL20.glLinkProgram(p);
            // Shaders still attached are only flagged for deletion; the driver frees them with the
            // program.
            GL20.glDeleteShader(vs);
            GL20.glDeleteShader(fs);
            // A failed link reads the info log (up to 4096 chars) and deletes the program before
            // throwing.
            if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                String log = GL20.glGetProgramInfoLog(p, 4096);
                GL20.glDeleteProgram(p);
                throw new IllegalStateException("Error al enlazar el shader de luz RGB: " + log);
            }
            program = p;
            uColor = GL20.glGetUniformLocation(p, "ColorSampler");
            uDepth = GL20.glGetUniformLocation(p, "DepthSampler");
            uInvViewProj = GL20.glGetUniformLocation(p, "InvViewProj");
            uViewProj = GL20.glGetUniformLocation(p, "ViewProj");
            uLightPos = GL20.glGetUniformLocation(p, "LightPos");
            uLightColor = GL20.glGetUniformLocation(p, "LightColor");
            uLightCount = GL20.glGetUniformLocation(p, "LightCount");
            uStrength = GL20.glGetUniformLocation(p, "Strength");
            uShadows = GL20.glGetUniformLocation(p, "Shadows");
            uTexel = GL20.glGetUniformLocation(p, "TexelSize");
            // An empty VAO; core profiles require one bound for glDrawArrays even with no
            // attributes.
            vao = GL30.glGenVertexArrays();
            CylaLix.LOGGER.info("DJ Nightclub: pase de iluminación RGB inicializado");
            return true;
        } catch (Exception e) {
            failed = true;
            CylaLix.LOGGER.error("DJ Nightclub: la iluminación RGB se desactiva por un error de shader", e);
            return false;
        }
    }

    private static String read(ResourceLocation loc) throws IOException {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(loc);
        // A missing resource becomes an IOException, which init's catch turns into a disabled
        // pass.
        if (res.isEmpty()) throw new IOException("No se encuentra " + loc);
        try (InputStream in = res.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the compiled shader id. On failure it deletes the shader and throws with the
     * driver's log, so no shader object is left behind.
     */
    private static int compile(int type, String src, String name) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, src);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(s, 4096);
            GL20.glDeleteShader(s);
            throw new IllegalStateException("Error al compilar " + name + ": " + log);
        }
        return s;
    }
}
