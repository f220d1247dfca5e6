/*
 * Drives the mod end to end inside a booted NeoForge host. Before boot, an 8 s tone is written as
 * a WAV into the mod's music folder, and a system property names the file that takes the audio
 * line's output. The ordered tests then check loading, work the decks through the DJ table screen,
 * set the mixer, measure the sound on the audio line, scratch with a second player, and run the
 * game tests. All tests share one launcher, temp directory and audio file, and each test uses its
 * own table position. The helpers turn DJ-screen coordinates into host click and drag commands,
 * and tickUntil advances the game one tick at a time until a condition holds.
 */
package com.cylalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalix.block.DJTableBlock;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.client.audio.AudioEngine;
import com.cylalix.client.audio.TableChannel;
import com.cylalix.client.gui.DJTableScreen;
import com.cylalix.dj.DeckAction;
import com.cylalix.dj.DeckFx;
import com.cylalix.dj.DeckState;
import com.cylalix.dj.PlayState;
import com.cylalix.dj.SourceType;
import com.cylalix.network.DeckActionPacket;
import com.cylalix.network.ModNetwork;
import com.cylalix.network.ScratchPackets;
import com.cylalix.platform.Services;
import com.cylalix.registry.ModBlockEntities;

import host.Launcher;
import host.Loopback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The mod on the NeoForge stand-in: loading, DJ table decks, mixer, audio out, scratch, game tests. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NeoForgeDeckTest {
    /**
     * Length of the generated tone in ms; it is also sent as the duration in LOAD_LOCAL packets
     * and compared with the deck's reported duration.
     */
    private static final long TRACK_MS = 8000;
    /**
     * Static, so JUnit creates one directory for the whole class; the host's config folder and the
     * audio output file both live in it.
     */
    @TempDir
    static Path dir;
    /**
     * The single host every test talks to, created once in boot().
     */
    static Launcher launcher;
    /**
     * The file that receives what the host's audio line plays; rmsSince reads its raw bytes.
     */
    static Path audioOut;

    @BeforeAll
    static void boot() throws IOException {
        // The tone is written here, the folder that loadsOnNeoForge later waits for the music
        // library to scan.
        Path music = Files.createDirectories(dir.resolve("config/dj_nightclub/music"));
        // 8 s of a 440 Hz tone, 16-bit mono.
        int frames = (int) (44100 * TRACK_MS / 1000);
        // 44100 * 8000 / 1000 = 352800 frames, at 2 bytes each = 705600 bytes. Little-endian
        // matches the format below, whose bigEndian flag is false.
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // A peak of 16000 out of 32768 is about 0.49 full scale, so the tone's RMS is about 0.49 /
        // √2 ≈ 0.345, well above the 0.05 the audio tests require.
        for (int i = 0; i < frames; i++) pcm.putShort((short) (16000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        // 44.1 kHz, 16-bit, mono, signed, little-endian: the same layout the buffer above was
        // filled with.
        AudioFormat f = new AudioFormat(44100, 16, 1, true, false);
        // The stream length is given in frames, not bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), f, frames),
                AudioFileFormat.Type.WAVE, music.resolve("beat.wav").toFile());
        // Both the property and the file path are set before the host boots, so the output file is
        // already named when the game starts.
        audioOut = dir.resolve("line.wav");
        System.setProperty("stubs.audio.out", audioOut.toString());
        launcher = TestHost.boot("neoforge", dir);
    }

    /** Each test leaves with no screen open and the player back at its spot. */
    @AfterEach
    void closeScreen() {
        // "esc" is only sent when a screen is open.
        if (mc().screen != null) TestHost.run("esc");
        // Sends the player back to the origin. The audio test moves it 30 blocks away, and every
        // table is placed 3 blocks from the origin.
        TestHost.run("tp 0.5 0 0.5", "tick 1");
    }

    // ---- helpers ----

    private static Minecraft mc() {
        return launcher.minecraft();
    }

    private static ServerLevel level() {
        return launcher.server().overworld();
    }

    private static DJTableBlockEntity table(BlockPos pos) {
        return (DJTableBlockEntity) level().getBlockEntity(pos);
    }

    /** Places a table and opens its screen by using it. */
    private static DJTableScreen openTable(BlockPos pos) {
        TestHost.run("place dj_nightclub:dj_table " + pos.getX() + " " + pos.getY() + " " + pos.getZ(), "tick 2",
                "use " + pos.getX() + " " + pos.getY() + " " + pos.getZ(), "tick 2");
        return assertInstanceOf(DJTableScreen.class, mc().screen);
    }

    /** GUI units per screen unit of the open (scaled) DJ screen. */
    private static double scale() {
        // Window pixels per DJ-screen unit, divided by the GUI scale. For example, a 1536 px
        // window, a screen 768 wide and GUI scale 2 give 1536 / 768 / 2 = 1.
        return mc().getWindow().getWidth() / (double) mc().screen.width / mc().getWindow().getGuiScale();
    }

    /** A click at a point given in the DJ screen's own units. */
    private static String click(double x, double y) {
        // Host click commands take coordinates scaled by scale(), so each point given in DJ-screen
        // units is multiplied by it.
        return "click " + x * scale() + " " + y * scale();
    }

    private static String drag(double x1, double y1, double x2, double y2) {
        // Scale is read once and applied to both ends of the drag.
        double s = scale();
        return "drag " + x1 * s + " " + y1 * s + " " + x2 * s + " " + y2 * s;
    }

    /** The n-th widget (in build order) whose label is {@code text}. */
    private static AbstractWidget widget(String text, int n) {
        // Labels must match exactly, and the children list keeps build order, so n = 1 picks the
        // second widget with that label, e.g. deck B's knob.
        List<AbstractWidget> all = mc().screen.children().stream()
                .filter(w -> w.getMessage().getString().equals(text)).toList();
        // Fails with the label and index instead of an index error.
        assertTrue(all.size() > n, "no widget \"" + text + "\" #" + n);
        return all.get(n);
    }

    private static String clickWidget(AbstractWidget w) {
        // Clicks the widget's centre.
        return click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /** Deck transport buttons follow "|◀": play, stop, next, eject. */
    private static AbstractWidget transport(int deck, int offset) {
        // Offset 0 is the "|◀" button itself, 1 play, 2 stop, 3 next and 4 eject. This only holds
        // while the screen adds them in that order.
        List<AbstractWidget> c = mc().screen.children();
        return c.get(c.indexOf(widget("|◀", deck)) + offset);
    }

    private static void tickUntil(BooleanSupplier done, int max, String what) {
        // Stops as soon as the condition holds, or after max ticks. The final assert checks once
        // more, so a timeout fails with the given description.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) TestHost.run("tick 1");
        assertTrue(done.getAsBoolean(), what);
    }

    private static void loadTrack(BlockPos pos, int deck) {
        // Sent from the client side with only the file name and the duration in ms; the empty
        // string fills the field this test doesn't use.
        ModNetwork.sendToServer(new DeckActionPacket(pos, deck, DeckAction.LOAD_LOCAL, "beat.wav", "", TRACK_MS));
        TestHost.run("tick 2");
        // The first tick only lets the server process the packet. After that it waits up to 60
        // ticks for the client's channel to exist and to report that deck as loaded.
        tickUntil(() -> channel(pos) != null && channel(pos).status(deck).loaded(), 60, "track decoded");
    }

    private static TableChannel channel(BlockPos pos) {
        return AudioEngine.get().getChannel(pos);
    }

    private static long audioBytes() throws IOException {
        // If the file doesn't exist yet, offset 44 is returned, so a later read starts past that
        // many bytes.
        return Files.exists(audioOut) ? Files.size(audioOut) : 44;
    }

    /** RMS (0..1) of the 16-bit PCM the audio line received after byte offset {@code from}. */
    private static double rmsSince(long from) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(audioOut.toFile(), "r")) {
            // Takes every byte written since from; the int cast limits this to under 2 GiB.
            byte[] b = new byte[(int) (f.length() - from)];
            f.seek(from);
            f.readFully(b);
            // More than 44100 bytes means more than 22050 samples, so a line that wrote almost
            // nothing fails here instead of giving a misleading RMS.
            assertTrue(b.length > 44100, "audio line got only " + b.length + " bytes");
            ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            double sum = 0;
            int n = b.length / 2;
            for (int i = 0; i < n; i++) {
                // Dividing by 32768 maps each signed sample into -1..1.
                double s = buf.getShort() / 32768.0;
                sum += s * s;
            }
            // Square root of the mean square over every sample read. The generated tone alone
            // would give about 0.345.
            return Math.sqrt(sum / n);
        }
    }

    private static double listenRms(int ticks) throws IOException {
        // Takes the offset before ticking, so only audio produced during these ticks is measured.
        long from = audioBytes();
        TestHost.run("tick " + ticks);
        return rmsSince(from);
    }

    // ---- jobs ----

    /** Job 2: CylaLixNeoForge + NeoForgeEvents + NeoForgeClientEvents wire the mod into NeoForge. */
    @Test
    @Order(1)
    void loadsOnNeoForge() {
        // The platform service must report the NeoForge loader.
        assertEquals("NeoForge", Services.platform().loaderName());
        assertNotNull(BuiltInRegistries.BLOCK.get(CylaLix.id("dj_table")));
        assertNotNull(BuiltInRegistries.ITEM.get(CylaLix.id("dj_table")));
        // The block entity type must be registered.
        assertNotNull(ModBlockEntities.DJ_TABLE.get());
        // Both config files must exist on disk after loading.
        assertTrue(Files.isRegularFile(dir.resolve("config/dj_nightclub/common.toml")));
        assertTrue(Files.isRegularFile(dir.resolve("config/dj_nightclub/client.toml")));
        // Every packet of the mod is registered as a payload for its direction.
        for (ModNetwork.PacketType<?> t : ModNetwork.types()) {
            // Each packet type has to appear in the host's payload table.
            Loopback.Route<?> route = Loopback.PAYLOADS.get(t.type());
            assertNotNull(route, "payload " + t.type().id());
            // A TO_SERVER packet must have a to-server route, and any other packet must not.
            assertEquals(t.direction() == ModNetwork.Direction.TO_SERVER, route.toServer(), t.type().id().toString());
        }
        // Server commands (RegisterCommandsEvent) and client commands (RegisterClientCommandsEvent).
        assertNotNull(launcher.server().getCommands().getDispatcher().getRoot().getChild("dj-nightclub"));
        // The client command's reply has to reach chat.
        assertTrue(TestHost.run("/dj-nightclub-client permitir example.org")
                .contains("[chat] Audio host allowed: example.org"));
        // Client setup scanned the music folder.
        tickUntil(() -> !com.cylalix.client.library.MusicLibrary.get().tracks().isEmpty(), 40, "library scanned");
    }

    /** Job 7: the deck transport through DJTableScreen, the end of a track, and save/load. */
    @Test
    @Order(2)
    void decksThroughTheScreen() {
        BlockPos pos = new BlockPos(0, 0, 3);
        DJTableScreen screen = openTable(pos);
        // The widget offsets and the click points below assume a 768-wide layout.
        assertEquals(768, screen.width, "layout assumed below");
        // Library tab lists the WAV with its duration; a double click loads it on deck A.
        TestHost.run(clickWidget(widget("Library", 0)), "tick 1");
        String shown = TestHost.run("screen");
        assertTrue(shown.contains("text beat") && shown.contains("text 0:08"), shown);
        AbstractWidget list = mc().screen.children().stream()
                .filter(w -> w.getClass().getSimpleName().equals("TrackListWidget")).findFirst().orElseThrow();
        // Points into the list's first row. Sending the same click twice makes the double click
        // that loads the track.
        String row = click(list.getX() + 40, list.getY() + 22.5);
        TestHost.run(row, row, "tick 4");
        DeckState deck = table(pos).deck(0);
        // The load is checked on the server-side deck state, so it can take a few ticks.
        tickUntil(() -> deck.source() == SourceType.LOCAL_FILE, 20, "track loaded");
        assertEquals("beat.wav", deck.trackId());
        // The decoded duration may differ from 8000 ms by up to 50.
        assertEquals(TRACK_MS, deck.durationMs(), 50);

        TestHost.run(clickWidget(widget("Mix", 0)), "tick 1");
        // Play and pause share one button, so the second click on it pauses.
        TestHost.run(clickWidget(transport(0, 1)), "tick 3");
        assertEquals(PlayState.PLAYING, deck.state());
        assertTrue(level().getBlockState(pos).getValue(DJTableBlock.PLAYING));
        // The client's copy of the block state must follow the server's.
        assertTrue(mc().level.getBlockState(pos).getValue(DJTableBlock.PLAYING), "client copy follows");
        TestHost.run(clickWidget(transport(0, 1)), "tick 3");
        assertEquals(PlayState.PAUSED, deck.state());
        // Pausing keeps the position.
        assertTrue(deck.positionMs(level().getGameTime()) > 0);
        assertFalse(level().getBlockState(pos).getValue(DJTableBlock.PLAYING));
        TestHost.run(clickWidget(transport(0, 2)), "tick 3");
        assertEquals(PlayState.STOPPED, deck.state());
        // Stopping returns the position to zero.
        assertEquals(0, deck.positionMs(level().getGameTime()));

        // Tempo slider pulled to its right end: +25 %.
        AbstractWidget tempo = widget("Tempo", 0);
        // One unit inside the right end gives the top of the range, 1.25.
        TestHost.run(click(tempo.getX() + tempo.getWidth() - 1, tempo.getY() + 5), "tick 3");
        assertEquals(1.25f, deck.tempo(), 1e-4);
        // A click at 3/4 of deck A's timeline (under its transport row, as wide as the row) seeks there.
        AbstractWidget first = transport(0, 0);
        AbstractWidget eject = transport(0, 4);
        double x0 = first.getX();
        // Runs from the "|◀" button's left edge to the eject button's right edge, plus one.
        double width = eject.getX() + eject.getWidth() - x0 + 1;
        // 35 units below the row, at 3/4 of the width: 0.75 * 8000 = 6000 ms, within 30.
        TestHost.run(click(x0 + width * 0.75, first.getY() + 35), "tick 3");
        assertEquals(6000, deck.positionMs(level().getGameTime()), 30);

        // Save and load keep the deck.
        BlockState state = level().getBlockState(pos);
        // Saves the block entity with full metadata, then builds a separate entity from that tag,
        // so the asserts compare a real round trip.
        CompoundTag tag = table(pos).saveWithFullMetadata(level().registryAccess());
        BlockEntity copy = BlockEntity.loadStatic(pos, state, tag, level().registryAccess());
        DeckState loaded = assertInstanceOf(DJTableBlockEntity.class, copy).deck(0);
        assertEquals("beat.wav", loaded.trackId());
        // Both positions are read at the same game time, so a running clock can't make them
        // differ.
        assertEquals(deck.positionMs(level().getGameTime()), loaded.positionMs(level().getGameTime()));
        assertEquals(1.25f, loaded.tempo(), 1e-4);
        assertEquals(deck.durationMs(), loaded.durationMs());

        // Played from 6 s at 1.25x the track ends within 1.6 s; the deck stops and PLAYING follows.
        TestHost.run(clickWidget(transport(0, 1)), "tick 3");
        assertTrue(level().getBlockState(pos).getValue(DJTableBlock.PLAYING));
        tickUntil(() -> deck.state() == PlayState.STOPPED, 60, "deck stops at the end");
        assertFalse(level().getBlockState(pos).getValue(DJTableBlock.PLAYING));

        // Offset 4 is eject, which clears the source.
        TestHost.run(clickWidget(transport(0, 4)), "tick 3");
        assertEquals(SourceType.NONE, deck.source());
    }

    /** Job 8: faders, crossfader and master (MixerPacket); EQ, filter and FX (ChannelPacket). */
    @Test
    @Order(3)
    void mixerAndChannel() {
        BlockPos pos = new BlockPos(3, 0, 0);
        openTable(pos);
        AbstractWidget faderA = widget("Fader A", 0);
        double fx = faderA.getX() + 6;
        // Drags from 80 units below the fader's top to 20 past its bottom, taking deck A to zero.
        TestHost.run(drag(fx, faderA.getY() + 80, fx, faderA.getY() + faderA.getHeight() + 20));
        AbstractWidget cross = widget("A", 0);
        // The first widget labelled "A" is the crossfader; one unit from its right end sets it to
        // 1.
        TestHost.run(click(cross.getX() + cross.getWidth() - 1, cross.getY() + 6));
        AbstractWidget master = widget("Master", 0);
        TestHost.run(click(master.getX() + master.getWidth() - 1, master.getY() + 6));
        // Knobs turn 1/64 per unit dragged upwards.
        AbstractWidget high = widget("HIGH", 1);
        AbstractWidget low = widget("LOW", 1);
        AbstractWidget filter = widget("FILTER", 1);
        TestHost.run(drag(high.getX() + 10, high.getY() + 10, high.getX() + 10, high.getY() - 40),
                drag(low.getX() + 10, low.getY() + 10, low.getX() + 10, low.getY() + 60),
                drag(filter.getX() + 10, filter.getY() + 10, filter.getX() + 10, filter.getY() + 26),
                clickWidget(widget("FX: None", 1)), "tick 3");

        DJTableBlockEntity t = table(pos);
        assertEquals(0f, t.deck(0).volume(), 1e-4);
        // Deck B's fader was never touched and still holds 0.8.
        assertEquals(0.8f, t.deck(1).volume(), 1e-4);
        assertEquals(1f, t.getCrossfader(), 1e-4);
        assertEquals(1f, t.getMaster(), 1e-4);
        var ch = t.deck(1).channel();
        assertEquals(1f, ch.high(), 1e-4);
        assertEquals(0f, ch.low(), 1e-4);
        assertEquals(0.25f, ch.filter(), 1e-4);
        assertEquals(DeckFx.ECHO, ch.fx());
        assertEquals(0.5f, t.deck(0).channel().high(), 1e-4, "deck A untouched");
    }

    /** Job 9: the mix reaches the audio line, fades with distance; headphone preview of a stopped deck. */
    @Test
    @Order(4)
    void audioOutDistanceAndCue() throws IOException {
        BlockPos pos = new BlockPos(0, 0, -3);
        TestHost.run("place dj_nightclub:dj_table 0 0 -3", "tick 2");
        loadTrack(pos, 0);
        ModNetwork.sendToServer(DeckActionPacket.simple(pos, 0, DeckAction.PLAY));
        // Lets playback start before measuring.
        TestHost.run("tick 10");
        double near = listenRms(10);
        assertTrue(near > 0.05, "near rms " + near);
        // After moving 30 blocks away, six ticks pass before measuring so the distance takes
        // effect.
        TestHost.run("tp 30.5 0 0.5", "tick 6");
        double far = listenRms(10);
        // Returns before the assert, so a failure doesn't leave the player far away.
        TestHost.run("tp 0.5 0 0.5");
        // The far mix must still be audible but below half the near RMS.
        assertTrue(far > 0.005 && far < near * 0.5, "near " + near + ", far " + far);
        ModNetwork.sendToServer(DeckActionPacket.simple(pos, 0, DeckAction.STOP));
        TestHost.run("tick 4");
        assertEquals(PlayState.STOPPED, table(pos).deck(0).state());

        // Headphones on the stopped deck: the preview plays locally while the deck stays stopped.
        TestHost.run("use 0 0 -3", "tick 2");
        assertInstanceOf(DJTableScreen.class, mc().screen);
        // The first click on Cue turns on the headphone preview.
        TestHost.run(clickWidget(widget("Cue", 0)), "tick 8");
        double cue = listenRms(12);
        assertTrue(cue > 0.05, "cue rms " + cue);
        assertEquals(PlayState.STOPPED, table(pos).deck(0).state());
        // Headphones off: the deck is parked where the preview got to.
        TestHost.run(clickWidget(widget("Cue", 0)), "tick 3");
        // About 20 ticks of preview, roughly a second, passed before this second Cue click, so the
        // parked position must be past 500 ms.
        assertTrue(table(pos).deck(0).positionMs(level().getGameTime()) > 500);
        // Ejects the deck so no loaded track is left on this table.
        ModNetwork.sendToServer(DeckActionPacket.simple(pos, 0, DeckAction.EJECT));
        TestHost.run("tick 3");
    }

    /** Job 10: dragging the vinyl scratches locally, seeks and is relayed to Bob; Bob's scratch is relayed here. */
    @Test
    @Order(5)
    void scratchLocalAndRelayed() {
        BlockPos pos = new BlockPos(-3, 0, 0);
        TestHost.run("place dj_nightclub:dj_table -3 0 0", "tick 2");
        loadTrack(pos, 0);
        // Starts the deck at 1000 ms, so the quarter turn below should end at 1450.
        ModNetwork.sendToServer(new DeckActionPacket(pos, 0, DeckAction.SEEK, "", "", 1000));
        // Bob joins about 1.2 blocks from the table, then this player opens the table's screen.
        TestHost.run("join Bob -2.5 0 1.5", "tick 2", "use -3 0 0", "tick 2");
        // Only host output written from here on is searched for the relay line.
        int from = TestHost.output().length();
        DJTableScreen screen = assertInstanceOf(DJTableScreen.class, mc().screen);
        assertEquals(768, screen.width, "layout assumed below");
        // Deck A's vinyl: centre (124,199), 220 across. A quarter turn clockwise = +450 ms.
        double s = scale();
        // Presses 60 units above the centre, at (124, 139), the top of a 60-unit circle.
        screen.mouseClicked(124 * s, 139 * s, 0);
        for (int i = 1; i <= 4; i++) {
            // The angle runs from -90° to 0° in 22.5° steps. Screen y points down, so this is
            // clockwise and ends at (184, 199), a quarter turn.
            double a = Math.toRadians(-90 + 22.5 * i);
            screen.mouseDragged((124 + 60 * Math.cos(a)) * s, (199 + 60 * Math.sin(a)) * s, 0, 0, 0);
        }
        assertTrue(channel(pos).isScratching(0), "local scratch");
        // 1000 + 450 = 1450 ms, within 40, on the client channel.
        tickUntil(() -> Math.abs(channel(pos).status(0).positionMs() - 1450) < 40, 20, "scratched audio follows");
        assertTrue(TestHost.output().substring(from).contains("[to Bob] Relay[pos=" + pos + ", deck=0, active=true"),
                "relayed to the player near the table");
        // Releases at the drag's last point.
        screen.mouseReleased(184 * s, 199 * s, 0);
        TestHost.run("tick 3");
        assertFalse(channel(pos).isScratching(0));
        // After release the server deck sits at 1450 ms, within 5.
        assertEquals(1450, table(pos).deck(0).positionMs(level().getGameTime()), 5);

        // Bob, next to the table, scratches: the server relays it to this client's audio.
        ServerPlayer bob = level().players().stream().filter(p -> p.getName().getString().equals("Bob")).findFirst()
                .orElseThrow();
        // Handles a scratch packet as if Bob sent it: active at 3000 ms.
        new ScratchPackets.Scratch(pos, 0, true, 3000).handle(() -> bob);
        TestHost.run("tick 1");
        assertTrue(channel(pos).isScratching(0), "relayed scratch");
        // A missing track, then the track again, loaded while Bob still scratches: it waits at its start.
        ModNetwork.sendToServer(new DeckActionPacket(pos, 0, DeckAction.LOAD_LOCAL, "gone.wav", "", TRACK_MS));
        TestHost.run("tick 3");
        loadTrack(pos, 0);
        TestHost.run("tick 4");
        // The freshly loaded track must stay near 0, not jump to the scratch's 3000 ms.
        assertEquals(0, channel(pos).status(0).positionMs(), 50, "new track left out of the old scratch");
        // The same packet from Bob with active set to false.
        new ScratchPackets.Scratch(pos, 0, false, 3000).handle(() -> bob);
        TestHost.run("tick 1");
        assertFalse(channel(pos).isScratching(0), "relayed scratch end");
        // Ejects the deck so no loaded track is left on this table.
        ModNetwork.sendToServer(DeckActionPacket.simple(pos, 0, DeckAction.EJECT));
        TestHost.run("tick 3");
    }

    /** Job 22: NeoForgeGameTests (CylaLixGameTests) pass. */
    @Test
    @Order(6)
    void gameTestsPass() {
        // The game test run must return 0; the host's output becomes the failure message.
        assertEquals(0, launcher.runGameTests(), TestHost.output());
    }
}
