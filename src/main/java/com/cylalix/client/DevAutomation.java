package com.cylalix.client;

import com.cylalix.CylaLix;
import com.cylalix.block.DJTableBlock;
import com.cylalix.block.LightControllerBlock;
import com.cylalix.block.PyroControllerBlock;
import com.cylalix.block.entity.ClientTrackedBlockEntities;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.client.audio.AudioAnalysis;
import com.cylalix.client.audio.AudioEngine;
import com.cylalix.client.audio.TableChannel;
import com.cylalix.client.external.TrustedHosts;
import com.cylalix.client.gui.DJTableScreen;
import com.cylalix.client.gui.LightControllerScreen;
import com.cylalix.client.library.MusicLibrary;
import com.cylalix.client.library.TrackInfo;
import com.cylalix.client.render.WorldOverlays;
import com.cylalix.client.share.ShareClient;
import com.cylalix.dj.AudioUrls;
import com.cylalix.dj.DeckAction;
import com.cylalix.dj.DeckState;
import com.cylalix.network.DeckActionPacket;
import com.cylalix.network.MixerPacket;
import com.cylalix.network.ModNetwork;
import com.cylalix.registry.ModBlocks;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Development automation driven by JVM system properties:
 *
 * <ul>
 *   <li>{@code -Ddj_nightclub.autoplay=true} – loads the local songs into decks A/B.</li>
 *   <li>{@code -Ddj_nightclub.autoscreen=dj} – opens the DJ table on its own.</li>
 *   <li>{@code -Ddj_nightclub.autoquit=N} – closes the game automatically after
 *       N seconds in the world.</li>
 *   <li>{@code -Ddj_nightclub.autoshots=true} – visits scenes and captures
 *       screenshots with the game's own renderer.</li>
 *   <li>{@code -Ddj_nightclub.lanport=PORT} – publishes the world to LAN on that
 *       port, so a second instance can join.</li>
 *   <li>{@code -Ddj_nightclub.transporttest=true} – drives a scripted session
 *       over the network: pause/play, EQ, seeks, light ambients, cue,
 *       presets, pyrotechnics, scratching and tempo. Runs once autoplay has
 *       loaded the decks.</li>
 *   <li>{@code -Ddj_nightclub.librarytest=true} – exercises the library file
 *       manager end to end: create folder, drag, rename, delete. Runs once
 *       autoplay has loaded the decks. Run it together with {@code autoshots}
 *       to grab a picture of each step.</li>
 * </ul>
 *
 * The library test works on a scratch folder and on a copy of a test file
 * inside the music directory, and cleans them up itself.
 */
public final class DevAutomation {
    private DevAutomation() {
    }

    /**
     * Properties are read once when the class loads, so they must be given at JVM start.
     * Boolean.getBoolean is true only for "true", ignoring case; Integer.getInteger falls back to
     * the default when missing or not a number.
     */
    private static final boolean AUTOPLAY =
            Boolean.getBoolean("dj_nightclub.autoplay");
    private static final String AUTOSCREEN =
            System.getProperty("dj_nightclub.autoscreen", "");
    private static final boolean AUDIOLOG =
            Boolean.getBoolean("dj_nightclub.audiolog");
    private static final boolean XFADE_TEST =
            Boolean.getBoolean("dj_nightclub.crossfadetest");
    private static final int AUTOQUIT =
            Integer.getInteger("dj_nightclub.autoquit", 0);
    private static final boolean AUTOSHOTS =
            Boolean.getBoolean("dj_nightclub.autoshots");
    private static final int LAN_PORT =
            Integer.getInteger("dj_nightclub.lanport", 0);
    private static final boolean TRANSPORT_TEST =
            Boolean.getBoolean("dj_nightclub.transporttest");
    private static final String URL_TEST =
            System.getProperty("dj_nightclub.urltest", "");
    /**
     * Run with {@code -Ddj_nightclub.urlguest=true}. It captures the guest
     * notice, logs each deck's state, and then runs the trust command for
     * every URL host on the decks, like a guest following the notice.
     */
    private static final boolean URL_GUEST =
            Boolean.getBoolean("dj_nightclub.urlguest");
    /**
     * Run with {@code -Ddj_nightclub.librarytest=true} to put the library's
     * file manager through its paces: create a folder, drag a song into it,
     * rename it, and delete it. It works on a scratch folder and on a copy
     * of a test file, and cleans up after itself. Runs once autoplay has
     * loaded the decks.
     */
    private static final boolean LIBRARY_TEST =
            Boolean.getBoolean("dj_nightclub.librarytest");

    /**
     * Once-only flags; leaving the world does not clear them.
     */
    private static boolean published;

    private static int ticksInWorld;
    private static int ticksOutsideWorld;

    private static boolean played;

    private static boolean screenOpened;

    /** Scratch folder the library test creates and deletes. */
    private static final String LIB_FOLDER = "Prueba carpetas";

    /** The panel whose delete confirmation the library test accepts. */
    private static DJTableScreen confirmTarget;

    /**
     * Must exist in the music root; the drag, rename and clean-up steps all look for it by this
     * name.
     */
    private static final String LIB_TRACK =
            "dj_nightclub_test_128bpm_48k.wav";

