// Stand-in launcher (not the real game or loader): boots the mod on the Forge or NeoForge stand-in host,
// runs an integrated server and the client at 20 ticks a second, and reads console lines.
package host;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Launcher {
    private static final long TICK_MS = 50;

    private final Loader loader;
    private final Minecraft mc;
    private final IntegratedServer server;
    private final ServerLevel serverLevel;
    private final ServerPlayer serverPlayer;
    private final CommandDispatcher<CommandSourceStack> clientCommands;
    private final List<Class<?>> modClasses;
    private long nextTick = System.currentTimeMillis();
    private boolean running = true;

    public static void main(String[] args) throws Exception {
        List<String> list = Arrays.asList(args);
        Loader loader = list.contains("forge") ? new ForgeLoader()
                : list.contains("neoforge") ? new NeoForgeLoader() : null;
        if (loader == null) {
            System.err.println("usage: host.Launcher forge|neoforge [--gametest]");
            System.exit(2);
        }
        Launcher launcher = new Launcher(loader, Path.of("run"));
        if (list.contains("--gametest")) {
            int failed = launcher.runGameTests();
            launcher.quit();
            System.exit(failed == 0 ? 0 : 1);
        }
        launcher.console();
        System.exit(0);
    }

    /** Boots the mod found on the class path and logs one operator player into a new world. */
    public Launcher(Loader loader, Path gameDir) throws IOException {
        this.loader = loader;
        Files.createDirectories(gameDir.resolve("config"));
        mc = new Minecraft(gameDir);
        modClasses = scanModClasses();
        loader.boot(modClasses, gameDir);
        server = new IntegratedServer(gameDir);
        serverLevel = server.overworld();
        serverPlayer = new ServerPlayer(serverLevel, "Dev", true);
        serverPlayer.setPos(0.5, 0, 0.5);
        server.getPlayerList().addPlayer(serverPlayer);
        ClientLevel clientLevel = new ClientLevel(serverLevel);
        mc.level = clientLevel;
        mc.player = new LocalPlayer(clientLevel, serverPlayer);
        mc.hostSetServer(server);
        clientCommands = loader.registerCommands(server.getCommands().getDispatcher());
        mc.player.connection.hostClientCommands(clientCommands);
        loader.login(serverPlayer);
        tick(1);
        System.out.println("Ready: " + loader.getClass().getSimpleName() + ", player Dev at 0 0 0");
    }

    /** The mod's classes: those beside the META-INF/mods.toml that a loader reads. */
    private static List<Class<?>> scanModClasses() throws IOException {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader cl = Launcher.class.getClassLoader();
        for (URL url : java.util.Collections.list(cl.getResources("META-INF/mods.toml"))) {
            List<String> names = new ArrayList<>();
            try {
                if (url.getProtocol().equals("jar")) {
                    String jar = url.getPath().substring(5, url.getPath().indexOf("!/"));
                    try (ZipFile zip = new ZipFile(Path.of(new java.net.URI("file:" + jar)).toFile())) {
                        zip.stream().forEach(e -> names.add(e.getName()));
                    }
                } else {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
                    }
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            for (String name : names) {
                if (name.endsWith(".class") && !name.contains("module-info")) {
                    try {
                        out.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, cl));
                    } catch (ClassNotFoundException | LinkageError e) {
                        System.out.println("skipped " + name + ": " + e);
                    }
                }
            }
        }
        out.sort(Comparator.comparing(Class::getName));
        return out;
    }

    /** Runs n ticks at 20 a second: server tick with its events, client tick with its events. */
    public void tick(int n) {
        for (int i = 0; i < n && running; i++) {
            long wait = nextTick - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            nextTick = Math.max(nextTick, System.currentTimeMillis() - TICK_MS) + TICK_MS;
            tickOnce();
        }
    }

    /**
     * Server and client tick in lockstep on one thread, server first, with one frame per tick; in
     * the game the integrated server ticks on its own thread, and frames render at their own rate
     * between client ticks.
     */
    private void tickOnce() {
        loader.serverTick(server, false);
        server.tick();
        loader.serverTick(server, true);
        loader.clientTick(false);
        mc.tick();
        loader.clientTick(true);
        Frame.render(loader, mc);
        if (!mc.isRunning()) {
            quit();
        }
    }

    /** Reads console lines until quit or end of input; ticks on while waiting. */
    private void console() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
                // end of input
            }
            lines.add("quit");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (running) {
            String line = lines.poll(Math.max(1, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                command(line);
            } else {
                tick(1);
            }
        }
    }

    /** One console line; what it does is printed. */
    public void command(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "quit" -> quit();
                case "tick" -> tick(Integer.parseInt(a[1]));
                case "place" -> place(a);
                case "hold" -> hold(a[1]);
                case "use" -> use(pos(a, 1), a.length > 4 && a[4].equals("sneak"));
                case "screen" -> printScreen();
                case "creative" -> creative();
                case "block" -> block(pos(a, 1));
                case "tp" -> tp(d(a[1]), d(a[2]), d(a[3]));
                case "join" -> join(a[1], d(a[2]), d(a[3]), d(a[4]));
                case "click" -> withScreen(s -> {
                    s.mouseClicked(d(a[1]), d(a[2]), 0);
                    s.mouseReleased(d(a[1]), d(a[2]), 0);
                });
                case "drag" -> withScreen(s -> drag(s, d(a[1]), d(a[2]), d(a[3]), d(a[4])));
                case "scroll" -> withScreen(s -> s.mouseScrolled(d(a[1]), d(a[2]), 0, d(a[3])));
                case "type" -> withScreen(s -> line.trim().substring(4).trim().chars()
                        .forEach(c -> s.charTyped((char) c, 0)));
                case "key" -> withScreen(s -> s.keyPressed(Integer.parseInt(a[1]), 0, 0));
                case "esc" -> withScreen(s -> s.keyPressed(256, 0, 0));
                default -> {
                    if (a[0].startsWith("/")) {
                        runCommand(line.trim().substring(1));
                    } else {
                        System.out.println("unknown: " + line
                                + " (try /command, place, hold, use, tick, screen, creative, block, tp, join, click, drag, scroll, type,"
                                + " key, esc, quit)");
                    }
                }
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
    }

    private void runCommand(String cmd) {
        String root = cmd.split(" ", 2)[0];
        if (clientCommands.getRoot().getChild(root) != null) {
            try {
                clientCommands.execute(cmd, mc.player.createCommandSourceStack());
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                System.out.println("[chat] " + e.getMessage());
            }
        } else {
            server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), cmd);
        }
    }

    private void place(String[] a) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(a[1]));
        if (block == null) throw new IllegalArgumentException("no block " + a[1]);
        BlockState state = block.defaultBlockState();
        if (a.length > 5) {
            Direction facing = Direction.byName(a[5]);
            if (state.hasProperty(BlockStateProperties.FACING)) {
                state = state.setValue(BlockStateProperties.FACING, facing);
            } else if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            }
        }
        BlockPos pos = pos(a, 2);
        serverLevel.setBlock(pos, state, 3);
        System.out.println("placed " + a[1] + " at " + pos.toShortString());
    }

    private void hold(String id) {
        var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) throw new IllegalArgumentException("no item " + id);
        // Each side gets its own new stack, whereas in the game only the server's stack is set and
        // the client learns of it by packet, so here the two stacks are separate objects.
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        System.out.println("holding " + id);
    }

    /** A right click on the top face: client side first, then the server, as the game does. */
    private void use(BlockPos pos, boolean sneak) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        serverPlayer.setShiftKeyDown(sneak);
        mc.player.setShiftKeyDown(sneak);
        // The client side runs the server's interaction code on the client player and level,
        // whereas in the game the client goes through its own multiplayer game mode and sends the
        // click to the server, which then runs this.
        var client = ServerPlayerGameMode.useItemOn(mc.player, mc.level, InteractionHand.MAIN_HAND, hit);
        var result = ServerPlayerGameMode.useItemOn(serverPlayer, serverLevel, InteractionHand.MAIN_HAND, hit);
        serverPlayer.setShiftKeyDown(false);
        mc.player.setShiftKeyDown(false);
        System.out.println("used " + pos.toShortString() + ": client " + client + ", server " + result);
    }

    /** Builds every creative tab as opening the creative inventory does: title, icon and items in order. */
    private void creative() {
        var parameters = new CreativeModeTab.ItemDisplayParameters(
                mc.player.createCommandSourceStack().hasPermission(2), mc.level.registryAccess());
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(parameters);
            System.out.println("tab " + BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + " \""
                    + tab.getDisplayName().getString() + "\" icon " + itemId(tab.getIconItem()));
            tab.getDisplayItems().forEach(stack -> System.out.println("  item " + itemId(stack)));
        }
    }

    private static ResourceLocation itemId(ItemStack stack) {
        return stack.isEmpty() ? ResourceLocation.withDefaultNamespace("air") : BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /** What F3 shows of a block on the server: its id, its state's properties and the block light there. */
    private void block(BlockPos pos) {
        BlockState state = serverLevel.getBlockState(pos);
        String properties = state.getValues().entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + valueName(e.getKey(), e.getValue())).sorted()
                .collect(java.util.stream.Collectors.joining(",", "[", "]"));
        System.out.println("block " + pos.toShortString() + ": " + BuiltInRegistries.BLOCK.getKey(state.getBlock())
                + properties + " light " + serverLevel.getBrightness(LightLayer.BLOCK, pos));
    }

    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName(property.getValueClass().cast(value));
    }

    /** Moves the player on the server and its client at once. */
    private void tp(double x, double y, double z) {
        // Both sides are moved directly, whereas in the game the server moves the player and sends
        // the new position to its client.
        serverPlayer.teleportTo(serverLevel, x, y, z, serverPlayer.getYRot(), serverPlayer.getXRot());
        mc.player.setPos(x, y, z);
        System.out.println("teleported to " + x + " " + y + " " + z);
    }

    /** A second player logs into the server; it has no client here, so what is sent to it prints as [to name]. */
    private void join(String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(serverLevel, name, false);
        player.setPos(x, y, z);
        server.getPlayerList().addPlayer(player);
        loader.login(player);
        System.out.println(name + " joined at " + x + " " + y + " " + z);
    }

    private static void drag(Screen s, double x1, double y1, double x2, double y2) {
        s.mouseClicked(x1, y1, 0);
        double px = x1, py = y1;
        for (int i = 1; i <= 4; i++) {
            double x = x1 + (x2 - x1) * i / 4, y = y1 + (y2 - y1) * i / 4;
            s.mouseDragged(x, y, 0, x - px, y - py);
            px = x;
            py = y;
        }
        s.mouseReleased(x2, y2, 0);
    }

    private void withScreen(java.util.function.Consumer<Screen> action) {
        if (mc.screen == null) {
            System.out.println("no screen open");
            return;
        }
        action.accept(mc.screen);
    }

    private void printScreen() {
        Screen s = mc.screen;
        if (s == null) {
            System.out.println("screen: none");
            return;
        }
        // A screen may lay out in its own units; positions print in the GUI coordinates that click takes.
        double f = mc.getWindow().getGuiScaledWidth() / (double) s.width;
        System.out.println("screen: " + s.getClass().getName());
        for (Object child : s.children()) {
            if (child instanceof AbstractWidget w) {
                System.out.println("  widget " + w.getClass().getSimpleName() + " at " + Math.round(w.getX() * f) + ","
                        + Math.round(w.getY() * f) + " size " + Math.round(w.getWidth() * f) + "x"
                        + Math.round(w.getHeight() * f) + " \"" + w.getMessage().getString() + "\""
                        + (w.active ? "" : " inactive") + (w.visible ? "" : " hidden")
                        + (w.isFocused() ? " focused" : "")
                        + (w instanceof EditBox box ? " value=\"" + box.getValue() + "\"" : ""));
            }
        }
        for (String text : mc.hostLastFrameStrings()) {
            System.out.println("  text " + text);
        }
    }

    /** Runs every @GameTest of the discovered holders; prints a line per test and the totals. */
    public int runGameTests() {
        int passed = 0, failed = 0, index = 0;
        for (Class<?> holder : loader.gameTestHolders(modClasses)) {
            List<Method> tests = new ArrayList<>(Arrays.stream(holder.getMethods())
                    .filter(m -> m.isAnnotationPresent(GameTest.class)).toList());
            tests.sort(Comparator.comparing(Method::getName));
            for (Method m : tests) {
                GameTestHelper helper = new GameTestHelper(serverLevel, new BlockPos(1000 + 300 * index++, 0, 1000));
                ResourceLocation template = loader.testTemplate(holder, m);
                Throwable failure;
                try {
                    // Only the structure file's presence is checked; it is neither loaded nor
                    // placed, whereas the game's test runner builds the template's blocks at the
                    // test position before the test method runs.
                    if (Launcher.class.getClassLoader().getResource("data/" + template.getNamespace() + "/structure/"
                            + template.getPath() + ".nbt") == null) {
                        throw new IllegalStateException("Missing test structure " + template);
                    }
                    m.invoke(null, helper);
                    int timeout = m.getAnnotation(GameTest.class).timeoutTicks();
                    // The test is ticked with the whole host until the helper reports done or
                    // timeoutTicks plus one ticks pass; unlike the game's runner, tests run
                    // strictly one after another, never in batches together.
                    for (int t = 0; t <= timeout && !helper.hostDone(); t++) {
                        tickOnce();
                        helper.hostTick();
                    }
                    failure = helper.hostDone() ? helper.hostFailure() : new AssertionError("timed out");
                } catch (ReflectiveOperationException e) {
                    failure = e.getCause() != null ? e.getCause() : e;
                } catch (RuntimeException e) {
                    failure = e;
                }
                String name = holder.getSimpleName() + "." + m.getName();
                if (failure == null) {
                    passed++;
                    System.out.println("PASS " + name);
                } else {
                    failed++;
                    System.out.println("FAIL " + name + ": " + failure);
                }
            }
        }
        System.out.println(passed + " passed, " + failed + " failed");
        return failed;
    }

    /** Logs the player out and shuts the game down. */
    public void quit() {
        if (!running) return;
        running = false;
        loader.logout(serverPlayer);
        server.getPlayerList().removePlayer(serverPlayer);
        loader.shutdown();
        System.out.println("Stopped");
    }

    public Minecraft minecraft() {
        return mc;
    }

    public IntegratedServer server() {
        return server;
    }

    public ServerPlayer player() {
        return serverPlayer;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
