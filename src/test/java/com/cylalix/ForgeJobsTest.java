/*
 * Boots one Forge game for the whole class after seeding its directory with old-layout files, then
 * runs each job against it. Jobs drive the game with TestHost commands such as tp, place, use,
 * click, type, key and tick. They then read server block entities through level, client copies
 * through mc().level, and chat or console text from the returned output. The launcher, level and
 * directory are static and shared. Methods run in name order, and job22 changes two config values
 * and puts them back. Widget helpers find controls on the open screen by label or class and click
 * their centres.
 */
package com.cylalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalix.block.LightBlockHelper;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;
import com.cylalix.block.entity.LightControllerBlockEntity;
import com.cylalix.block.entity.PyroMachineBlockEntity;
import com.cylalix.client.external.TrustedHosts;
import com.cylalix.client.gui.LightConfigScreen;
import com.cylalix.client.gui.LightControllerScreen;
import com.cylalix.client.gui.PyroControllerScreen;
import com.cylalix.client.gui.RenumberScreen;
import com.cylalix.client.gui.widget.IconTabButton;
import com.cylalix.client.gui.widget.LightListWidget;
import com.cylalix.client.library.MusicLibrary;
import com.cylalix.client.lighting.MusicContext;
import com.cylalix.client.pyro.ConfettiParticle;
import com.cylalix.client.pyro.StageSmokeParticle;
import com.cylalix.client.render.WorldOverlays;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.dj.DeckAction;
import com.cylalix.light.AmbientMode;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightColors;
import com.cylalix.light.LightConfig;
import com.cylalix.light.LightGroupService;
import com.cylalix.light.LightType;
import com.cylalix.light.MovePattern;
import com.cylalix.light.MovementMode;
import com.cylalix.network.ControllerPackets;
import com.cylalix.network.DeckActionPacket;
import com.cylalix.network.ModNetwork;
import com.cylalix.registry.ModBlocks;
import com.cylalix.registry.ModCreativeTabs;
import com.cylalix.registry.ModItems;
import com.cylalix.registry.ModParticles;