    public static void onTick() {
        // Nothing happens unless at least one property is set; autoquit and lanport count only
        // when above zero.
        if (!AUTOPLAY && AUTOSCREEN.isEmpty() && !AUDIOLOG && AUTOQUIT <= 0
                && !XFADE_TEST && !AUTOSHOTS && LAN_PORT <= 0
                && !TRANSPORT_TEST && URL_TEST.isEmpty() && !URL_GUEST
                && !LIBRARY_TEST) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Outside a world the in-world counter starts over; with autoquit,
        // give up if no world is entered in time.
        if (mc.level == null || mc.player == null) {
            ticksInWorld = 0;
            // The grace period outside a world is 120 s longer than the in-world limit:
            // autoquit=30 gives (30 + 120) * 20 = 3000 ticks, 150 s. This counter is never reset,
            // so the time spent outside worlds adds up across visits.
            if (AUTOQUIT > 0 && ++ticksOutsideWorld > (AUTOQUIT + 120) * 20) {
                CylaLix.LOGGER.warn("[autotest] No se entró al mundo a tiempo; cierre automático");
                mc.stop();
            }
            return;
        }
        // Every script below fires on exact values of this counter, so each step runs once per
        // stay in a world. Leaving resets it and the scripts can replay, while played, published
        // and screenOpened stay set.
        ticksInWorld++;
        DJTableBlockEntity table = nearestTable(mc);

        // Waits 60 ticks, 3 s, and for the library scan to finish, so the track list is complete.
        if (AUTOPLAY && !played && ticksInWorld > 60 && table != null
                && !MusicLibrary.get().isScanning()) {
            List<TrackInfo> tracks = MusicLibrary.get().tracks().stream()
                    .filter(TrackInfo::playable).toList();
            if (tracks.size() >= 1) {
                played = true;
                // Put one song on each deck and the crossfader in the middle, so
                // both decks are heard and analysed.
                for (int d = 0; d < 2; d++) {
                    // With a single playable track, Math.min makes both decks load index 0, so A
                    // and B play the same song.
                    TrackInfo t = tracks.get(Math.min(d, tracks.size() - 1));
                    ShareClient.loadLocal(table.getBlockPos(), d, t, true);
                }
                ModNetwork.sendToServer(new MixerPacket(
                        table.getBlockPos(), 0.9F, 0.9F, 0.5F, 0.8F));
                CylaLix.LOGGER.info("[autotest] Reproduciendo '{}' en A y '{}' en B",
                        tracks.get(0).id(),
                        tracks.get(Math.min(1, tracks.size() - 1)).id());
            } else {
                CylaLix.LOGGER.warn("[autotest] No hay pistas válidas en {}",
                        MusicLibrary.get().directory());
                // Set even when nothing could be loaded, so the scan is not retried every tick and
                // the tests gated on played still start.
                played = true;
            }
        }

        // Throw the crossfader from side to side while both decks play, so the
        // audible result is verifiable. Five seconds at each position.
        if (XFADE_TEST && (played || !AUTOPLAY) && table != null
                && ticksInWorld % 100 == 0) {
            float[] seq = {0.0F, 1.0F, 0.5F};
            // Index is (tick / 100) % 3, so tick 100 sends 1.0, tick 200 sends 0.5 and tick 300
            // sends 0.0; the first position is the far end, not 0.0.
            float x = seq[(ticksInWorld / 100) % 3];
            ModNetwork.sendToServer(new MixerPacket(
                    table.getBlockPos(), 0.9F, 0.9F, x, 0.8F));
            CylaLix.LOGGER.info("[autotest] crossfader -> {}", x);
        }

        // Opens once, 200 ticks (10 s) after entering the world.
        if ("dj".equals(AUTOSCREEN) && !screenOpened && ticksInWorld > 200
                && table != null) {
            screenOpened = true;
            mc.setScreen(new DJTableScreen(table.getBlockPos()));
        }

        // Every two seconds: what each deck is really playing and what the
        // analyser hears. If level stays at zero while a deck is PLAY, the
        // audio is lost between the deck and the output device.
        if (AUDIOLOG && ticksInWorld % 40 == 0 && table != null) {
            TableChannel ch = AudioEngine.get().getChannel(table.getBlockPos());
            if (ch != null) {
                AudioAnalysis a = ch.analysis();
                TableChannel.DeckStatus sa = ch.status(0);
                TableChannel.DeckStatus sb = ch.status(1);
                StringBuilder bands = new StringBuilder();
                for (float b : a.bands()) {
                    bands.append(String.format("%.2f ", b));
                }
                CylaLix.LOGGER.info("[audiolog] t={} A[{} {} {}ms/{}ms err='{}'] B[{} {} {}ms/{}ms err='{}'] xf={} level={} peakL={} peakR={} beats={} bpm={} bands=[{}] device='{}' fps={} rgbLights={}",
                        mc.level.getGameTime(),
                        sa.track(), sa.playing() ? "PLAY" : "STOP",
                        sa.positionMs(), sa.lengthMs(), sa.error(),
                        sb.track(), sb.playing() ? "PLAY" : "STOP",
                        sb.positionMs(), sb.lengthMs(), sb.error(),
                        String.format("%.2f", table.getCrossfader()),
                        String.format("%.3f", a.level()),
                        String.format("%.3f", a.peakL()),
                        String.format("%.3f", a.peakR()),
                        a.beatCount(), String.format("%.1f", a.bpm()),
                        bands.toString().trim(),
                        AudioEngine.get().deviceError(), mc.getFps(),
                        com.cylalix.client.lighting
                                .ColoredLightManager.count());
            }
        }

        // A published world lets a second Minecraft instance join over the
        // network on the same machine. Authentication is turned off so that
        // instance can join offline.
        if (LAN_PORT > 0 && !published && ticksInWorld > 40
                && mc.getSingleplayerServer() != null) {
            published = true;
            mc.getSingleplayerServer().setUsesAuthentication(false);
            // Guests join in creative mode on the given port.
            boolean ok = mc.getSingleplayerServer().publishServer(
                    net.minecraft.world.level.GameType.CREATIVE, false,
                    LAN_PORT);
            CylaLix.LOGGER.info("[autotest] Mundo abierto a LAN en el puerto {}: {}",
                    LAN_PORT, ok);
        }

        // Gated on played, so with autoplay off this script never runs. With autoplay on but no
        // playable tracks, played is still set and the script runs against empty decks.
        if (TRANSPORT_TEST && played && table != null) {
            transportSequence(mc, table);
        }

        if (AUTOSHOTS && table != null) {
            screenshotSequence(mc, table);
        }

        // Same gate as the transport test: it needs autoplay on, and it starts at tick 120 whether
        // or not the decks actually got tracks.
        if (LIBRARY_TEST && played && table != null) {
            librarySequence(mc, table);
        }

        if (!URL_TEST.isEmpty() && table != null) {
            urlSequence(mc, table);
        }

        if (URL_GUEST && table != null) {
            // Tick 120: capture the notice and log each deck's state.
            // Tick 200: trust each URL host through the chat command.
            if (ticksInWorld == 120) {
                shot(mc, "14_invitado_aviso");
                for (int d = 0; d < 2; d++) {
                    DeckState st = table.deck(d);
                    CylaLix.LOGGER.info("[urlguest] Deck {}: fuente={} confiable={} error='{}'",
                            d, st.source(),
                            TrustedHosts.isTrusted(AudioUrls.host(st.trackId())),
                            AudioEngine.get().getChannel(table.getBlockPos())
                                    == null ? "-"
                                    : AudioEngine.get().getChannel(
                                    table.getBlockPos()).status(d).error());
                }
            }
            if (ticksInWorld == 200) {
                // A TreeSet drops duplicate hosts, so a host shared by both decks is trusted once,
                // in sorted order.
                java.util.Set<String> hosts = new java.util.TreeSet<>();
                for (int d = 0; d < 2; d++) {
                    if (table.deck(d).source()
                            == com.cylalix.dj.SourceType.URL) {
                        hosts.add(AudioUrls.host(table.deck(d).trackId()));
                    }
                }
                for (String h : hosts) {
                    CylaLix.LOGGER.info("[urlguest] Ejecutando /{} permitir {}",
                            "dj-nightclub-client", h);
                    // sendCommand takes the command without the leading slash.
                    mc.player.connection.sendCommand(
                            "dj-nightclub-client" + " permitir " + h);
                }
            }
        }

        // Fires only when the counter hits exactly AUTOQUIT * 20 ticks, e.g. autoquit=30 stops at
        // tick 600. The transport script runs to tick 1805, about 90 s, so it needs autoquit of at
        // least 91 to finish.
        if (AUTOQUIT > 0 && ticksInWorld == AUTOQUIT * 20) {
            CylaLix.LOGGER.info("[autotest] Cierre automático tras {} s",
                    AUTOQUIT);
            mc.stop();
        }
    }

