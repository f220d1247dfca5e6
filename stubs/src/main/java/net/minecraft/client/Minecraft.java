// Stand-in for Minecraft 1.21.1 (not the real game): the client singleton; its tick runs queued tasks, the client
// level, particles and the open screen, and renders the screen into a recording GuiGraphics (no GL).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Options options = new Options();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;

    private final Window window = new Window();
    private final RenderTarget mainTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ResourceManager resourceManager = id -> Optional.ofNullable(Minecraft.class.getClassLoader()
            .getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);
    private IntegratedServer server;
    private List<String> lastFrame = List.of();
    private volatile boolean running = true;
    private int frames, fps;
    private long fpsSecond = System.currentTimeMillis();

    public Minecraft(Path gameDir) {
        gameDirectory = gameDir.toFile();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainTarget;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        // A null screen stays null here, whereas the game's setScreen puts up its title screen
        // when no level is loaded.
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Queues a task for the client thread (run at the start of the next tick). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public IntegratedServer getSingleplayerServer() {
        return server;
    }

    /** Host glue: the integrated server behind getSingleplayerServer(). */
    public void hostSetServer(IntegratedServer server) {
        this.server = server;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public User getUser() {
        // Named after the local player, or "Player" when there is none. The game returns the user
        // fixed at startup, independent of any player.
        return new User(player == null ? "Player" : player.getName().getString());
    }

    public boolean isPaused() {
        // Worked out on each call, and without the game's check that the integrated server is not
        // published to LAN.
        return screen != null && screen.isPauseScreen() && server != null;
    }

    public int getFps() {
        return fps;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Host glue: one client tick, then one frame of the open screen. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (screen != null) screen.tick();
        if (level != null) level.tick();
        particleEngine.tick();
        GuiGraphics g = new GuiGraphics();
        if (screen != null) screen.render(g, -1, -1, 0);
        lastFrame = g.drawnStrings();
        frames++;
        long now = System.currentTimeMillis();
        if (now - fpsSecond >= 1000) {
            fps = frames;
            frames = 0;
            fpsSecond = now;
        }
    }

    /** Host glue: the strings drawn in the last rendered frame, in drawing order. */
    public List<String> hostLastFrameStrings() {
        return new ArrayList<>(lastFrame);
    }
}
