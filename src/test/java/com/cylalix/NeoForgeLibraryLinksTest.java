/*
 * Drives the DJ table end to end on NeoForge: the library file manager, link loading, host
 * permission, opening YouTube links in the browser, and track sharing. boot writes the config
 * files, starts a local HTTP server that answers from the served map and counts each request path
 * in hits, then boots the game once for every test in the class. Tests act only through console
 * lines sent by TestHost (tick, click, type, key, esc) and then check the files on disk, the
 * server and client table entities and the audio channel. Waits are counted in game ticks through
 * await. Config values a test changes are reset before it returns, because all tests share one
 * booted game.
 */
package com.cylalix;

import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.client.audio.AudioEngine;
import com.cylalix.client.audio.TableChannel;
import com.cylalix.client.audio.WaveformCache;
import com.cylalix.client.external.TrustedHosts;
import com.cylalix.client.external.UrlAudio;
import com.cylalix.client.gui.DJTableScreen;
import com.cylalix.client.gui.widget.TrackListWidget;
import com.cylalix.client.library.MusicLibrary;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.dj.DeckAction;
import com.cylalix.dj.DeckState;
import com.cylalix.dj.SourceType;
import com.cylalix.network.DeckActionPacket;
import com.cylalix.network.ModNetwork;
import com.cylalix.network.SharePackets;
import com.cylalix.share.SharedTracks;
import com.sun.net.httpserver.HttpServer;
import host.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 11-14 on NeoForge: library file manager, direct audio links, YouTube in the browser, track sharing. */
class NeoForgeLibraryLinksTest {
    /**
     * Same block the boot command places and openTab uses ("2 0 2"), so the server, client and
     * audio lookups all reach that one table.
     */
    private static final BlockPos TABLE = new BlockPos(2, 0, 2);
    /**
     * Static, so one folder serves as the game directory for the whole class.
     */
    @TempDir static Path dir;
    private static Launcher launcher;
    private static Path music;
    private static HttpServer http;
    /**
     * Requests per URL path, counted even when the answer is 404, so a null entry proves a path
     * was never fetched and a count of 1 proves a single download.
     */
    private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * URL path to response body; a path missing from the map gets a 404 with no body.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();