    /**
     * Walks the library file manager through a script keyed on
     * `ticksInWorld`, logging what it finds on disk so the run ends with a
     * verdict on what worked.
     */
    private static void librarySequence(Minecraft mc, DJTableBlockEntity table) {
        // The open DJ table screen, if any.
        DJTableScreen s =
                mc.screen instanceof DJTableScreen d
                        ? d : null;
        // s is taken before the switch, so at tick 120 it can still be null while the new screen
        // is opened.
        java.nio.file.Path music = MusicLibrary.get().directory();

        switch (ticksInWorld) {
            case 120 -> {
                mc.setScreen(new DJTableScreen(table.getBlockPos()));
                // The panel starts closed: open it the way the button does.
                if (mc.screen instanceof DJTableScreen d1) {
                    d1.showLibraryForTest();
                }
            }
            case 140 -> shot(mc, "lib_01_raiz");
            // A folder next to the songs.
            case 150 -> { if (s != null) s.createFolderForTest(LIB_FOLDER); }
            case 170 -> {
                CylaLix.LOGGER.info("[librarytest] Carpeta creada: {} | estado: {}",
                        Files.isDirectory(music.resolve(LIB_FOLDER)),
                        s == null ? "-" : s.statusForTest());
                // Start the drag from the root.
                if (s != null) s.openFolderForTest("");
            }
            case 180 -> {
                boolean ok = s != null && s.dragRowForTest(LIB_TRACK, LIB_FOLDER, false);
                CylaLix.LOGGER.info("[librarytest] Arrastrando {} sobre la carpeta: {}",
                        LIB_TRACK, ok);
            }
            case 185 -> shot(mc, "lib_02_arrastre");
            case 190 -> { if (s != null) s.releaseAtRowForTest(LIB_FOLDER); }
            case 210 -> {
                CylaLix.LOGGER.info("[librarytest] Tras soltar: en la carpeta={} en la raíz={} | estado: {}",
                        Files.isRegularFile(music.resolve(LIB_FOLDER).resolve(LIB_TRACK)),
                        Files.exists(music.resolve(LIB_TRACK)),
                        s == null ? "-" : s.statusForTest());
                // Rename it inside the folder.
                if (s != null) s.typeRenameForTest(LIB_FOLDER + "/" + LIB_TRACK,
                        "Mi tema renombrado");
            }
            case 225 -> shot(mc, "lib_03_renombrar");
            case 230 -> { if (s != null) s.confirmPromptForTest(); }
            case 250 -> {
                CylaLix.LOGGER.info("[librarytest] Renombrado: {} | estado: {}",
                        Files.isRegularFile(music.resolve(LIB_FOLDER).resolve("Mi tema renombrado.wav")),
                        s == null ? "-" : s.statusForTest());
                // Asking to rename what is playing must be refused.
                if (s != null) s.typeRenameForTest(table.deck(0).trackId(), "no deberia");
                CylaLix.LOGGER.info("[librarytest] Renombrar lo del deck A ({}): {}",
                        table.deck(0).trackId(),
                        s == null ? "-" : s.statusForTest());
                if (s != null) s.openFolderForTest(LIB_FOLDER);
            }
            case 260 -> {
                // Reopened on each of these ticks so the following step starts inside the folder
                // even if the panel navigated away.
                if (s != null) s.openFolderForTest(LIB_FOLDER);
                shot(mc, "lib_04_dentro_carpeta");
            }
            // From inside the folder, drop the song on the ".." row.
            case 270 -> {
                if (s != null) { s.openFolderForTest(LIB_FOLDER); }
                CylaLix.LOGGER.info("[librarytest] Arrastrar a «..»: {}",
                        s != null && s.dragRowForTest(LIB_FOLDER + "/Mi tema renombrado.wav",
                                "..", true));
            }
            // Put it back under its original name for the clean-up pass.
            case 290 -> {
                if (s != null) s.openFolderForTest("");
                if (s != null) s.typeRenameForTest("Mi tema renombrado.wav", LIB_TRACK.replace(".wav", ""));
                if (s != null) s.confirmPromptForTest();
            }
            // An empty folder goes without asking.
            case 310 -> {
                if (s != null) s.deleteForTest(LIB_FOLDER);
                // True means another screen replaced the table screen, that is, a prompt appeared.
                // For an empty folder false is expected.
                CylaLix.LOGGER.info("[librarytest] Borrar carpeta vacía, ¿pregunta?: {}",
                        !(mc.screen instanceof DJTableScreen));
            }
            case 330 -> {
                CylaLix.LOGGER.info("[librarytest] Limpieza: {} de vuelta en la raíz={} carpeta borrada={} | estado: {}",
                        LIB_TRACK,
                        Files.isRegularFile(music.resolve(LIB_TRACK)),
                        !Files.exists(music.resolve(LIB_FOLDER)),
                        s == null ? "-" : s.statusForTest());
                // A folder with things in it asks for confirmation.
                try {
                    // Builds a folder with a nested file to force the confirmation path. The copy
                    // needs the mono test file in the music root. Files.copy without
                    // REPLACE_EXISTING throws if copia.wav is left over from an earlier run; that
                    // is only logged and the test goes on.
                    Files.createDirectories(music.resolve("Borrar/Sub"));
                    Files.copy(music.resolve("dj_nightclub_test_mono_22k_8bit.wav"),
                            music.resolve("Borrar/Sub/copia.wav"));
                } catch (IOException e) {
                    CylaLix.LOGGER.warn("[librarytest] {}", e.toString());
                }
                // The panel only sees the new folder after the library rescans.
                MusicLibrary.get().refresh();
            }
            // The delete prompt replaces mc.screen, so at tick 380 the local s would no longer be
            // the table screen; the panel that asked is kept here so the dialog can be confirmed
            // through it.
            case 350 -> {
                if (s != null) s.openFolderForTest("");
                confirmTarget = s;
                if (s != null) s.deleteForTest("Borrar");
                CylaLix.LOGGER.info("[librarytest] Borrar carpeta con contenido, ¿pregunta?: {}",
                        mc.screen instanceof net.minecraft.client.gui.screens.ConfirmScreen);
            }
            case 365 -> shot(mc, "lib_05_confirmar_borrado");
            default -> {
            }
        }
        // The delete dialog is confirmed through the panel that opened it.
        if (ticksInWorld == 380 && confirmTarget != null) {
            boolean ok = confirmTarget.confirmDeleteForTest();
            CylaLix.LOGGER.info("[librarytest] Confirmado: {}", ok);
        }
        if (ticksInWorld == 400) {
            // The original mono file must survive, since only its copy lived inside the deleted
            // folder.
            CylaLix.LOGGER.info("[librarytest] Tras confirmar: carpeta borrada={} | original intacto={}",
                    !Files.exists(music.resolve("Borrar")),
                    Files.isRegularFile(music.resolve("dj_nightclub_test_mono_22k_8bit.wav")));
        }
    }