import host.Launcher;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Forge jobs 1, 3, 4, 6, 15-22 of JOBS.md, each run through the launcher on one booted game. The game
 * dir gets an old DJCraft layout first: the common config under its old name with edited values, a music
 * folder holding a generated WAV, and an old single-file presets list. Each test works in its own spot of
 * the world (x = 100 * job), so they do not depend on each other.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ForgeJobsTest {
    /**
     * A static TempDir is created once for the class, before the BeforeAll method runs, so every
     * job sees the same game directory.
     */
    @TempDir
    static Path dir;
    /**
     * Assigned in boot; level is the server overworld, while mc().level is the client's copy.
     */
    static Launcher launcher;
    static ServerLevel level;

    /**
     * The old files are written before TestHost.boot so they are already on disk when the game
     * loads.
     */
    @BeforeAll
    static void boot() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // 20 and 15 differ from 25 and 0, the values job22 restores for the game tests. That lets
        // job03 tell that the edited file was actually read.
        Files.writeString(dir.resolve("config/djcraft-common.toml"),
                "[gameplay]\ncontrollerRange = 20\nwhiteLight = 15\n");
        Files.createDirectories(dir.resolve("DJCraft/music"));
        writeBeatWav(dir.resolve("DJCraft/music/beat.wav"));
        // Old presets file: one preset for lamp #1, its config as Base64 network bytes.
        ByteBuffer b = ByteBuffer.allocate(64);
        // The buffer holds one light config as network bytes. Job16 checks two of its values after
        // applying the imported preset: colour 0x123456 and intensity 70.
        b.put((byte) 1).putInt(0x123456).put((byte) 70).put((byte) 0).putFloat(1f).put((byte) 0).put((byte) 0)
                .putFloat(0f).putFloat(30f).putFloat(8f).put((byte) 0);
        // The written fields take 1+4+1+1+4+1+1+4+4+4+1 = 26 bytes, so copyOf up to position trims
        // the 64-byte buffer to those 26 before encoding.
        String config = Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(b.array(), b.position()));
        Files.writeString(dir.resolve("DJCraft/light_presets.json"), "{\"presets\":[{\"name\":\"Old Show\","
                + "\"lights\":[{\"type\":2,\"number\":1,\"config\":\"" + config + "\"}]}]}");
        // Booting only after the old files exist is what makes the migration checks in job03 and
        // job16 meaningful.
        launcher = TestHost.boot("forge", dir);
        level = launcher.server().overworld();
    }

    /** 10 s mono 44.1 kHz: a loud 110 Hz square tone with a kick every half second. */
    private static void writeBeatWav(Path file) throws Exception {
        // 10 s at 44.1 kHz gives n = 441000 samples and, at two bytes each, an 882000-byte PCM
        // array.
        int rate = 44100, n = rate * 10;
        byte[] pcm = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // k is the time inside the current half second, so the kick term sounds during the
            // first 0.12 s of every half second.
            double t = i / (double) rate, k = t % 0.5;
            // The square wave peaks at 0.85 and the fading 55 Hz kick adds at most 0.1, so |v|
            // stays at or below 0.95 and v * 32000 fits a short.
            double v = 0.85 * Math.signum(Math.sin(2 * Math.PI * 110 * t))
                    + (k < 0.12 ? 0.1 * Math.sin(2 * Math.PI * 55 * k) * (1 - k / 0.12) : 0);
            short s = (short) (v * 32000);
            // Low byte first, matching the little-endian AudioFormat (bigEndian false).
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        // The stream length is in frames; one mono 16-bit frame is two bytes, so n frames covers
        // the whole array.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, n), AudioFileFormat.Type.WAVE,
                file.toFile());
    }

    // ---- helpers ---------------------------------------------------------------------------------------

    private static Minecraft mc() {
        return launcher.minecraft();
    }

    /** Moves the player to the given spot through the launcher. */
    private static void standAt(double x, double y, double z) {
        // Two ticks let the teleport take effect before the caller places blocks or reads
        // positions.
        TestHost.run("tp " + x + " " + y + " " + z, "tick 2");
    }

    private static String place(String id, int x, int y, int z) {
        return TestHost.run("place dj_nightclub:" + id + " " + x + " " + y + " " + z);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T be(int x, int y, int z) {
        // The cast is unchecked. T is inferred from the call site, so a wrong type fails with
        // ClassCastException where the result is assigned, and a spot with no block entity yields
        // null.
        return (T) level.getBlockEntity(new BlockPos(x, y, z));
    }

    /** The open screen's widgets matching, in the order they were added. */
    private static List<AbstractWidget> widgets(Predicate<AbstractWidget> filter) {
        List<AbstractWidget> out = new ArrayList<>();
        for (Object child : mc().screen.children()) {
            // Children that are not AbstractWidget, such as plain listeners, are skipped.
            if (child instanceof AbstractWidget w && filter.test(w)) out.add(w);
        }
        return out;
    }

    private static AbstractWidget widget(String label) {
        List<AbstractWidget> list = widgets(w -> w.getMessage().getString().equals(label));
        // Fails with the screen's description, so a missing label shows which screen was open.
        assertFalse(list.isEmpty(), "no widget \"" + label + "\" on " + mc().screen);
        return list.get(0);
    }

    /** Clicks the widget's centre through the launcher, then lets 6 ticks (300 ms) pass. */
    private static String click(AbstractWidget w) {
        // Centre with integer division: a widget at x 100, width 41, is clicked at x 120.
        return TestHost.run("click " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2), "tick 6");
    }

    private static String click(String label) {
        return click(widget(label));
    }

    private static String tr(String key, Object... args) {
        // Resolves through the game's current language, so expected chat text matches what the
        // game prints.
        return Component.translatable(key, args).getString();
    }

    // ---- jobs -------------------------------------------------------------------------------------------

    /** Job 1: Forge loading: registries, config files, channel, server and client commands, client hooks. */
    @Test
    void job01LoadsOnForge() {
        // Each registry lookup by the mod's id must return the very object held by the mod's
        // registry holder.
        assertEquals(ModBlocks.DJ_TABLE.get(), BuiltInRegistries.BLOCK.get(CylaLix.id("dj_table")));
        assertEquals(ModItems.LIGHT_REMOTE.get(), BuiltInRegistries.ITEM.get(CylaLix.id("light_remote")));
        assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(CylaLix.id("colored_light")));
        assertEquals(ModParticles.CONFETTI.get(), BuiltInRegistries.PARTICLE_TYPE.get(CylaLix.id("confetti")));
        assertEquals(ModCreativeTabs.MAIN.get(), BuiltInRegistries.CREATIVE_MODE_TAB.get(CylaLix.id("main")));
        assertTrue(Files.isRegularFile(dir.resolve("config/dj_nightclub/common.toml")));
        assertTrue(Files.isRegularFile(dir.resolve("config/dj_nightclub/client.toml")));
        assertNotNull(launcher.server().getCommands().getDispatcher().getRoot().getChild("dj-nightclub"));
        // Client command.
        assertTrue(TestHost.run("/dj-nightclub-client permitir example.org")
                .contains("[chat] " + tr("dj_nightclub.chat.url_allowed", "example.org")));
        assertTrue(TrustedHosts.isTrusted("example.org"));
        // Client setup scanned the music folder; the particle providers are in the client's engine.
        for (int i = 0; i < 40 && MusicLibrary.get().find("beat.wav").isEmpty(); i++) TestHost.run("tick 1");
        assertTrue(MusicLibrary.get().find("beat.wav").isPresent());
        assertInstanceOf(ConfettiParticle.class,
                mc().particleEngine.createParticle(ModParticles.CONFETTI.get(), 0, 5, 0, 0, 0, 0));
        // Network channel: a client packet reaches the server (Refresh numbers the lamp near the desk).
        standAt(100.5, 0, 2.5);
        place("light_controller", 100, 0, 0);
        place("rgb_lamp", 102, 0, 0);
        // Sent straight through the channel, with no screen, so a numbered lamp proves the packet
        // reached and ran on the server.
        ModNetwork.sendToServer(new ControllerPackets.Refresh(new BlockPos(100, 0, 0)));
        TestHost.run("tick 2");
        assertEquals(1, this.<ColoredLightBlockEntity>be(102, 0, 0).getNumber());
    }

    /** Job 3: config files written with defaults, edited values read back, old DJCraft layout migrated. */
    @Test
    void job03ConfigFilesAndMigration() throws Exception {
        Path cfg = dir.resolve("config/dj_nightclub");
        // Boot renamed the old config, and CONTROL_RADIUS and VANILLA_LIGHT_MAX show the edited 20
        // and 15 carried over.
        assertFalse(Files.exists(dir.resolve("config/djcraft-common.toml")), "old config name moved");
        assertEquals(20, CylaLixConfig.CONTROL_RADIUS.get());
        assertEquals(15, CylaLixConfig.VANILLA_LIGHT_MAX.get());
        String common = Files.readString(cfg.resolve("common.toml"));
        // The rewritten file keeps the migrated value and also gains defaults that were absent
        // from the old file, such as interactDistance.
        assertTrue(common.contains("controllerRange = 20") && common.contains("interactDistance = 12.0"), common);
        String client = Files.readString(cfg.resolve("client.toml"));
        assertTrue(client.contains("allowPrivateAddresses = false") && client.contains("maxLights = 32"), client);
        assertTrue(Files.isRegularFile(cfg.resolve("music/beat.wav")), "music moved");
        assertFalse(Files.exists(dir.resolve("DJCraft/music")));
    }

    /** Job 4: /dj-nightclub demo: operators only, refused from the console, builds the stage. */
    @Test
    void job04DemoCommand() {
        standAt(0.5, 0, 0.5);
        BlockPos table = new BlockPos(0, 0, -13);
        // Marks where the output stands, so only replies to the two refused attempts are inspected
        // below.
        int from = TestHost.output().length();
        ServerPlayer guest = new ServerPlayer(level, "Guest", false);
        // The guest player and then the server console try the command; each must get a reply and
        // neither may build the table.
        launcher.server().getCommands().performPrefixedCommand(guest.createCommandSourceStack(), "dj-nightclub demo");
        launcher.server().getCommands().performPrefixedCommand(launcher.server().createCommandSourceStack(),
                "dj-nightclub demo");
        String refused = TestHost.output().substring(from);
        assertTrue(refused.contains("[to Guest] ") && refused.contains("[console] "), refused);
        assertFalse(level.getBlockEntity(table) instanceof DJTableBlockEntity, "refused for guest and console");

        // The launcher's own player runs it, with two ticks for the build.
        String out = TestHost.run("/dj-nightclub demo", "tick 2");
        assertTrue(out.contains("[chat] " + tr("dj_nightclub.command.demo_built")), out);
        int lights = 0, pyro = 0;
        // Scans x -7..7, y -1..7 and z -16..-2, 15 * 9 * 15 = 2025 positions, counting lights and
        // pyro machines.
        for (int x = -7; x <= 7; x++) for (int y = -1; y <= 7; y++) for (int z = -16; z <= -2; z++) {
            BlockEntity be = level.getBlockEntity(new BlockPos(x, y, z));
            if (be instanceof ColoredLightBlockEntity) lights++;
            if (be instanceof PyroMachineBlockEntity) pyro++;
        }
        assertEquals(43, lights);
        assertEquals(4, pyro);
        // Read from the client level, so this also shows the table reached the client.
        assertInstanceOf(DJTableBlockEntity.class, mc().level.getBlockEntity(table));
        assertInstanceOf(LightControllerBlockEntity.class, level.getBlockEntity(table.east(2)));
        assertEquals(ModBlocks.PYRO_CONTROLLER.get(), level.getBlockState(table.west(3)).getBlock());
        // The command moves the player to z -4.5, in front of the stage.
        assertEquals(-4.5, launcher.player().getZ(), 1e-6);
    }

    /** Job 6: one light: dye, sneak-use toggle, light screen edits sent as LightConfigPacket. */
    @Test
    void job06OneLight() {
        standAt(600.5, 0, 2.5);
        place("rgb_lamp", 600, 0, 0);
        // Holding red dye and using the lamp dyes it and uses the dye up.
        TestHost.run("tick 2", "hold minecraft:red_dye", "use 600 0 0", "tick 2");
        ColoredLightBlockEntity lamp = be(600, 0, 0);
        assertEquals(LightColors.fromDye(DyeColor.RED.getTextureDiffuseColor()), lamp.getColor());
        assertTrue(launcher.player().getMainHandItem().isEmpty(), "dye used up");

        // A sneaking use toggles the lamp off and reports it in chat.
        String out = TestHost.run("use 600 0 0 sneak", "tick 2");
        assertTrue(out.contains("[chat] " + tr("dj_nightclub.message.light_off")), out);
        assertFalse(lamp.isOn());

        TestHost.run("use 600 0 0", "tick 2");
        assertInstanceOf(LightConfigScreen.class, mc().screen);
        // The screen's Off button and a colour swatch are clicked; closing with esc is what
        // applies the edits, so they are checked only after it.
        click(tr("dj_nightclub.gui.off"));
        click("#FF2020");
        TestHost.run("esc", "tick 3");
        assertTrue(lamp.isOn());
        assertEquals(0xFF2020, lamp.getColor());
        BlockPos pos = new BlockPos(600, 0, 0);
        // Block light level is 80 % of the whiteLight value 15 read from the migrated config: 0.8
        // * 15 = 12.
        assertEquals(12, level.getBlockState(pos).getValue(LightBlockHelper.LIGHT), "80 % of whiteLight 15");
        // One block above, the light level has dropped by one, from 12 to 11.
        assertEquals(11, level.getBrightness(LightLayer.BLOCK, pos.above()));
        assertEquals(0xFF2020, ((ColoredLightBlockEntity) mc().level.getBlockEntity(pos)).getColor());
    }

    /** Job 15: light desk screen: ambient scene, all off/on, area box, one type, one light, numbering. */
    @Test
    void job15LightController() {
        standAt(1500.5, 0, 3.5);
        BlockPos desk = new BlockPos(1500, 0, 0);
        place("light_controller", 1500, 0, 0);
        place("rgb_lamp", 1502, 0, 0);
        place("rgb_lamp", 1502, 0, 2);
        place("disco_spotlight", 1505, 0, 0);
        // Opening the desk renumbers the lights in its area.
        TestHost.run("tick 2", "use 1500 0 0", "tick 4");
        assertInstanceOf(LightControllerScreen.class, mc().screen);
        ColoredLightBlockEntity a = be(1502, 0, 0), b = be(1502, 0, 2);
        DiscoSpotlightBlockEntity spot = be(1505, 0, 0);
        // Numbers are per light type: the two lamps get 1 and 2 while the spotlight, the only one
        // of its type, gets 1.
        assertEquals(Set.of(1, 2), Set.of(a.getNumber(), b.getNumber()), "numbering refreshed on open");
        assertEquals(1, spot.getNumber());

        // The disco scene reaches all three lights, switching lamps to music colour and the
        // spotlight to music movement.
        String out = click(tr("dj_nightclub.ambient.disco"));
        assertTrue(out.contains("[chat] " + tr("dj_nightclub.message.lights_updated", 3)), out);
        assertEquals(ColorMode.MUSIC, a.getColorMode());
        assertEquals(MovementMode.MUSIC, spot.getMovementMode());
        assertEquals(AmbientMode.DISCO, this.<LightControllerBlockEntity>be(1500, 0, 0).getAmbient());
        click(tr("dj_nightclub.gui.all_off"));
        assertFalse(a.isOn() || b.isOn() || spot.isOn());
        click(tr("dj_nightclub.gui.all_on"));
        assertTrue(a.isOn() && b.isOn() && spot.isOn());

        click(tr("dj_nightclub.gui.show_area"));
        assertTrue(WorldOverlays.isShowingArea(desk));
        click(tr("dj_nightclub.gui.hide_area"));
        assertFalse(WorldOverlays.isShowingArea(desk));

        // The lamp tab edits every lamp; then one selected lamp alone.
        List<AbstractWidget> tabs = widgets(w -> w instanceof IconTabButton);
        // The tab list is indexed by LightType ordinal, which relies on the tabs being added in
        // enum order.
        click(tabs.get(LightType.LAMP.ordinal()));
        click("#20FF40");
        assertEquals(0x20FF40, a.getColor());
        assertEquals(0x20FF40, b.getColor());
        int spotColor = spot.getColor();
        AbstractWidget list = widgets(w -> w instanceof LightListWidget).get(0);
        // The click inside the list's top area selects one lamp; the assertions below show it is
        // the lamp numbered 1.
        TestHost.run("click " + (list.getX() + 20) + " " + (list.getY() + 19), "tick 6");
        click("#FF2020");
        // Works out which lamp holds number 1, since the numbering order of a and b is not fixed.
        ColoredLightBlockEntity first = a.getNumber() == 1 ? a : b, second = first == a ? b : a;
        assertEquals(0xFF2020, first.getColor());
        assertEquals(0x20FF40, second.getColor());
        assertEquals(spotColor, spot.getColor(), "other types untouched");
        TestHost.run("esc", "tick 2");
    }

    /** Job 16: presets saved, applied and deleted in config/dj_nightclub/loadout; the old file imported. */
    @Test
    void job16LightingPresets() throws Exception {
        standAt(1600.5, 0, 3.5);
        place("light_controller", 1600, 0, 0);
        place("rgb_lamp", 1602, 0, 0);
        place("rgb_lamp", 1602, 0, 2);
        TestHost.run("tick 2", "use 1600 0 0", "tick 4");
        Path loadout = dir.resolve("config/dj_nightclub/loadout");
        // Opening the desk imported the old single-file presets as a file under loadout and
        // removed the old file.
        assertTrue(Files.isRegularFile(loadout.resolve("old_show.json")), "old presets imported");
        assertFalse(Files.exists(dir.resolve("DJCraft/light_presets.json")));
        ColoredLightBlockEntity a = be(1602, 0, 0), b = be(1602, 0, 2);

        // Clicking the first edit box focuses it so the typed name goes there.
        click(widgets(w -> w instanceof EditBox).get(0));
        TestHost.run("type Party");
        click(tr("dj_nightclub.gui.preset_save"));
        assertTrue(Files.isRegularFile(loadout.resolve("party.json")));
        // A save that cannot be written keeps the saved Party and says so.
        Path stuck = Files.createDirectories(loadout.resolve("party.json.tmp/stuck"));
        click(widgets(w -> w instanceof EditBox).get(0));
        TestHost.run("type Party");
        click(tr("dj_nightclub.gui.preset_save"));
        assertTrue(Files.isRegularFile(loadout.resolve("party.json")), "saved Party kept");
        // The empty argument leaves only the error message's fixed text, which must appear on
        // screen.
        assertTrue(TestHost.run("screen").contains(tr("dj_nightclub.library.err.io", "")), "failure shown");
        // Files.delete removes only empty directories, so the child goes first, then the parent.
        Files.delete(stuck);
        Files.delete(stuck.getParent());
        click(tr("dj_nightclub.gui.all_off"));
        assertFalse(a.isOn() || b.isOn());
        // Preset buttons start with the preset name followed by a space.
        Predicate<AbstractWidget> party = w -> w.getMessage().getString().startsWith("Party ");
        String out = click(widgets(party).get(0));
        // Applying the saved preset reports 2 lights and turns both lamps back on after all off.
        assertTrue(out.contains("[chat] " + tr("dj_nightclub.message.preset_applied", 2)), out);
        assertTrue(a.isOn() && b.isOn(), "preset brought the saved lights back");

        click(widgets(w -> w.getMessage().getString().startsWith("Old Show ")).get(0));
        ColoredLightBlockEntity first = a.getNumber() == 1 ? a : b;
        assertEquals(0x123456, first.getColor());
        assertEquals(70, first.getIntensity());

        // The delete button is found as the ✕ on the same row, matched by the Party button's y.
        int y = widgets(party).get(0).getY();
        click(widgets(w -> w.getMessage().getString().equals("\u2715") && w.getY() == y).get(0));
        assertFalse(Files.exists(loadout.resolve("party.json")));
        assertTrue(widgets(party).isEmpty());
        TestHost.run("esc", "tick 2");
    }

    /** Job 17: the remote links to a desk and renumbers (swapping) the lights of its area. */
    @Test
    void job17LightRemote() {
        standAt(1701.5, 0, 2.5);
        BlockPos desk = new BlockPos(1700, 0, 0);
        place("light_controller", 1700, 0, 0);
        place("rgb_lamp", 1702, 0, 0);
        place("rgb_lamp", 1704, 0, 0);
        // The lamp at x 1725 is 25 blocks from the desk, beyond the radius of 20 from the migrated
        // config.
        place("rgb_lamp", 1725, 0, 0);
        // Numbers are given directly here, with no screen, so na and nb are known before the
        // remote is used.
        LightGroupService.ensureNumbers(level, desk);
        ColoredLightBlockEntity a = be(1702, 0, 0), b = be(1704, 0, 0);
        int na = a.getNumber(), nb = b.getNumber();
        TestHost.run("tick 2", "hold dj_nightclub:light_remote");
        assertTrue(tooltip().contains(tr("dj_nightclub.remote.tooltip_unlinked")));
        // An unlinked remote is refused, and no renumber screen opens.
        String out = TestHost.run("use 1702 0 0", "tick 2");
        assertTrue(out.contains("[chat] " + tr("dj_nightclub.remote.not_linked")), out);
        assertFalse(mc().screen instanceof RenumberScreen);

        // A sneaking use on the desk links the remote; the tooltip then shows the linked position.
        out = TestHost.run("use 1700 0 0 sneak", "tick 2");
        assertTrue(out.contains("[chat] " + tr("dj_nightclub.remote.linked", 1700, 0, 0)), out);
        assertTrue(tooltip().contains(tr("dj_nightclub.remote.tooltip_linked", 1700, 0, 0)));
        out = TestHost.run("use 1725 0 0", "tick 2");
        assertTrue(out.contains("[chat] " + tr("dj_nightclub.remote.out_of_area")), out);

        TestHost.run("use 1702 0 0", "tick 2");
        assertInstanceOf(RenumberScreen.class, mc().screen);
        // GLFW key 259 is Backspace and 257 is Enter, so the field is cleared, b's number is typed
        // and confirmed. Taking a number already in use swaps it with that lamp.
        out = TestHost.run("key 259", "key 259", "key 259", "type " + nb, "key 257", "tick 2");
        assertTrue(out.contains("[chat] " + tr("dj_nightclub.remote.swapped", tr("dj_nightclub.light_type.lamp"), nb, na)),
                out);
        assertEquals(nb, a.getNumber());
        assertEquals(na, b.getNumber());
    }

    private static String tooltip() {
        // Joins the held item's tooltip lines into one string for contains checks.
        return launcher.player().getMainHandItem()
                .getTooltipLines(Item.TooltipContext.EMPTY, launcher.player(), TooltipFlag.NORMAL).stream()
                .map(Component::getString).collect(Collectors.joining("\n"));
    }

    /** Job 18: pyro desk screen: pulses of 1/2/5/10 s, continuous on, off, per type or all in its area. */
    @Test
    void job18PyroDesk() {
        standAt(1800.5, 0, 2.5);
        place("pyro_controller", 1800, 0, 0);
        place("smoke_machine", 1802, 0, 0);
        place("flame_machine", 1804, 0, 0);
        place("confetti_machine", 1806, 0, 0);
        // This flame machine is 30 blocks from the desk, outside its area, and must never fire.
        place("flame_machine", 1830, 0, 0);
        TestHost.run("tick 2", "use 1800 0 0", "tick 2");
        assertInstanceOf(PyroControllerScreen.class, mc().screen);
        PyroMachineBlockEntity smoke = be(1802, 0, 0), flame = be(1804, 0, 0), confetti = be(1806, 0, 0),
                far = be(1830, 0, 0);
        List<PyroMachineBlockEntity> near = List.of(smoke, flame, confetti);

        // Rows: all, smoke, flame, confetti.
        String out = click(row("2 s", 2));
        assertTrue(out.contains("[chat] " + tr("dj_nightclub.message.pyro_updated", 1, tr("dj_nightclub.pyro_type.flame"))),
                out);
        // 2 s is 40 game ticks.
        assertLeft(flame, 40);
        assertFalse(smoke.isActive(level.getGameTime()) || confetti.isActive(level.getGameTime()));
        // The all row with 1, 5 and 10 s gives 20, 100 and 200 ticks left on each nearby machine.
        for (int s : new int[] {1, 5, 10}) {
            click(row(s + " s", 0));
            for (PyroMachineBlockEntity m : near) assertLeft(m, s * 20);
        }
        assertFalse(far.isActive(level.getGameTime()), "outside the desk's area");

        click(row(tr("dj_nightclub.gui.pyro_on"), 0));
        assertTrue(near.stream().allMatch(PyroMachineBlockEntity::isContinuous) && !far.isContinuous());
        // Off on the smoke row stops only smoke; off on the all row then stops the rest.
        click(row(tr("dj_nightclub.gui.pyro_off"), 1));
        assertTrue(!smoke.isContinuous() && flame.isContinuous() && confetti.isContinuous());
        click(row(tr("dj_nightclub.gui.pyro_off"), 0));
        assertTrue(near.stream().noneMatch(m -> m.isActive(level.getGameTime())));
        TestHost.run("esc");
    }

    private static AbstractWidget row(String label, int row) {
        List<AbstractWidget> list = widgets(w -> w.getMessage().getString().equals(label));
        // Sorting by y turns the index into the row number counted from the top.
        list.sort(Comparator.comparingInt(AbstractWidget::getY));
        return list.get(row);
    }

    /** The machine fires for ticks more game ticks, give or take the ticks the click took. */
    private static void assertLeft(PyroMachineBlockEntity m, int ticks) {
        long left = m.getActiveUntil() - level.getGameTime();
        // click runs 6 ticks after the press, so up to 9 ticks may already be gone. For 40 ticks,
        // left must be 31 to 40.
        assertTrue(left <= ticks && left > ticks - 10, m.pyroType() + " left " + left + " of " + ticks);
    }

    /** Job 19: a redstone pulse fires the machines; the flame burns the pig; smoke and confetti particles. */
    @Test
    void job19PyroMachines() throws Exception {
        standAt(1904.5, 0, 4.5);
        place("flame_machine", 1900, 0, 0);
        place("smoke_machine", 1904, 0, 0);
        place("confetti_machine", 1908, 0, 0);
        // The pig stands two blocks up, above the flame machine at x 1900, in the flame's path.
        Pig pig = EntityType.PIG.create(level);
        pig.setPos(1900.5, 2, 0.5);
        level.addFreshEntity(pig);
        TestHost.run("tick 2");
        PyroMachineBlockEntity flame = be(1900, 0, 0);
        assertFalse(flame.isActive(level.getGameTime()));
        // Baseline counts, so particles already alive are not credited to the pulse.
        int smoke0 = particles(StageSmokeParticle.class), confetti0 = particles(ConfettiParticle.class);

        // Each redstone block is placed at x + 1 of a machine, next to it.
        TestHost.run("place minecraft:redstone_block 1901 0 0", "place minecraft:redstone_block 1905 0 0",
                "place minecraft:redstone_block 1909 0 0", "tick 12");
        assertTrue(flame.isActive(level.getGameTime()), "fired by the pulse");
        assertTrue(pig.isOnFire() && pig.getHealth() < pig.getMaxHealth(), "the pig burns in the jet");
        // The client's copy of the flame machine must have seen it active too.
        assertTrue(((PyroMachineBlockEntity) mc().level.getBlockEntity(new BlockPos(1900, 0, 0))).clientWasActive);
        assertTrue(particles(StageSmokeParticle.class) > smoke0 + 5, "smoke");
        assertTrue(particles(ConfettiParticle.class) > confetti0 + 20, "confetti");
        TestHost.run("tick 12");
        // After 24 ticks in all the flame is off again.
        assertFalse(flame.isActive(level.getGameTime()), "a 1 s pulse");
    }

    /** Live particles of a class in the client's ParticleEngine. */
    private static int particles(Class<? extends Particle> type) throws Exception {
        int n = 0;
        for (String name : new String[] {"particles", "toAdd"}) {
            // The engine's private particles and toAdd fields are read by reflection and counted
            // together.
            Field f = mc().particleEngine.getClass().getDeclaredField(name);
            f.setAccessible(true);
            for (Object p : (List<?>) f.get(mc().particleEngine)) if (type.isInstance(p)) n++;
        }
        return n;
    }

    /** Job 20: client lights react to the music of a nearby deck (colour/brightness and head movement). */
    @Test
    void job20MusicReactiveLights() {
        standAt(2000.5, 0, 2.5);
        BlockPos table = new BlockPos(2000, 0, 0);
        place("dj_table", 2000, 0, 0);
        place("rgb_lamp", 2003, 0, 0);
        place("disco_spotlight", 2005, 0, 0);
        // The lamp follows the music in colour; the spotlight, set below, follows it in head
        // movement.
        this.<ColoredLightBlockEntity>be(2003, 0, 0).applyConfig(new LightConfig(true, 0xFF0000, 80, ColorMode.MUSIC,
                1f, MovementMode.AUTO, MovePattern.SWEEP, 0f, 30f, 8f));
        this.<ColoredLightBlockEntity>be(2005, 0, 0).applyConfig(new LightConfig(true, 0x00FF00, 80, ColorMode.FIXED,
                1f, MovementMode.MUSIC, MovePattern.CIRCLE, 0f, 30f, 8f));
        TestHost.run("tick 2");
        // The client copies are read, since the brightness, beam and phase fields checked here are
        // client-side.
        ColoredLightBlockEntity lamp = (ColoredLightBlockEntity) mc().level.getBlockEntity(new BlockPos(2003, 0, 0));
        DiscoSpotlightBlockEntity spot = (DiscoSpotlightBlockEntity) mc().level.getBlockEntity(new BlockPos(2005, 0, 0));

        double silentRate = headRate(spot);
        // With no music the lamp runs at 60 % of its intensity 80: 0.8 * 0.6 = 0.48.
        assertEquals(0.8f * 0.6f, lamp.clientBrightness, 1e-4, "no music: the slow sweep at 60 %");
        assertTrue(spot.clientBeamLength > 0);

        // Loads the migrated beat.wav on deck 0 with its 10 000 ms length, then plays it.
        ModNetwork.sendToServer(new DeckActionPacket(table, 0, DeckAction.LOAD_LOCAL, "beat.wav", "", 10_000));
        TestHost.run("tick 2");
        ModNetwork.sendToServer(DeckActionPacket.simple(table, 0, DeckAction.PLAY));
        // Polls up to 100 ticks for the music near the lamp to stop being silent.
        for (int i = 0; i < 100 && MusicContext.near(lamp.getBlockPos()).isSilent(); i++) TestHost.run("tick 1");
        assertFalse(MusicContext.near(lamp.getBlockPos()).isSilent(), "the deck plays near the lights");
        double musicRate = headRate(spot);
        // Brightness must exceed 0.48 + 0.1 = 0.58 while the beat plays.
        assertTrue(lamp.clientBrightness > 0.8f * 0.6f + 0.1f, "brightness follows the music: " + lamp.clientBrightness);
        assertTrue(musicRate > 2 * silentRate, "heads move faster with music: " + musicRate + " vs " + silentRate);
        // The deck is ejected so the music stops playing near the lights.
        ModNetwork.sendToServer(DeckActionPacket.simple(table, 0, DeckAction.EJECT));
        TestHost.run("tick 2");
    }

    /** The head's phase advance per second between two of the launcher's frames, 150 ms apart. */
    private static double headRate(DiscoSpotlightBlockEntity spot) {
        TestHost.run("tick 1");
        double phase = spot.clientPhase;
        long nanos = spot.clientLastNanos;
        TestHost.run("tick 3");
        // Phase change divided by elapsed seconds: a 0.3 advance over 150 ms gives 2.0 per second.
        return (spot.clientPhase - phase) / ((spot.clientLastNanos - nanos) / 1e9);
    }

    /** Job 21: the creative tab lists every item of the mod. */
    @Test
    void job21CreativeTab() {
        CreativeModeTab tab = ModCreativeTabs.MAIN.get();
        // buildContents must run before getDisplayItems has anything to return.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, level.registryAccess()));
        Set<Item> listed = tab.getDisplayItems().stream().map(ItemStack::getItem).collect(Collectors.toSet());
        Set<Item> all = BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(CylaLix.MODID))
                .map(BuiltInRegistries.ITEM::get).collect(Collectors.toSet());
        // The mod registers 20 items, and the tab must list exactly that set.
        assertEquals(20, all.size());
        assertEquals(all, listed);
        // Equal sizes of the list and the set mean no item appears twice.
        assertEquals(tab.getDisplayItems().size(), listed.size(), "each item once");
    }

    /** Job 22: the Forge game tests pass (they assume the default config, so it is restored for them). */
    @Test
    void job22GameTests() {
        // Sets the values the game tests assume; finally puts back 20 and 15 even when an
        // assertion fails.
        CylaLixConfig.CONTROL_RADIUS.set(25);
        CylaLixConfig.VANILLA_LIGHT_MAX.set(0);
        try {
            // Zero failures from runGameTests, and the output must report 10 passed.
            assertEquals(0, launcher.runGameTests());
            assertTrue(TestHost.output().contains("10 passed, 0 failed"));
        } finally {
            CylaLixConfig.CONTROL_RADIUS.set(20);
            CylaLixConfig.VANILLA_LIGHT_MAX.set(15);
        }
    }
}