    @BeforeAll
    static void boot() throws Exception {
        // The config files must exist before TestHost.boot, which is when the mod reads them.
        Path cfg = dir.resolve("config/dj_nightclub");
        music = cfg.resolve("music");
        Files.createDirectories(music);
        Files.write(music.resolve("kick.wav"), wav(1, 3));
        Files.write(music.resolve("share.wav"), wav(1, 5));
        // 70 s of 8000 two-byte frames is 1,120,000 bytes of PCM before the WAV header.
        Files.write(music.resolve("big.wav"), wav(70, 0)); // 1.1 MB: above shareMaxMb = 1
        // A 50 MB store limit is what makes the 60 MB file in the sharing test get trimmed.
        Files.writeString(cfg.resolve("common.toml"), "[gameplay]\nshareMaxMb = 1\nshareStoreMb = 50\n");
        Files.writeString(cfg.resolve("client.toml"), "[links]\nallowPrivateAddresses = true\n");
        // Port 0 lets the system pick a free port, which url() reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = served.get(path);
            // A length of 0 in sendResponseHeaders makes HttpServer send a chunked body with no
            // Content-Length.
            if (path.endsWith(".mp3")) { // endless-looking MP3 radio: no length, icy headers
                ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
                ex.getResponseHeaders().add("icy-name", "Test Radio");
                ex.sendResponseHeaders(200, 0);
            } else {
                ex.getResponseHeaders().add("Content-Type", path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav");
                // -1 tells HttpServer that the response has no body.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            }
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) out.write(body);
            } catch (IOException ignored) {
                // the client may stop reading a stream
            }
        });
        http.start();
        launcher = TestHost.boot("neoforge", dir);
        // The ticks let the placed table exist on both the server and the client before the first
        // test runs.
        TestHost.run("place dj_nightclub:dj_table 2 0 2", "tick 2");
    }

    @AfterAll
    static void stop() {
        http.stop(0);
    }

    // ---- job 11 ----

    @Test
    void libraryFileManagerCreatesRenamesMovesDeletesAndRescans() throws Exception {
        TrackListWidget list = openTab("Library");
        await(() -> list.rowCenterForTest("kick.wav") != null, 40);

        // Create, rename, move and delete are each checked both on disk and in the on-screen
        // status text.
        click("New folder");
        type("Techno", false);
        click("OK");
        await(() -> Files.isDirectory(music.resolve("Techno")) && frame().contains("Folder Techno created"), 60);

        clickRow(list, "kick.wav");
        click("Rename");
        // The rename keeps the extension, so typing "2" after "kick" gives kick2.wav.
        type("2", false); // the box holds "kick"
        click("OK");
        await(() -> Files.exists(music.resolve("kick2.wav")) && frame().contains("Renamed to kick2.wav"), 60);
        assertFalse(Files.exists(music.resolve("kick.wav")));

        clickRow(list, "kick2.wav");
        click("Move");
        // Move switches the list to choosing a target, so the code waits for the folder row to
        // appear.
        await(() -> list.rowCenterForTest("Techno") != null, 20);
        clickRow(list, "Techno");
        clickRow(list, "Techno"); // double click opens the folder
        assertEquals("Techno", list.folder());
        click("Move here");
        await(() -> Files.exists(music.resolve("Techno/kick2.wav")) && list.rowCenterForTest("Techno/kick2.wav") != null, 60);
        assertFalse(Files.exists(music.resolve("kick2.wav")));

        clickRow(list, "Techno/kick2.wav");
        click("Delete");
        await(() -> !Files.exists(music.resolve("Techno/kick2.wav")) && frame().contains("Deleted kick2"), 60);

        // Written directly to disk, so only the Refresh rescan can make the library list it;
        // wav(2, 7) lasts 2 s, hence the expected 2000 ms within 50.
        Files.write(music.resolve("Techno/fresh.wav"), wav(2, 7));
        click("Refresh");
        await(() -> frame().contains("tracks found") && list.rowCenterForTest("Techno/fresh.wav") != null, 60);
        assertEquals(2000, MusicLibrary.get().find("Techno/fresh.wav").orElseThrow().durationMs(), 50);
        // Closing the screen makes the next test's openTab reopen it from a known state.
        TestHost.run("esc");
    }

    // ---- job 12 ----

    @Test
    void directLinkNeedsTrustedHostThenDownloadsCachesAndLoads() throws Exception {
        CylaLixConfig.URL_TRUSTED_HOSTS.set(List.of()); // Link loads in other tests trust 127.0.0.1
        String song = url("/song.wav"), song2 = url("/song2.wav");
        served.put("/song.wav", wav(1, 9));
        served.put("/song2.wav", wav(2, 11));

        // Another DJ puts a link on deck B: this player's host list does not hold 127.0.0.1 yet.
        ModNetwork.sendToServer(new DeckActionPacket(TABLE, 1, DeckAction.LOAD_URL, song, "Song", 1000));
        // A few ticks carry the packet to the server and back so that deck B tries the load.
        String out = TestHost.run("tick 3");
        assertTrue(out.contains("[chat] Audio host not allowed yet: 127.0.0.1 [Allow] [click: /dj-nightclub-client permitir 127.0.0.1]"), out);
        assertEquals("untrusted:127.0.0.1", channel().status(1).error());
        // A missing hits entry means no request for the song reached the server.
        assertNull(hits.get("/song.wav"), "nothing is fetched from an untrusted host");

        openTab("Link");
        click("Allow 127.0.0.1"); // the deck screen's button
        // Allowing the host retries the pending load, so deck B loads with no further input.
        await(() -> channel().status(1).loaded() && channel().status(1).error().isEmpty(), 100);
        assertTrue(TrustedHosts.isTrusted("127.0.0.1"));
        // The allowed host is also saved to client.toml, not only kept in memory.
        assertTrue(Files.readString(dir.resolve("config/dj_nightclub/client.toml")).contains("127.0.0.1"));
        assertNotNull(hits.get("/song.wav"));
        assertArrayEquals(served.get("/song.wav"), Files.readAllBytes(UrlAudio.cachedFile(song).orElseThrow()));

        // Pasting a link into the Link tab loads it on deck A for everybody.
        type(song2, true);
        click("Load to A");
        await(() -> frame().contains("song2 loaded on deck A"), 100);
        DeckState a = serverTable().deck(0);
        assertEquals(SourceType.URL, a.source());
        assertEquals(song2, a.trackId());
        // The server-side duration comes from the 2 s file, within 50 ms.
        assertEquals(2000, a.durationMs(), 50);
        await(() -> channel().status(0).loaded() && ("url:" + song2).equals(channel().status(0).track()), 100);
        // One request in total: the client plays the file it already downloaded instead of
        // fetching it again.
        assertEquals(1, hits.get("/song2.wav").get(), "played from the cache");

        click("Mix"); // the deck's waveform overview is computed from the cached file
        await(() -> WaveformCache.get("url:" + song2, null).isPresent(), 100);
        assertEquals(2000, WaveformCache.get("url:" + song2, null).get().lengthMs(), 50);
        TestHost.run("esc");
    }

    @Test
    void linkRulesPlaylistsRadioPrivateAddressesYouTubeAndTrustCommand() throws Exception {
        served.put("/song3.wav", wav(1, 13));
        // The playlist names song3 as its only entry; the deck keeps the playlist URL as its track
        // id.
        served.put("/list.m3u", ("#EXTM3U\n#EXTINF:-1,Three\n" + url("/song3.wav") + "\n").getBytes(StandardCharsets.UTF_8));
        // 120 frames of 417 bytes is 50,040 bytes; the .mp3 branch answers with icy headers and no
        // length, so the link is treated as a live stream.
        served.put("/radio.mp3", mp3Frames(120));
        served.put("/private.wav", wav(1, 15));
        openTab("Link");

        loadLink(url("/list.m3u"), "song3 loaded on deck A");
        assertEquals(url("/list.m3u"), serverTable().deck(0).trackId());

        loadLink(url("/radio.mp3"), "Live stream Test Radio loaded on deck A");
        assertTrue(serverTable().deck(0).isLive());

        // The link is refused with a message pointing to the Open on YouTube button.
        loadLink("https://www.youtube.com/watch?v=dQw4w9WgXcQ", "YouTube links can't be played here: use Open on YouTube");

        CylaLixConfig.URL_ALLOW_PRIVATE.set(false);
        try {
            // With private addresses off, the link fails before any request, which the null hit
            // count confirms.
            loadLink(url("/private.wav"), "Link failed: 127.0.0.1 is a private address");
            assertNull(hits.get("/private.wav"));
        } finally {
            // Restored in finally so the later tests can still load links from 127.0.0.1.
            CylaLixConfig.URL_ALLOW_PRIVATE.set(true);
        }
        TestHost.run("esc");

        // The console command adds a host without the screen; the checks show a case-insensitive
        // match that does not extend to the parent domain.
        String out = TestHost.run("/dj-nightclub-client permitir radio.example.org");
        assertTrue(out.contains("[chat] Audio host allowed: radio.example.org"), out);
        assertTrue(TrustedHosts.isTrusted("RADIO.example.org"));
        assertFalse(TrustedHosts.isTrusted("example.org"));
    }

    // ---- job 13 ----

    @Test
    void youTubeLinkOpensInTheBrowserAfterConfirmation() {
        openTab("Link");
        type("https://youtu.be/dQw4w9WgXcQ?t=42", true);
        // A YouTube link opens a confirmation screen first; nothing is opened until it is
        // accepted.
        click("Open on YouTube");
        assertInstanceOf(ConfirmLinkScreen.class, screen());
        String out = click(widgets().get(0)); // "Open in Browser"
        // The short link is rewritten to a watch URL carrying the same video id, and the t
        // parameter is dropped.
        assertTrue(out.contains("[browser] https://www.youtube.com/watch?v=dQw4w9WgXcQ"), out);
        assertInstanceOf(DJTableScreen.class, screen());

        type("https://example.org/not-youtube", true);
        click("Open on YouTube");
        // A link that is not a YouTube video shows a status message and leaves the deck screen
        // open.
        assertInstanceOf(DJTableScreen.class, screen());
        assertTrue(frame().contains("Not a YouTube video link"));
        TestHost.run("esc");
    }

    // ---- job 14 ----

    @Test
    void localTrackIsUploadedToTheServerStoreTrimmedAndDownloadedBack() throws Exception {
        Path store = SharedTracks.directory();
        Files.createDirectories(store);
        // Named like a store entry (64 hex characters plus an extension). setLength makes a 60 MB
        // file without writing its data.
        Path old = store.resolve("0".repeat(64) + ".ogg"); // 60 MB (sparse) old song: store limit is 50 MB
        try (RandomAccessFile f = new RandomAccessFile(old.toFile(), "rw")) {
            // 60L << 20 is 60 × 1,048,576 = 62,914,560 bytes.
            f.setLength(60L << 20);
        }
        // Sets the modification time to 1,000,000 ms after the epoch, far earlier than the upload
        // that follows.
        Files.setLastModifiedTime(old, FileTime.fromMillis(1_000_000));
        // Hashing the local file first predicts the stored name, hash + ".wav".
        String hash = SharedTracks.hashFile(music.resolve("share.wav"));

        TrackListWidget list = openTab("Library");
        await(() -> list.rowCenterForTest("share.wav") != null, 40);
        clickRow(list, "share.wav");
        click("To deck A");
        click("Load to A");
        Path stored = store.resolve(hash + ".wav");
        // Waits for both the stored copy on disk and the shared flag reaching the client's copy of
        // the table.
        await(() -> Files.exists(stored) && clientTable().deck(0).isShared(), 100);
        assertArrayEquals(Files.readAllBytes(music.resolve("share.wav")), Files.readAllBytes(stored));
        assertEquals(hash, serverTable().deck(0).hash());
        assertTrue(serverTable().deck(0).isShared());
        // The 60 MB file alone is over the 50 MB store limit, so the upload must have removed it.
        assertFalse(Files.exists(old), "the store is trimmed to shareStoreMb");
        TestHost.run("esc");

        // A player who lacks the song asks the server for it (what ShareClient.request sends);
        // here the client's copy and the server's store are one folder, so the received copy replaces it.
        Object before = Files.readAttributes(stored, BasicFileAttributes.class).fileKey();
        assertNotNull(before);
        ModNetwork.sendToServer(new SharePackets.RequestDownload(hash));
        await(() -> !before.equals(fileKey(stored)), 40);
        assertEquals(hash, SharedTracks.hashFile(stored));
        try (var files = Files.list(store)) {
            // No partial download file is left in the store.
            assertTrue(files.noneMatch(p -> p.toString().endsWith(".part")));
        }
    }

    @Test
    void sharingRefusesTooBigAndBadFormatWithAMessage() throws Exception {
        TrackListWidget list = openTab("Library");
        await(() -> list.rowCenterForTest("big.wav") != null, 40);
        clickRow(list, "big.wav");
        click("To deck B");
        // Output offset before the click, so only the messages that follow it are searched.
        int from = TestHost.output().length();
        click("Load to B");
        String big = SharedTracks.hashFile(music.resolve("big.wav"));
        // big.wav is 1,120,000 bytes of PCM plus its header, over the 1 MB shareMaxMb.
        String out = awaitOutput(from, "[chat] Track not shared: it is larger than 1 MB", 60);
        assertTrue(SharedTracks.find(big).isEmpty(), out);
        assertFalse(serverTable().deck(1).isShared());
        TestHost.run("esc");

        // A client that uploads something that is no audio (the server asked for the song's hash).
        byte[] junk = "not audio at all".getBytes(StandardCharsets.UTF_8);
        // The junk bytes are hashed so that the uploaded chunk matches the hash announced in the
        // deck action.
        String fake = SharedTracks.hex(SharedTracks.sha256().digest(junk));
        ModNetwork.sendToServer(new DeckActionPacket(TABLE, 1, DeckAction.LOAD_LOCAL, "gone.ogg", fake, 1000));
        TestHost.run("tick 2");
        from = TestHost.output().length();
        // One chunk at offset 0 that holds the whole declared length, so the server has the
        // complete file and checks its format.
        ModNetwork.sendToServer(new SharePackets.UploadChunk(fake, junk.length, 0, junk));
        awaitOutput(from, "[chat] Track not shared: only OGG, MP3 and WAV files can be shared", 20);
        assertTrue(SharedTracks.find(fake).isEmpty());
    }

    // ---- helpers ----

    private static String url(String path) {
        // Builds a link to the local server on the port it was given at start.
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** A mono 8 kHz 16-bit WAV of {@code seconds}; {@code tone} 0 is silence. */
    private static byte[] wav(int seconds, int tone) throws IOException {
        // 8000 frames per second, 2 bytes each: 1 s is 16,000 bytes, all zero, which is silence.
        byte[] pcm = new byte[8000 * 2 * seconds];
        for (int i = 0; tone != 0 && i < pcm.length / 2; i++) {
            // Sine sample with an amplitude of 8000; a higher tone advances the phase faster. Each
            // sample is stored little-endian, low byte first.
            short s = (short) (8000 * Math.sin(i * tone / 40.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        // 8000 Hz, 16 bits, 1 channel, signed, little-endian, which matches the byte order written
        // above.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length is given in frames, so the byte count is halved.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Silent MPEG-1 Layer III frames (128 kbps, 44.1 kHz, mono): 417 bytes each. */
    private static byte[] mp3Frames(int n) {
        byte[] data = new byte[417 * n];
        for (int i = 0; i < n; i++) {
            // Only the 4-byte header of each frame is set; the rest of the frame stays zero.
            data[417 * i] = (byte) 0xFF;
            data[417 * i + 1] = (byte) 0xFB;
            data[417 * i + 2] = (byte) 0x90;
            data[417 * i + 3] = (byte) 0xC4;
        }
        return data;
    }

    private static Screen screen() {
        return launcher.minecraft().screen;
    }

    private static List<AbstractWidget> widgets() {
        // Only visible widgets, so buttons of hidden tabs can never match a label.
        return screen().children().stream().filter(w -> w.visible).toList();
    }

    private static String frame() {
        // Ticks once so the frame strings reflect the latest changes before they are joined.
        TestHost.run("tick 1");
        return String.join("\n", launcher.minecraft().hostLastFrameStrings());
    }

    private static DJTableBlockEntity serverTable() {
        // Server-side entity, as opposed to clientTable, which reads the client level.
        return (DJTableBlockEntity) launcher.server().overworld().getBlockEntity(TABLE);
    }

    private static DJTableBlockEntity clientTable() {
        return (DJTableBlockEntity) launcher.minecraft().level.getBlockEntity(TABLE);
    }

    private static TableChannel channel() {
        return AudioEngine.get().getChannel(TABLE);
    }

    private static Object fileKey(Path p) {
        try {
            return Files.readAttributes(p, BasicFileAttributes.class).fileKey();
        } catch (IOException e) {
            // null while the file cannot be read.
            return null;
        }
    }

    /** Opens the table's screen on the given tab; returns the library list when there is one. */
    private static TrackListWidget openTab(String tab) {
        // Opens the screen only when it is not already open, so calls in one test stay on the same
        // screen.
        if (!(screen() instanceof DJTableScreen)) TestHost.run("use 2 0 2", "tick 1");
        assertInstanceOf(DJTableScreen.class, screen());
        click(tab);
        // Null when the chosen tab shows no track list.
        return widgets().stream().filter(w -> w instanceof TrackListWidget).map(w -> (TrackListWidget) w)
                .findFirst().orElse(null);
    }

    /** Clicks at a point given in the screen's own units (the DJ table screen has its own scale). */
    private static String clickAt(double x, double y) {
        // Scales screen units to GUI units; for example, a screen 480 wide in a 960-wide GUI gives
        // f = 2, so (100, 50) is clicked at (200, 100).
        double f = launcher.minecraft().getWindow().getGuiScaledWidth() / (double) screen().width;
        return TestHost.run("click " + x * f + " " + y * f);
    }

    private static String click(AbstractWidget w) {
        return clickAt(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /** Clicks the visible widget with this label, after a tick that refreshes labels and visibility. */
    private static String click(String label) {
        TestHost.run("tick 1");
        // Exact label match on the first visible widget; on failure the error lists every visible
        // label.
        return click(widgets().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label + " in " + widgets().stream()
                        .map(w -> w.getMessage().getString()).toList())));
    }

    private static void clickRow(TrackListWidget list, String path) {
        double[] at = list.rowCenterForTest(path);
        assertNotNull(at, "no row " + path);
        clickAt(at[0], at[1]);
    }

    /** Clicks into the visible text box (emptied first when {@code clear}) and types. */
    private static void type(String text, boolean clear) {
        // Uses the first visible text box.
        EditBox box = (EditBox) widgets().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
        click(box);
        while (clear && !box.getValue().isEmpty()) TestHost.run("key 259");
        String before = box.getValue();
        TestHost.run("type " + text);
        // Checks that the typed text was appended to whatever the box already held.
        assertEquals(before + text, box.getValue());
    }

    private static void loadLink(String link, String status) {
        type(link, true);
        click("Load to A");
        // Succeeds once the status text appears on the screen within 100 ticks.
        await(() -> frame().contains(status), 100);
    }

    private static void await(BooleanSupplier done, int ticks) {
        // Checks the condition before each tick and gives up after the given count; on failure the
        // screen dump is added to the message.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) TestHost.run("tick 1");
        assertTrue(done.getAsBoolean(), () -> "not reached in " + ticks + " ticks; screen:\n" + TestHost.run("screen"));
    }

    private static String awaitOutput(int from, String text, int ticks) {
        // Searches only the output printed after the offset, so earlier messages cannot satisfy
        // the wait.
        await(() -> TestHost.output().substring(from).contains(text), ticks);
        return TestHost.output().substring(from);
    }
}