    /**
     * Screenshot tour, in ticks after entering the world: the room, each
     * desk's screen, the remote, pyrotechnics and the area overlay.
     */
    private static void screenshotSequence(Minecraft mc, DJTableBlockEntity table) {
        // Desk positions are fixed offsets from the table: the light controller two blocks east,
        // the pyro controller three blocks west.
        BlockPos lightDesk = table.getBlockPos().east(2);
        BlockPos pyroDesk = table.getBlockPos().west(3);

        switch (ticksInWorld) {
            // Wide shot of the room.
            case 240 -> shot(mc, "01_sala");
            // The DJ table screen.
            case 260 -> mc.setScreen(new DJTableScreen(table.getBlockPos()));
            case 300 -> shot(mc, "02_mesa_dj_mezclador");
            // General tab of the light controller.
            case 320 -> ClientScreens.openLightController(lightDesk);
            case 350 -> shot(mc, "03_mesa_luces_general");
            // Lasers tab.
            case 360 -> {
                if (mc.screen instanceof LightControllerScreen s) {
                    s.selectTabForTest(com.cylalix.light.LightType.LASER);
                }
            }
            case 385 -> shot(mc, "04_mesa_luces_laseres");
            // Pads tab.
            case 390 -> {
                if (mc.screen instanceof LightControllerScreen s) {
                    s.selectTabForTest(com.cylalix.light.LightType.FLOOR_PAD);
                }
            }
            case 410 -> shot(mc, "05_mesa_luces_pads");
            case 415 -> ClientScreens.openPyroController(pyroDesk);
            case 440 -> shot(mc, "06_mesa_pirotecnia");
            // Select hotbar slot 1 for the remote shot.
            case 450 -> {
                mc.setScreen(null);
                // Hotbar slot index, 0-based.
                mc.player.getInventory().selected = 1;
            }
            case 475 -> shot(mc, "07_mando_numeros");
            // Back to slot 0 and fire flame and smoke.
            case 480 -> {
                mc.player.getInventory().selected = 0;
                // The last argument is a duration in ticks: 100 is 5 s, 60 is 3 s and 120 is 6 s,
                // matching the labels.
                send("PIROTECNIA fuego 5 s", new com.cylalix.network.ControllerPackets.Pyro(
                        pyroDesk, com.cylalix.pyro.PyroType.FLAME, 0, 100));
                send("PIROTECNIA humo 5 s", new com.cylalix.network.ControllerPackets.Pyro(
                        pyroDesk, com.cylalix.pyro.PyroType.SMOKE, 0, 100));
            }
            case 490 -> send("PIROTECNIA confeti 3 s",
                    new com.cylalix.network.ControllerPackets.Pyro(
                            pyroDesk, com.cylalix.pyro.PyroType.CONFETTI, 0, 60));
            case 515 -> shot(mc, "08_pirotecnia");
            // The light controller's area overlay, seen from an angle.
            case 530 -> {
                // toggleArea is called again at 560 to hide the overlay; the calls come in pairs,
                // otherwise it stays drawn.
                WorldOverlays.toggleArea(lightDesk, LightControllerScreen.AREA_COLOR);
                // Yaw 180 faces north, -Z; the negative pitch tilts the view upward.
                mc.player.setYRot(160.0F);
                mc.player.setXRot(-20.0F);
            }
            case 555 -> shot(mc, "09_borde_area");
            case 560 -> {
                WorldOverlays.toggleArea(lightDesk, 0);
                mc.player.setYRot(180.0F);
                mc.player.setXRot(5.0F);
            }
            default -> {
            }
        }
    }

    /**
     * The operator sequence, in ticks, once autoplay has loaded the decks:
     * transport, EQ and effects, seeks, ambient modes, cue, presets,
     * pyrotechnics, scratching, tempo and a daytime block scene.
     */
    private static void transportSequence(Minecraft mc, DJTableBlockEntity table) {
        BlockPos pos = table.getBlockPos();
        BlockPos lightDesk = pos.east(2);
        switch (ticksInWorld) {
            // The script starts at tick 600 so that autoplay, which loads after tick 60, has had
            // time to start both decks.
            case 600 -> send("PAUSE A", DeckActionPacket.simple(pos, 0, DeckAction.PAUSE));
            case 640 -> send("PLAY A", DeckActionPacket.simple(pos, 0, DeckAction.PLAY));
            // EQ and effect on channel A.
            case 660 -> send("EQ A: graves cortados + eco",
                    new com.cylalix.network.ChannelPacket(pos, 0,
                            com.cylalix.dj.ChannelSettings.DEFAULT.withLow(0F)
                                    .withFx(com.cylalix.dj.DeckFx.ECHO).withFxMix(0.6F)));
            // Entering a track in the middle: seek to 25 s.
            case 700 -> send("SEEK A 25000 ms",
                    new DeckActionPacket(pos, 0, DeckAction.SEEK, "", "", 25000L));
            case 720 -> send("AMBIENTE DISCO",
                    new com.cylalix.network.LightGroupPacket(lightDesk,
                            com.cylalix.network.LightGroupPacket.Operation.APPLY,
                            com.cylalix.light.AmbientMode.DISCO,
                            com.cylalix.light.LightConfig.of(firstLight())));
            case 745 -> shot(mc, "10_ambiente_disco");
            case 760 -> send("AMBIENTE RAVE",
                    new com.cylalix.network.LightGroupPacket(lightDesk,
                            com.cylalix.network.LightGroupPacket.Operation.APPLY,
                            com.cylalix.light.AmbientMode.RAVE,
                            com.cylalix.light.LightConfig.of(firstLight())));
            case 780 -> {
                // Verification in code: the lights really moved to strobe.
                int strobe = 0;
                int total = 0;
                for (com.cylalix.block.entity.ColoredLightBlockEntity l
                        : ClientTrackedBlockEntities.lights()) {
                    total++;
                    if (l.getColorMode()
                            == com.cylalix.light.ColorMode.STROBE) {
                        strobe++;
                    }
                }
                CylaLix.LOGGER.info("[autotest] Tras RAVE: {}/{} luces en modo estrobo (estado recibido del servidor)",
                        strobe, total);
                com.cylalix.dj.ChannelSettings ch =
                        table.deck(0).channel();
                CylaLix.LOGGER.info("[autotest] Canal A sincronizado: low={} fx={} mix={}",
                        ch.low(), ch.fx(), ch.fxMix());
            }
            case 800 -> {
                // Base look plus a bank of smoke to show the floor.
                send("AMBIENTE DISCO",
                        new com.cylalix.network.LightGroupPacket(lightDesk,
                                com.cylalix.network.LightGroupPacket.Operation.APPLY,
                                com.cylalix.light.AmbientMode.DISCO,
                                com.cylalix.light.LightConfig.of(firstLight())));
                send("PIROTECNIA humo 6 s", new com.cylalix.network.ControllerPackets.Pyro(
                        pos.west(3), com.cylalix.pyro.PyroType.SMOKE, 0, 120));
            }
            case 940 -> shot(mc, "15_humo_suelo");
            // Show the area overlay.
            case 950 -> {
                WorldOverlays.toggleArea(lightDesk, LightControllerScreen.AREA_COLOR);
                // Two angles of the drawn area.
                mc.player.setYRot(0.0F);
                mc.player.setXRot(35.0F);
            }
            case 970 -> shot(mc, "16_borde_suelo");
            case 975 -> {
                mc.player.setYRot(90.0F);
                mc.player.setXRot(10.0F);
            }
            case 990 -> shot(mc, "16b_borde_lado");
            case 995 -> {
                WorldOverlays.toggleArea(lightDesk, 0);
                mc.player.setYRot(180.0F);
                mc.player.setXRot(5.0F);
                mc.setScreen(new DJTableScreen(pos));
            }
            // Drag deck A's LOW knob to capture its value bar.
            case 1010 -> {
                if (mc.screen instanceof DJTableScreen s) {
                    s.dragKnobForTest("LOW", 0, 18);
                }
            }
            case 1015 -> shot(mc, "17_barra_perilla");
            // Stop A, then put the cue headphones on it.
            case 1020 -> {
                if (mc.screen instanceof DJTableScreen s) s.releaseMouseForTest();
                send("STOP A (para probar los cascos)",
                        DeckActionPacket.simple(pos, 0, DeckAction.STOP));
            }
            case 1040 -> {
                if (mc.screen instanceof DJTableScreen s) s.toggleCueForTest(0);
                CylaLix.LOGGER.info("[cuetest] Cascos puestos en A");
            }
            case 1100 -> {
                // Server position from the synced deck state; local from the engine.
                TableChannel.DeckStatus st =
                        AudioEngine.get().getChannel(pos).status(0);
                CylaLix.LOGGER.info("[cuetest] Servidor A={} pos={} ms | local A sonando={} pos={} ms",
                        table.deck(0).state(),
                        table.deck(0).positionMs(mc.level.getGameTime()),
                        st.playing(), st.positionMs());
                shot(mc, "18_cascos");
            }
            case 1120 -> {
                if (mc.screen instanceof DJTableScreen s) s.toggleCueForTest(0);
                CylaLix.LOGGER.info("[cuetest] Cascos quitados en A");
            }
            case 1150 -> {
                TableChannel.DeckStatus st =
                        AudioEngine.get().getChannel(pos).status(0);
                CylaLix.LOGGER.info("[cuetest] Tras quitar los cascos: servidor A={} pos={} ms | local sonando={}",
                        table.deck(0).state(),
                        table.deck(0).positionMs(mc.level.getGameTime()),
                        st.playing());
            }
            // Presets: store the current look, change it, apply it back.
            case 1160 -> {
                mc.setScreen(null);
                ClientScreens.openLightController(lightDesk);
            }
            case 1180 -> {
                if (mc.screen instanceof LightControllerScreen s) {
                    s.savePresetForTest("Prueba automatica");
                }
                CylaLix.LOGGER.info("[presettest] Guardado: {} luces con modo {}",
                        ClientTrackedBlockEntities.lights().size(),
                        firstLight().getColorMode());
            }
            case 1190 -> shot(mc, "19_predeterminados");
            case 1195 -> send("AMBIENTE RAVE",
                    new com.cylalix.network.LightGroupPacket(lightDesk,
                            com.cylalix.network.LightGroupPacket.Operation.APPLY,
                            com.cylalix.light.AmbientMode.RAVE,
                            com.cylalix.light.LightConfig.of(firstLight())));
            case 1215 -> {
                long strobe = ClientTrackedBlockEntities.lights().stream()
                        .filter(l -> l.getColorMode()
                                == com.cylalix.light.ColorMode.STROBE).count();
                CylaLix.LOGGER.info("[presettest] Tras RAVE: {} luces en estrobo", strobe);
                if (mc.screen instanceof LightControllerScreen s) {
                    s.applyPresetForTest("Prueba automatica");
                }
            }
            case 1240 -> {
                long strobe = ClientTrackedBlockEntities.lights().stream()
                        .filter(l -> l.getColorMode()
                                == com.cylalix.light.ColorMode.STROBE).count();
                CylaLix.LOGGER.info("[presettest] Tras aplicar el predeterminado: {} luces en estrobo (deberían volver a su modo)",
                        strobe);
                mc.setScreen(null);
                // Fire every pyrotechnic channel at once.
                send("PIROTECNIA todas 5 s", new com.cylalix.network.ControllerPackets.Pyro(
                        pos.west(3), null, 0, 100));
            }
            case 1250 -> {
                // Aim at a point above the flames.
                Vec3 target = Vec3.atCenterOf(pos.offset(-6, 0, 1)).add(0, 1.6, 0);
                Vec3 d = target.subtract(mc.player.getEyePosition());
                mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
                mc.player.setXRot((float) -Math.toDegrees(Math.atan2(d.y,
                        Math.sqrt(d.x * d.x + d.z * d.z))));
            }
            case 1262 -> shot(mc, "20_llamarada");
            case 1270 -> {
                mc.player.setYRot(180.0F);
                mc.player.setXRot(5.0F);
                mc.setScreen(new DJTableScreen(pos));
            }
            case 1290 -> shot(mc, "21_onda_completa");
            // Scratch: play A, grab the vinyl and turn it backwards.
            case 1295 -> send("PLAY A (para el scratch)",
                    DeckActionPacket.simple(pos, 0, DeckAction.PLAY));
            case 1340 -> {
                if (mc.screen instanceof DJTableScreen s) s.grabVinylForTest(0);
                CylaLix.LOGGER.info("[scratchtest] Disco cogido en {} ms",
                        AudioEngine.get().getChannel(pos).status(0).positionMs());
            }
            // One full turn backwards over 20 ticks.
            case 1341, 1342, 1343, 1344, 1345, 1346, 1347, 1348, 1349, 1350,
                 1351, 1352, 1353, 1354, 1355, 1356, 1357, 1358, 1359, 1360 -> {
                if (mc.screen instanceof DJTableScreen s) {
                    s.turnVinylForTest(0, -18.0);
                }
                if (ticksInWorld == 1350) {
                    shot(mc, "22_scratch");
                }
            }
            // Let go of the vinyl.
            case 1361 -> {
                CylaLix.LOGGER.info("[scratchtest] Tras una vuelta hacia atrás: local {} ms",
                        AudioEngine.get().getChannel(pos).status(0).positionMs());
                if (mc.screen instanceof DJTableScreen s) s.releaseMouseForTest();
            }
            case 1390 -> {
                TableChannel.DeckStatus st =
                        AudioEngine.get().getChannel(pos).status(0);
                CylaLix.LOGGER.info("[scratchtest] Tras soltar: servidor A={} {} ms | local sonando={} {} ms",
                        table.deck(0).state(),
                        table.deck(0).positionMs(mc.level.getGameTime()),
                        st.playing(), st.positionMs());
                // Drag deck B's timeline to 50 % with the mouse button held,
                // captured before letting go.
                if (mc.screen instanceof DJTableScreen s) {
                    // Fraction of the timeline, 0.50 is half. The mouse is released only at 1395
                    // so the capture at 1392 shows the drag in progress.
                    s.dragTimelineForTest(1, 0.50);
                }
            }
            case 1392 -> shot(mc, "23_arrastre_linea");
            case 1395 -> { if (mc.screen instanceof DJTableScreen s) s.releaseMouseForTest(); }
            case 1420 -> {
                CylaLix.LOGGER.info("[scratchtest] Línea de tiempo B al 50 %: servidor B={} ms de {} ms",
                        table.deck(1).positionMs(mc.level.getGameTime()),
                        table.deck(1).durationMs());
            }
            // Lasers on a fast SCAN, then spotlights and panels blinking
            // every 500 ms.
            case 1430 -> {
                mc.setScreen(null);
                com.cylalix.light.LightConfig scan = new com.cylalix.light.LightConfig(true, 0x20FF40,
                        90, com.cylalix.light.ColorMode.FIXED,
                        1.5F, com.cylalix.light.MovementMode.AUTO,
                        com.cylalix.light.MovePattern.SCAN, 0F, 45F, 8F, 3);
                send("LÁSERES: barrido rápido",
                        new com.cylalix.network.ControllerPackets.SetType(lightDesk,
                                com.cylalix.light.LightType.LASER, 0, scan));
                mc.player.setYRot(180.0F);
                mc.player.setXRot(-8.0F);
            }
            case 1434, 1438 -> {
                com.cylalix.light.LightConfig blink = new com.cylalix.light.LightConfig(true, 0xFF20C8,
                        90, com.cylalix.light.ColorMode.BLINK,
                        com.cylalix.light.ColorMode.speedForBlinkInterval(500),
                        com.cylalix.light.MovementMode.STATIC,
                        com.cylalix.light.MovePattern.SWEEP, 0F, 30F, 8F, 0);
                // Tick 1434 sets spotlights and tick 1438 panels, with the same blink config.
                com.cylalix.light.LightType type =
                        ticksInWorld == 1434
                                ? com.cylalix.light.LightType.SPOTLIGHT
                                : com.cylalix.light.LightType.PANEL;
                send(type + ": parpadeo 500 ms",
                        new com.cylalix.network.ControllerPackets.SetType(lightDesk,
                                type, 0, blink));
            }
            case 1450 -> shot(mc, "24_laseres_barrido");
            case 1457 -> shot(mc, "24b_laseres_barrido");
            case 1462 -> {
                long lasers = ClientTrackedBlockEntities.lights().stream()
                        .filter(l -> l instanceof com.cylalix.block.entity.LaserBlockEntity le
                                && le.getPattern()
                                == com.cylalix.light.MovePattern.SCAN).count();
                long blinking = ClientTrackedBlockEntities.lights().stream()
                        .filter(l -> l.getColorMode()
                                == com.cylalix.light.ColorMode.BLINK).count();
                CylaLix.LOGGER.info("[v07test] Láseres en barrido rápido: {} | luces en parpadeo: {}",
                        lasers, blinking);
                ClientScreens.openLightController(lightDesk);
            }
            case 1475 -> {
                if (mc.screen instanceof LightControllerScreen s) {
                    s.selectTabForTest(com.cylalix.light.LightType.SPOTLIGHT);
                }
            }
            case 1490 -> shot(mc, "25_parpadeo_intervalo");
            // The pyrotechnic controller screen.
            case 1495 -> ClientScreens.openPyroController(pos.west(3));
            case 1510 -> shot(mc, "26_pirotecnia_iconos");
            // The music-driven rave ambient.
            case 1520 -> {
                mc.setScreen(null);
                mc.player.setYRot(180.0F);
                mc.player.setXRot(-8.0F);
                send("AMBIENTE RAVE + MÚSICA",
                        new com.cylalix.network.LightGroupPacket(lightDesk,
                                com.cylalix.network.LightGroupPacket.Operation.APPLY,
                                com.cylalix.light.AmbientMode.RAVE_MUSIC,
                                com.cylalix.light.LightConfig.of(firstLight())));
            }
            case 1540 -> {
                long n = ClientTrackedBlockEntities.lights().stream()
                        .filter(l -> l.getColorMode()
                                == com.cylalix.light.ColorMode.MUSIC_STROBE).count();
                CylaLix.LOGGER.info("[v08test] Luces en estrobo musical: {} de {}", n,
                        ClientTrackedBlockEntities.lights().size());
                shot(mc, "27_rave_musica");
            }
            case 1546 -> shot(mc, "27b_rave_musica");
            // Tempo A to +10 %; 10000 is the normal tempo.
            case 1560 -> send("TEMPO A +10 %",
                    new DeckActionPacket(pos, 0, DeckAction.SET_TEMPO, "", "", 11000L));
            case 1565 -> CylaLix.LOGGER.info("[v09test] Tempo A={} servidor {} ms",
                    table.deck(0).tempo(),
                    table.deck(0).positionMs(mc.level.getGameTime()));
            case 1605 -> {
                TableChannel.DeckStatus st =
                        AudioEngine.get().getChannel(pos).status(0);
                // 1565 to 1605 is 40 ticks, 2 s; at 1.1x the position should move about 2.2 s.
                CylaLix.LOGGER.info("[v09test] 2 s después: servidor {} ms | local {} ms (con +10 % debe avanzar ~2,2 s)",
                        table.deck(0).positionMs(mc.level.getGameTime()),
                        st.positionMs());
                // The spin-release: hold the disc, throw it and watch the
                // position in free spin.
                mc.setScreen(new DJTableScreen(pos));
            }
            case 1615 -> {
                if (mc.screen instanceof DJTableScreen s) {
                    s.grabVinylForTest(0);
                    CylaLix.LOGGER.info("[v09test] Disco cogido en {} ms",
                            AudioEngine.get().getChannel(pos).status(0).positionMs());
                    // 1625 is 10 ticks (0.5 s) later and 1670 is 55 ticks later; the logs check
                    // whether the disc is still spinning free.
                    s.flingVinylForTest(0, 160);
                    CylaLix.LOGGER.info("[v09test] Disco lanzado: girando suelto = {}",
                            s.isFlingingForTest());
                }
            }
            case 1625 -> {
                if (mc.screen instanceof DJTableScreen s) {
                    CylaLix.LOGGER.info("[v09test] 0,5 s después: girando suelto = {} local {} ms",
                            s.isFlingingForTest(),
                            AudioEngine.get().getChannel(pos).status(0).positionMs());
                }
            }
            case 1670 -> {
                if (mc.screen instanceof DJTableScreen s) {
                    CylaLix.LOGGER.info("[v09test] 2,7 s después: girando suelto = {} servidor {} {} ms",
                            s.isFlingingForTest(), table.deck(0).state(),
                            table.deck(0).positionMs(mc.level.getGameTime()));
                }
                // Tempo goes back to 10000 before the model shots so later positions run at normal
                // speed.
                send("TEMPO A normal",
                        new DeckActionPacket(pos, 0, DeckAction.SET_TEMPO, "", "", 10000L));
                mc.setScreen(null);
                // Frame the DJ table model from the front.
                look(mc, pos.getX() + 0.5, pos.getY() + 1.9, pos.getZ() + 2.4,
                        pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5);
            }
            case 1690 -> {
                shot(mc, "28_mesa_dj_modelo");
                TableChannel.DeckStatus st =
                        AudioEngine.get().getChannel(pos).status(0);
                CylaLix.LOGGER.info("[v09test] 1 s después de soltar: servidor {} ms | local {} ms",
                        table.deck(0).positionMs(mc.level.getGameTime()),
                        st.positionMs());
            }
            // Frame the light controller, then the pyro controller.
            case 1692 -> look(mc, pos.getX() + 2.5, pos.getY() + 1.9,
                    pos.getZ() + 2.1, pos.getX() + 2.5, pos.getY() + 0.4,
                    pos.getZ() + 0.5);
            case 1710 -> shot(mc, "29_mesa_luces_modelo");
            case 1712 -> look(mc, pos.getX() - 2.5, pos.getY() + 1.9,
                    pos.getZ() + 2.1, pos.getX() - 2.5, pos.getY() + 0.4,
                    pos.getZ() + 0.5);
            case 1730 -> shot(mc, "30_pirotecnia_modelo");
            // Look up at the truss above the desks.
            case 1732 -> look(mc, pos.getX() + 0.5, pos.getY() + 1.62,
                    pos.getZ() + 3.5, pos.getX() + 2.5, pos.getY() + 6.5,
                    pos.getZ() + 1.5);
            case 1750 -> shot(mc, "31_viga");
            // Daytime scene 17 blocks south: a cleared grass patch with the
            // three desks, a truss frame, a disco tile and an acoustic panel.
            case 1755 -> {
                IntegratedServer server = mc.getSingleplayerServer();
                // 17 blocks toward +Z, south of the table, clear of the room.
                BlockPos base = pos.offset(0, 0, 17);
                if (server != null) {
                    // World changes go through server.execute so they happen on the server thread.
                    // Flag 3 updates neighbours and sends the change to clients.
                    server.execute(() -> {
                        net.minecraft.server.level.ServerLevel level =
                                server.overworld();
                        // 6000 is noon, so the scene is lit by day.
                        level.setDayTime(6000);
                        // Clears 9 x 8 columns (x -4..4, z -4..3): grass at y -1 and four layers
                        // of air above, 288 air placements.
                        for (int x = -4; x <= 4; x++) {
                            for (int z = -4; z <= 3; z++) {
                                level.setBlock(base.offset(x, -1, z),
                                        Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                                for (int y = 0; y < 4; y++) {
                                    level.setBlock(base.offset(x, y, z),
                                            Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                                }
                            }
                        }
                        // All three desks get this same FACING value.
                        net.minecraft.core.Direction facing =
                                net.minecraft.core.Direction.NORTH;
                        level.setBlock(base.offset(-2, 0, 0),
                                ModBlocks.LIGHT_CONTROLLER.get().defaultBlockState()
                                        .setValue(LightControllerBlock.FACING, facing), Block.UPDATE_ALL);
                        level.setBlock(base,
                                ModBlocks.DJ_TABLE.get().defaultBlockState()
                                        .setValue(DJTableBlock.FACING, facing), Block.UPDATE_ALL);
                        level.setBlock(base.offset(2, 0, 0),
                                ModBlocks.PYRO_CONTROLLER.get().defaultBlockState()
                                        .setValue(PyroControllerBlock.FACING, facing), Block.UPDATE_ALL);
                        // Truss towers on both sides with a beam across the top.
                        for (int y = 0; y < 3; y++) {
                            level.setBlock(base.offset(-4, y, 2),
                                    ModBlocks.TRUSS.get().defaultBlockState(), Block.UPDATE_ALL);
                            level.setBlock(base.offset(4, y, 2),
                                    ModBlocks.TRUSS.get().defaultBlockState(), Block.UPDATE_ALL);
                        }
                        // AXIS X lays the truss along the beam between the towers at x -4 and 4.
                        for (int x = -3; x <= 3; x++) {
                            level.setBlock(base.offset(x, 3, 2),
                                    ModBlocks.TRUSS.get().defaultBlockState()
                                            .setValue(net.minecraft.world.level.block
                                                    .RotatedPillarBlock.AXIS,
                                                    net.minecraft.core.Direction.Axis.X), Block.UPDATE_ALL);
                        }
                        // Replaces one floor block at y -1, inside the grass patch.
                        level.setBlock(base.offset(-1, -1, 1),
                                ModBlocks.DISCO_TILE_CHECKER.get().defaultBlockState(), Block.UPDATE_ALL);
                        level.setBlock(base.offset(1, 0, 2),
                                ModBlocks.ACOUSTIC_PANEL.get().defaultBlockState(), Block.UPDATE_ALL);
                    });
                }
            }
            // Wide day shot of the scene, then a closer one of the DJ table.
            case 1765 -> look(mc, pos.getX() + 0.5, pos.getY() + 2.4,
                    pos.getZ() + 17 - 4.2, pos.getX() + 0.5, pos.getY() + 1.0,
                    pos.getZ() + 17.8);
            case 1785 -> shot(mc, "32_bloques_dia");
            case 1787 -> look(mc, pos.getX() + 0.5, pos.getY() + 2.3,
                    pos.getZ() + 17 - 2.4, pos.getX() + 0.5, pos.getY() + 0.8,
                    pos.getZ() + 17.5);
            case 1805 -> shot(mc, "33_mesa_dj_dia");
            default -> { }
        }
    }

    /**
     * The URL test, in ticks after entering the world: the first link of
     * {@code dj_nightclub.urltest} (split on '|') is loaded on deck A and the
     * second, a radio stream, on deck B; then play, seek, pause and EQ.
     */
    private static void urlSequence(Minecraft mc, DJTableBlockEntity table) {
        // The separator is escaped because split takes a regex where a bare | means alternation.
        // urls[0] always exists because URL_TEST is non-empty here; urls[1] is checked before use.
        String[] urls = URL_TEST.split("\\|");
        BlockPos pos = table.getBlockPos();
        switch (ticksInWorld) {
            case 100 -> {
                mc.setScreen(new DJTableScreen(table.getBlockPos()));
                if (mc.screen instanceof DJTableScreen s) {
                    s.loadLinkForTest(urls[0], 0);
                }
                CylaLix.LOGGER.info("[urltest] Cargando archivo en A: {}", urls[0]);
            }
            case 130 -> shot(mc, "11_enlace_descargando");
            case 400 -> {
                CylaLix.LOGGER.info("[urltest] Deck A: fuente={} titulo='{}' duracion={} ms",
                        table.deck(0).source(), table.deck(0).displayName(),
                        table.deck(0).durationMs());
                send("PLAY A (enlace)", DeckActionPacket.simple(pos, 0, DeckAction.PLAY));
                // Third value 0.0 moves the crossfader to one end; at 760 it goes back to 0.5 so
                // both decks are heard.
                ModNetwork.sendToServer(new MixerPacket(pos, 0.9F, 0.9F, 0.0F, 0.8F));
            }
            case 560 -> send("SEEK A 60000 ms",
                    new DeckActionPacket(pos, 0, DeckAction.SEEK, "", "", 60000L));
            case 640 -> {
                if (urls.length > 1 && mc.screen instanceof DJTableScreen s) {
                    s.loadLinkForTest(urls[1], 1);
                }
                CylaLix.LOGGER.info("[urltest] Cargando radio en B: {}",
                        urls.length > 1 ? urls[1] : "-");
            }
            case 760 -> {
                CylaLix.LOGGER.info("[urltest] Deck B: fuente={} directo={} titulo='{}'",
                        table.deck(1).source(), table.deck(1).isLive(),
                        table.deck(1).displayName());
                send("PLAY B (radio)", DeckActionPacket.simple(pos, 1, DeckAction.PLAY));
                ModNetwork.sendToServer(new MixerPacket(pos, 0.9F, 0.9F, 0.5F, 0.8F));
            }
            case 900 -> shot(mc, "12_enlace_radio");
            // The mixer view with both decks.
            case 910 -> {
                if (mc.screen instanceof DJTableScreen s) {
                    s.showMixForTest();
                }
            }
            case 940 -> shot(mc, "13_mezcla_enlace_radio");
            // Transport and EQ on the radio deck B.
            case 980 -> send("PAUSE B (radio)", DeckActionPacket.simple(pos, 1, DeckAction.PAUSE));
            case 1100 -> send("PLAY B (vuelve al directo)",
                    DeckActionPacket.simple(pos, 1, DeckAction.PLAY));
            case 1200 -> send("EQ B: agudos cortados + reverb",
                    new com.cylalix.network.ChannelPacket(pos, 1,
                            com.cylalix.dj.ChannelSettings.DEFAULT.withHigh(0F)
                                    .withFx(com.cylalix.dj.DeckFx.REVERB).withFxMix(0.5F)));
            default -> {
            }
        }
    }

    /**
     * Teleports the player, flying, so the eyes sit at (x,y,z) looking at
     * (tx,ty,tz). Runs on the integrated server; does nothing without one.
     */
    private static void look(Minecraft mc, double x, double y, double z,
                             double tx, double ty, double tz) {
        double dx = tx - x;
        double dy = ty - y;
        double dz = tz - z;
        // Minecraft yaw is 0 toward +Z and 180 toward -Z, hence atan2(-dx, dz). A target straight
        // north (dx 0, dz -1) gives 180. Pitch is negative when looking up: dy 1 over a horizontal
        // distance of 1 gives -45.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy,
                Math.sqrt(dx * dx + dz * dz)));
        IntegratedServer server = mc.getSingleplayerServer();
        // Without an integrated server, when joined to a remote one, the camera does not move.
        if (server == null) {
            return;
        }
        java.util.UUID id = mc.player.getUUID();
        // The teleport runs on the server thread. The UUID is read here on the client and the
        // player looked up again there, which may find nobody, hence the null check.
        server.execute(() -> {
            net.minecraft.server.level.ServerPlayer p =
                    server.getPlayerList().getPlayer(id);
            if (p != null) {
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // Subtracting 1.62, the standing eye height, puts the eyes rather than the feet at
                // y. Flying keeps the player from falling before the shot.
                p.teleportTo(p.serverLevel(), x, y - 1.62, z, yaw, pitch);
            }
        });
    }

    /**
     * Throws NoSuchElementException when no light is tracked, so the steps using it assume at
     * least one light loaded near the player.
     */
    private static com.cylalix.block.entity.ColoredLightBlockEntity firstLight() {
        return ClientTrackedBlockEntities.lights().iterator().next();
    }

    private static void send(String what, com.cylalix.network.ModPacket packet) {
        ModNetwork.sendToServer(packet);
        CylaLix.LOGGER.info("[autotest] orden: {}", what);
    }

    private static void shot(Minecraft mc, String name) {
        // The player name in the file name keeps captures from two instances with different names,
        // such as a LAN host and guest, apart.
        net.minecraft.client.Screenshot.grab(
                mc.gameDirectory,
                "dj_nightclub_" + mc.getUser().getName() + "_" + name + ".png",
                mc.getMainRenderTarget(),
                msg -> CylaLix.LOGGER.info("[autotest] captura: {}",
                        msg.getString()));
    }

    private static DJTableBlockEntity nearestTable(Minecraft mc) {
        DJTableBlockEntity best = null;
        // Only tables within 32 blocks count. Squared distances avoid a square root, 32 * 32 =
        // 1024. Strict < keeps the first of equally near tables. Returns null when none is in
        // range, and every feature that needs a table then waits.
        double bestD = 32 * 32;
        for (DJTableBlockEntity t : ClientTrackedBlockEntities.tables()) {
            double d = t.getBlockPos().distToCenterSqr(mc.player.position());
            if (d < bestD) {
                bestD = d;
                best = t;
            }
        }
        return best;
    }
}
