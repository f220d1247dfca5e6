/*
 * Runs the client screen of a DJ table block, with three views picked by tab: two decks around a
 * mixer, a music library browser with file actions, and a URL loader. Mixer knobs, faders and
 * sliders write straight into the local block entity and set dirty flags; flush then sends
 * MixerPacket and ChannelPacket at a throttled rate, while transport actions go out at once as
 * DeckActionPacket. Each tick closes the screen when the block is gone or the player is too far
 * away, flushes pending values and feeds a rolling peak history. The mouse handlers grab, spin and
 * fling the vinyl or pick a timeline position, and seek locally while cue-previewing or through
 * the server otherwise. Library file operations run asynchronously, and their results are posted
 * back to the main thread as status messages.
 */
package com.cylalix.client.gui;

import com.cylalix.CylaLix;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.client.audio.AudioAnalysis;
import com.cylalix.client.audio.AudioEngine;
import com.cylalix.client.audio.CueMonitor;
import com.cylalix.client.audio.ScratchClient;
import com.cylalix.client.audio.TableChannel;
import com.cylalix.client.audio.WaveformCache;
import com.cylalix.client.external.TrustedHosts;
import com.cylalix.client.external.UrlAudio;
import com.cylalix.client.gui.widget.HeadphoneButton;
import com.cylalix.client.gui.widget.Knob;
import com.cylalix.client.gui.widget.NeonButton;
import com.cylalix.client.gui.widget.NeonSlider;
import com.cylalix.client.gui.widget.TrackListWidget;
import com.cylalix.client.gui.widget.VerticalFader;
import com.cylalix.client.library.LibraryFiles;
import com.cylalix.client.library.MusicLibrary;
import com.cylalix.client.library.TrackInfo;
import com.cylalix.client.share.ShareClient;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.dj.AudioUrls;
import com.cylalix.dj.ChannelSettings;
import com.cylalix.dj.DeckAction;
import com.cylalix.dj.DeckFx;
import com.cylalix.dj.DeckState;
import com.cylalix.dj.SourceType;
import com.cylalix.dj.TrackIds;
import com.cylalix.dj.YouTubeLinks;
import com.cylalix.network.ChannelPacket;
import com.cylalix.network.DeckActionPacket;
import com.cylalix.network.MixerPacket;
import com.cylalix.network.ModNetwork;
import com.mojang.math.Axis;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletionException;
import java.util.function.BiFunction;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * Menü des DJ-Pults: zwei Laufwerke mit dem Mischer dazwischen, dazu die
 * Reiter Bibliothek und Linkplayer.
 *
 * Drei Ansichten teilen sich die Fläche:
 *   - MIX: Laufwerke, Mischer, Zeitleisten und Transport
 *   - LIBRARY: Track-Liste mit Aktionen (Laden/Ordner/Löschen) daneben
 *   - LINK: Laden von Audio-URLs und Öffnen von YouTube-Links
 */
public class DJTableScreen extends ScaledScreen {
    /**
     * Vinyl texture drawn rotated on each deck; the blit below treats it as a 64×64 image.
     */
    private static final ResourceLocation VINYL = CylaLix.id("textures/gui/vinyl.png");
    /**
     * Minimum gap in milliseconds between two throttled flushes; flushNow resets lastSent to 0 so
     * that its flush always passes this check.
     */
    private static final long SEND_INTERVAL_MS = 80;

    /**
     * Immutable copy of the table position; it is the key for the block entity lookup, the local
     * audio channel, the cue monitor and every packet sent.
     */
    private final BlockPos pos;

    /** Die drei Ansichten: Mixen, Bibliothek und Linkplayer. */
    private enum Tab { MIX, LIBRARY, LINK }

    /**
     * Current view; rebuildTab and every render and input branch read it.
     */
    private Tab tab = Tab.MIX;
    /**
     * Panel geometry set in init; the tab views derive all of their positions from these values.
     */
    private int left;
    private int top;
    private int panelW;
    private int panelH;
    /**
     * Content area below the header, tab row and glow line, ending 4 px above the panel bottom.
     */
    private int contentY;
    private int contentH;
    /**
     * waveTop, waveH and masterY are set only by buildMix; waveBounds and the mix rendering read
     * them.
     */
    private int waveTop;
    private int waveH;
    private int masterY;

    /**
     * Holds every widget added through add(); rebuildTab removes exactly these, so the close
     * button, size button and tab buttons from init survive a tab switch.
     */
    private final List<AbstractWidget> tabWidgets = new ArrayList<>();

    // Zustand von Bibliothek und Linkplayer.
    private TrackListWidget trackList;
    /**
     * trackList and urlBox are non-null only while their view is built; rebuildTab nulls them, and
     * the handlers that use them check for null first.
     */
    private EditBox urlBox;

    // Dateiverwaltung: Eingabezeile für Namen und die Ordner-Aktionen.
    private enum Prompt { NONE, NEW_FOLDER, RENAME }

    /**
     * NONE means the name line is hidden; rebuildTab and closePrompt return to NONE.
     */
    private Prompt prompt = Prompt.NONE;
    /**
     * Entry being renamed; null for a new folder.
     */
    private TrackListWidget.Entry promptEntry;
    private EditBox promptBox;
    /**
     * Edit box plus its OK and cancel buttons, shown and hidden together by showPrompt; they are
     * also in tabWidgets, so a tab switch removes them.
     */
    private final List<AbstractWidget> promptWidgets = new ArrayList<>();
    /** Eintrag, der gerade verschoben wird; er landet beim nächsten "Hier ablegen". */
    private TrackListWidget.Entry moving;
    /**
     * Shown only while a move is pending; tick keeps its visibility in step with moving.
     */
    private NeonButton cancelMoveButton;
    /** Rückmeldung zur letzten Aktion, ausgeblendet nach einer Weile. */
    private Component status = Component.empty();
    /**
     * statusColor and statusUntil go with status; statusUntil is a wall-clock time in
     * milliseconds, after which renderStatusLine falls back to its standing hints.
     */
    private int statusColor = 0xFF8A93A6;
    private long statusUntil;

    /** Welches Laufwerk die Bibliothek bzw. der Linkplayer bedient: 0=A, 1=B. */
    private int targetDeck;
    // Solange eine URL geprüft wird, bleiben weitere Ladeversuche ohne Wirkung.
    private boolean linkBusy;
    /** URL, deren Download gerade läuft — für die Fortschrittsanzeige. */
    private String linkPending = "";
    /**
     * One host-approval button per deck in the link view, null in the other views; tick shows each
     * one only while its deck holds an untrusted URL.
     */
    private final NeonButton[] allowButtons = new NeonButton[2];

    // Gedrosseltes Senden von Mischer- und Kanalwerten.
    private boolean mixerDirty;
    /**
     * Per-deck flag for channel settings changed locally but not yet sent; flush clears it once
     * the packet is out.
     */
    private final boolean[] channelDirty = new boolean[2];
    /**
     * Time of the last flush that actually sent something; 0 forces the next flush through.
     */
    private long lastSent;

    /** Ringpuffer der Pegel je Deck für den rollenden Verlauf. */
    private static final int WAVE_HISTORY = 96;
    /**
     * Two rows of WAVE_HISTORY peak samples, one row per deck, written as a ring; wavePos indexes
     * the newest sample.
     */
    private final float[][] wave = new float[2][WAVE_HISTORY];
    private int wavePos;

    /** Breite der kleinen Größen-Schaltfläche. */
    private static final int SIZE_BUTTON_W = 74;

    /**
     * Only stores the position; the layout waits for init, because the screen size is not known
     * yet.
     */
    public DJTableScreen(BlockPos pos) {
        super(Component.translatable("block.dj_nightclub.dj_table"));
        this.pos = pos.immutable();
    }

    /**
     * Looks the block entity up fresh on every call; it is empty when there is no level or the
     * block at pos is not a DJ table, and callers then do nothing or use defaults.
     */
    private Optional<DJTableBlockEntity> table() {
        if (minecraft == null || minecraft.level == null) return Optional.empty();
        return minecraft.level.getBlockEntity(pos) instanceof DJTableBlockEntity t
                ? Optional.of(t) : Optional.empty();
    }

    @Override
    protected void init() {
        // Runs before width and height are read for the layout below.
        applyScale();
        // Bibliothek asynchron einlesen, falls sie noch nie gescannt wurde.
        MusicLibrary lib = MusicLibrary.get();
        // A lastScanMillis of 0 is treated as "never scanned", so opening the screen starts a
        // first scan only when none is running.
        if (lib.lastScanMillis() == 0 && !lib.isScanning()) lib.refresh();

        // The panel is at most 760×440 with at least 4 px margin on each side, centred; for
        // example, a width of 500 gives panelW 492 and left 4.
        panelW = Math.min(width - 8, 760);
        panelH = Math.min(height - 8, 440);
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;

        // Content starts 32 px below the panel top, just under the glow line drawn at top + 30;
        // with panelH 440, contentH is 440 - 4 - 32 = 404.
        contentY = top + 32;
        contentH = top + panelH - 4 - contentY;

        // Close button in the top-right corner.
        addRenderableWidget(new NeonButton(left + panelW - 14, top + 3, 11, 11,
                Component.literal("×"), 0xFFFF4050,
                this::onClose).tooltip(Component.translatable("gui.done")));

        // Size button sits 3 px left of the close button; its label is a supplier, so the text
        // follows cycleScale without a rebuild.
        addRenderableWidget(new NeonButton(left + panelW - 14 - SIZE_BUTTON_W - 3, top + 3,
                SIZE_BUTTON_W, 11,
                () -> Component.translatable(
                        "dj_nightclub.gui.ui_size", scaleLabel()),
                () -> 0xFF8A93A6, this::cycleScale)
                        .tooltip(Component.translatable("dj_nightclub.gui.ui_size.tooltip")));

        // Reiter als Leuchttasten; der aktive ist hervorgehoben.
        Tab[] tabs = Tab.values();
        // Tab buttons are 74 px wide with a 2 px gap, so tab i starts at left + 4 + i * 76; the
        // LINK tab gets the orange accent, and the highlight follows the current tab.
        int tabW = 74;
        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            addRenderableWidget(new NeonButton(left + 4 + i * (tabW + 2), top + 16, tabW, 13,
                    Component.translatable("dj_nightclub.gui.tab." + t.name().toLowerCase(Locale.ROOT)),
                    t == Tab.LINK ? 0xFFFF9A1E : 0xFF00E5FF,
                    () -> switchTab(t)).toggled(() -> tab == t));
        }

        // init also runs again on resize and on rebuildWidgets, so the current tab is rebuilt each
        // time.
        rebuildTab();
    }

    /** Anzeigefaktor: gewählter Wert oder automatisch aus der Fensterhöhe. */
    @Override
    protected double pixelsPerUnit() {
        // A configured factor above 0 is used as is; 0 or below means automatic.
        double chosen = CylaLixConfig.DJ_TABLE_UI_SCALE.get();
        if (chosen > 0) return chosen;
        // Automatic factor: window height / 400, rounded down to a half step, at least 1; 1080 px
        // gives 2.7 → 5.4 → 5 → 2.5, and 720 px gives 1.8 → 3.6 → 3 → 1.5.
        return Math.max(1, Math.floor(Minecraft.getInstance().getWindow().getHeight() / 400.0 * 2) / 2);
    }

    /** Beschriftung der Größen-Schaltfläche: Faktor oder "Auto". */
    private String scaleLabel() {
        double chosen = CylaLixConfig.DJ_TABLE_UI_SCALE.get();
        // A factor of 0 or below shows the translated "auto" text.
        if (chosen <= 0) return tr("dj_nightclub.gui.ui_size.auto");
        // Whole numbers print without decimals; others use a comma as decimal separator, so 1.5
        // shows as "1,5×".
        String n = chosen == Math.floor(chosen) ? String.valueOf((int) chosen) : String.valueOf(chosen).replace('.', ',');
        return n + "×";
    }

    /**
     * Schaltet den Faktor in Halbschritten hoch; oberhalb des GUI-Maßstabs von
     * Minecraft springt er zurück auf Auto.
     */
    private void cycleScale() {
        // The ceiling is Minecraft's current GUI scale; with a GUI scale of 3 the cycle is auto,
        // 1, 1.5, 2, 2.5, 3, and then 3.5 > 3 wraps back to auto (0).
        double max = Minecraft.getInstance().getWindow().getGuiScale();
        double current = CylaLixConfig.DJ_TABLE_UI_SCALE.get();
        double next = current <= 0 ? 1 : current + 0.5;
        if (next > max) next = 0;
        // Saved at once, so the choice persists beyond this screen.
        CylaLixConfig.DJ_TABLE_UI_SCALE.set(next);
        CylaLixConfig.DJ_TABLE_UI_SCALE.save();
        // Die Anordnung wird beim Aufbau berechnet.
        rebuildWidgets();
    }

    /**
     * Stores the new view and rebuilds only the tab widgets; the header stays untouched.
     */
    private void switchTab(Tab t) {
        tab = t;
        rebuildTab();
    }

    /** Baut nur die Bedienelemente des aktiven Reiters neu; die Kopfleiste bleibt. */
    private void rebuildTab() {
        // Removes the previous view's widgets and nulls every reference to them, so that tick,
        // keyPressed and the test entry points see null instead of widgets that are no longer on
        // screen.
        tabWidgets.forEach(this::removeWidget);
        tabWidgets.clear();
        trackList = null;
        urlBox = null;
        promptBox = null;
        promptWidgets.clear();
        // Any open name prompt is dropped, but a pending move (moving) is kept, so a move survives
        // a trip to another tab.
        prompt = Prompt.NONE;
        cancelMoveButton = null;
        allowButtons[0] = allowButtons[1] = null;
        switch (tab) {
            case MIX -> buildMix();
            case LIBRARY -> buildLibrary();
            case LINK -> buildLink();
        }
        // The deck selector exists only in the library and link views, which load onto targetDeck.
        if (tab != Tab.MIX) buildTargetDeckSelector();
    }

    /** Fügt ein Bedienelement zum aktiven Reiter hinzu (wird beim Wechsel entfernt). */
    private <T extends AbstractWidget> T add(T widget) {
        // Adding through here registers the widget in tabWidgets, so rebuildTab can remove it on
        // the next switch.
        tabWidgets.add(widget);
        return addRenderableWidget(widget);
    }

    // ── Mix-Ansicht ──────────────────────────────────────────────────

    private int deckW;
    private int mixX;
    private int mixW;
    private final int[] deckX = new int[2];
    private int rowH;
    private int knobSize = 14;
    private int upperBottom;
    private int bottomTop;

    /**
     * Splits the width into two decks around the mixer and the height into five knob rows, the FX
     * block, master and crossfader, and the bottom strip with timeline.
     */
    private void buildMix() {
        int gap = 4;
        // Mischpult mit etwa 40 % der Breite, der Rest gehört den beiden Laufwerken.
        mixW = Mth.clamp(panelW * 40 / 100, 170, 280);
        deckW = (panelW - mixW - gap * 4) / 2;
        deckX[0] = left + gap;
        mixX = deckX[0] + deckW + gap;
        deckX[1] = mixX + mixW + gap;

        // Feste Höhen und der Verlauf unten; die fünf Reglerzeilen teilen sich den Rest.
        int fixed = 93;
        // Example with contentH 404: wantWave = 44 → 40, bottomH = 81, rowH = (404 - 81 - 4 - 93)
        // / 5 = 45 → 34, and knobSize = 24 → 20.
        int wantWave = Mth.clamp(contentH / 9, 22, 40);  // Platz für den Frequenzverlauf
        int bottomH = 41 + wantWave;                     // + Zeitangaben, Info, Transport
        rowH = Mth.clamp((contentH - bottomH - 4 - fixed) / 5, 18, 34);
        // Knopfgröße folgt der Zeilenhöhe.
        knobSize = Mth.clamp(rowH - 10, 14, 20);
        // Sum of the column height: header 14, five knob rows, FX button row 17, a knob and its 12
        // px label; with the numbers above this is contentY + 233, so masterY is contentY + 235.
        int fxLabelsEnd = contentY + 14 + rowH * 5 + 17 + knobSize + 12;
        masterY = fxLabelsEnd + 2;
        // The upper boxes end where the bottom strip begins, but never above the master slider and
        // crossfader (15 + 13 px); in the example this is max(contentY + 263, contentY + 319) =
        // contentY + 319.
        upperBottom = Math.max(masterY + 15 + 13, contentY + contentH - bottomH - 4);
        bottomTop = upperBottom + 4;
        // 41 px of time line, info line and transport row sit above the timeline, matching the 41
        // in bottomH; in the example waveTop is contentY + 364 and waveH is 40, equal to wantWave.
        waveTop = bottomTop + 10 + 11 + 17 + 3;
        waveH = contentY + contentH - waveTop;

        for (int d = 0; d < 2; d++) buildDeck(d);
        buildMixer();
    }

    /** Ein Laufwerksbaustein: Kopf, Platte und Transportleiste unten. */
    private void buildDeck(int d) {
        int x = deckX[d];
        int y = contentY;
        int w = deckW;
        int accent = Theme.deckAccent(d);
        // Transport row 21 px below bottomTop, under the time and info lines drawn by renderDeck.
        int by = bottomTop + 21;
        buttonsY[d] = by;

        // --- Mitte: quadratische Platte ---
        int areaTop = y + 28;
        int areaBottom = upperBottom - 4;
        // Vinyl side = the smaller of deck width minus 12 and the free height, at least 24; with
        // deckW 232 and a free height of 287 this is 220, centred in the free area.
        int v = Math.max(24, Math.min(w - 12, areaBottom - areaTop));
        vinylSize[d] = v;
        vinylCX[d] = x + w / 2;
        vinylCY[d] = areaTop + (areaBottom - areaTop) / 2;

        // --- Laufwerksleiste: direkte Transportgruppe ---
        int[] half = waveBounds(d);
        // Fünf Transportknöpfe über der Verlaufsanzeige: vorheriger Titel, Abspielen,
        // Stopp, nächster Titel, Auswurf.
        int bw = (half[2] - 8) / 5;

        // --- Tempo über dem Verlauf ---
        int tx = half[0] + 30;
        // The slider leaves 30 px on the left for the elapsed time, and 34 px plus 14 px on the
        // right for the remaining time and the reset button.
        int tw = half[2] - 30 - 34 - 14;
        // Slider value 0..1 maps to tempo 0.75..1.25, so tempo 1.0 sits at the centre mark; a
        // value of 0.7 means tempo 1.10 and shows "+10.0%". Dragging only records tempoDrag, and
        // the packet goes out from the release callback.
        add(new NeonSlider(tx, bottomTop - 2, tw, 11,
                tr("dj_nightclub.gui.tempo"),
                accent,
                () -> table().map(t -> (double) ((t.deck(d).tempo() - 0.75f) / 0.5f)).orElse(0.5),
                tv -> tempoDrag[d] = (float) (0.75 + tv * 0.5),
                () -> sendTempo(d, tempoDrag[d]),
                tv -> String.format("%+.1f%%", (0.75 + tv * 0.5 - 1.0) * 100))
                .centerMark());
        // Reset sends tempo 1.0 straight to the server.
        add(new NeonButton(tx + tw + 2, bottomTop - 2, 11, 11,
                Component.literal("↺"), 0xFF8A93A6, () -> sendTempo(d, 1.0f))
                .tooltip(Component.translatable("dj_nightclub.gui.reset",
                        tr("dj_nightclub.gui.tempo"))));

        // Kopfhörer direkt hinter der Laufwerksbeschriftung.
        add(new HeadphoneButton(x + 6 + font.width(Component.translatable(
                        "dj_nightclub.gui.deck", d == 0 ? "A" : "B")) + 4, y + 2,
                accent, () -> CueMonitor.isActive(pos, d),
                () -> toggleCue(d),
                Component.translatable("dj_nightclub.gui.cue.tooltip")));
        // Transport buttons are laid left to right, each bw + 2 px after the previous one.
        int bx = half[0];
        add(new NeonButton(bx, by, bw, 15, Component.literal("|◀"), accent,
                () -> skipTrack(d, -1)).tooltip(Component.translatable("dj_nightclub.gui.prev")));
        bx += bw + 2;
        // Label and highlight follow the deck playing or its cue preview playing, matching what
        // playPause will toggle.
        add(new NeonButton(bx, by, bw, 15,
                () -> Component.literal(isPlaying(d) || previewPlaying(d) ? "❚❚" : "▶"),
                () -> accent, () -> playPause(d)).toggled(() -> isPlaying(d) || previewPlaying(d))
                .tooltip(Component.translatable("dj_nightclub.gui.play_pause")));
        bx += bw + 2;
        add(new NeonButton(bx, by, bw, 15, Component.literal("■"), accent,
                () -> stopDeck(d)).tooltip(Component.translatable("dj_nightclub.gui.stop")));
        bx += bw + 2;
        add(new NeonButton(bx, by, bw, 15, Component.literal("▶|"), accent,
                () -> skipTrack(d, 1)).tooltip(Component.translatable("dj_nightclub.gui.next")));
        bx += bw + 2;
        // Eject goes straight to the server; nothing is changed locally.
        add(new NeonButton(bx, by, bw, 15, Component.literal("⏏"), accent,
                () -> sendDeck(d, DeckAction.EJECT)).tooltip(Component.translatable("dj_nightclub.gui.eject")));
    }

    /**
     * Returns {x, y, width, height} of a deck's timeline: the inner panel width minus a 4 px gap,
     * halved, with deck 1 starting half + 4 px after deck 0; the height is at least 10.
     */
    private int[] waveBounds(int d) {
        int half = (panelW - 8 - 4) / 2;
        return new int[] { left + 4 + d * (half + 4), waveTop, half, Math.max(10, waveH - 2) };
    }

    // ── Mischer (liegt zwischen den Spielern) ────────────────────────

    private final int[] buttonsY = new int[2];
    /** Mittelpunkt und Seitenlänge des Vinyls je Deck. */
    private final int[] vinylCX = new int[2];
    private final int[] vinylCY = new int[2];
    private final int[] vinylSize = new int[2];

    /**
     * Converts both ways between rotation and playback position: rendering turns posMs into an
     * angle, and dragging turns an angle into milliseconds, so a 90° drag moves 450 ms.
     */
    private static final double MS_PER_TURN = 1800.0;    // 1,8 Sekunden pro Umdrehung
    /**
     * Entry waiting for the delete confirmation; confirmDelete consumes it, and cancelling the
     * dialog clears it.
     */
    private TrackListWidget.Entry pendingDelete;

    /**
     * scratchDeck is -1 when no vinyl is held; scratchAngle is the last pointer angle in radians
     * around the vinyl centre, and scratchPosMs is the scrubbed position.
     */
    private int scratchDeck = -1;
    private double scratchAngle;
    private double scratchPosMs;
    /**
     * Timeline drag: deck and target position; the seek happens only on release.
     */
    private int waveDragDeck = -1;
    private long waveDragMs;

    /** Greifen und Auslaufen der Platte nach dem Loslassen. */
    private double scratchVel;          // Abspielgeschwindigkeit relativ, 1 = normal
    /**
     * 0 means "no earlier drag sample", so the first drag after a grab sets the time without
     * computing a speed.
     */
    private long lastDragNanos;
    private boolean flinging;           // läuft noch aus, Maus schon losgelassen
    private long lastFlingNanos;

    /**
     * Zeitkonstante in Sekunden, mit der eine geworfene Platte zur
     * Ruhegeschwindigkeit zurückkehrt.
     */
    private static final double FLING_TAU = 0.6;

    /** Mischer: Gain, EQ, Filter und FX je Kanal, Fader, Master und Crossfader. */
    private void buildMixer() {
        // With mixW 280 each strip is 137 px wide.
        int stripW = (mixW - 6) / 2;
        int knob = knobSize;

        // --- EQ und Trim je Strip, FX-Block darunter ---
        for (int d = 0; d < 2; d++) {
            int dd = d;
            int accent = Theme.deckAccent(d);
            int sx = mixX + 3 + d * stripW;
            // Regler von A an der linken, von B an der rechten Außenkante; die Fader
            // liegen innen.
            int knobX = d == 0 ? sx + 4 : sx + stripW - 4 - knob;
            int faderX = d == 0 ? sx + stripW - 16 : sx + 4;

            Knob[] eq = new Knob[5];
            int ky = contentY + 14;
            // Gain und Dreiband-EQ untereinander.
            eq[0] = knob(knobX, ky, knob, "GAIN", 0xFFE8ECF4, 0.5, true, dd,
                    ChannelSettings::gain, ChannelSettings::withGain,
                    v -> String.format("%+.1f dB", (v - 0.5) * 24));
            eq[1] = knob(knobX, ky + rowH, knob, "HIGH", accent, 0.5, true, dd,
                    ChannelSettings::high, ChannelSettings::withHigh, DJTableScreen::eqLabel);
            eq[2] = knob(knobX, ky + rowH * 2, knob, "MID", accent, 0.5, true, dd,
                    ChannelSettings::mid, ChannelSettings::withMid, DJTableScreen::eqLabel);
            eq[3] = knob(knobX, ky + rowH * 3, knob, "LOW", accent, 0.5, true, dd,
                    ChannelSettings::low, ChannelSettings::withLow, DJTableScreen::eqLabel);
            // Ein Knopf für Tief- und Hochpass: Mitte aus, links Tiefpass, rechts Hochpass.
            eq[4] = knob(knobX, ky + rowH * 4, knob, "FILTER", 0xFFFF9A1E, 0.5, true, dd,
                    ChannelSettings::filter, ChannelSettings::withFilter, v -> {
                        if (Math.abs(v - 0.5) < 0.03) return "OFF";
                        String kind = v < 0.5 ? "LPF " : "HPF ";
                        return kind + Math.round(Math.abs(v - 0.5) * 200) + "%";
                    });

            // Rücksprungknöpfe neben den Reglern.
            int resetX = d == 0 ? sx + stripW - 16 - 5 - 11 : sx + 4 + knob + 3 + 2;
            for (int i = 0; i < eq.length; i++) {
                add(eq[i]);
                // The 10 px reset button is vertically centred on its knob via (knob - 10) / 2.
                resetButton(eq[i], resetX, ky + rowH * i + (knob - 10) / 2);
            }

            // --- Lautstärkenregelung ---
            int faderTop = contentY + 14;
            // The fader spans the same five rows as the knobs, minus 4 px.
            int faderH = rowH * 5 - 4;
            // Moving the fader writes the volume into the local deck state at once and marks the
            // mixer dirty; tick sends it throttled, and the release callback flushes at once.
            // Without a table the fader shows 0.8.
            add(new VerticalFader(faderX, faderTop, 12, faderH, "Fader " + (d == 0 ? "A" : "B"),
                    accent,
                    () -> table().map(t -> (double) t.deck(dd).volume()).orElse(0.8),
                    v -> table().ifPresent(t -> {
                        t.deck(dd).setVolume((float) v);
                        mixerDirty = true;
                    }), this::flushNow));

            // --- Effektwahl und ihre beiden Regler unter dem EQ ---
            int fy = ky + rowH * 5;
            add(new NeonButton(sx + 3, fy, stripW - 6, 13,
                    () -> Component.literal("FX: ")
                            .append(Component.translatable(channel(dd).fx().translationKey())),
                    () -> channel(dd).fx() == DeckFx.NONE ? 0xFF8A93A6 : 0xFFFF28C8,
                    () -> updateChannel(dd, c -> c.withFx(c.fx().next()), true))
                    .toggled(() -> channel(dd).fx() != DeckFx.NONE)
                    .tooltip(Component.translatable("dj_nightclub.gui.fx.tooltip")));
            // PARAM and D/W sit 17 px below the FX button and are unipolar, unlike the EQ knobs.
            int fky = fy + 17;
            Knob param = add(knob(sx + 6, fky, knob, "PARAM", 0xFFFF28C8, 0.5, false, dd,
                    ChannelSettings::fxParam, ChannelSettings::withFxParam,
                    v -> Math.round(v * 100) + "%"));
            resetButton(param, sx + 6 + knob + 2, fky + 2);
            Knob mix = add(knob(sx + stripW / 2 + 4, fky, knob, "D/W", 0xFFFF28C8, 0.5, false, dd,
                    ChannelSettings::fxMix, ChannelSettings::withFxMix,
                    v -> Math.round(v * 100) + "%"));
            resetButton(mix, sx + stripW / 2 + 4 + knob + 2, fky + 2);
        }

        // --- Hauptlautstärke und Überblendung liegen bündig untereinander. ---
        int by = masterY;
        add(new NeonSlider(mixX + 4, by, mixW - 8, 12, tr("dj_nightclub.gui.master"), 0xFFFF9A1E,
                () -> table().map(t -> (double) t.getMaster()).orElse(0.8),
                v -> table().ifPresent(t -> { t.setMaster((float) v); mixerDirty = true; }),
                this::flushNow, NeonSlider::percent));
        // The crossfader shows "A" as its label and "B" as its value text, so the two ends are
        // marked; 0.5 is the default without a table.
        add(new NeonSlider(mixX + 4, by + 15, mixW - 8, 12, "A", 0xFFE8ECF4,
                () -> table().map(t -> (double) t.getCrossfader()).orElse(0.5),
                v -> table().ifPresent(t -> { t.setCrossfader((float) v); mixerDirty = true; }),
                this::flushNow, v -> "B")
                .centerMark());
    }

    /** Rücksprungknopf für einen Regler. */
    private void resetButton(Knob k, int x, int y) {
        // Tooltip names the knob through its label; what a reset does is left to Knob.reset.
        add(new NeonButton(x, y, 10, 10, Component.literal("↺"), 0xFF8A93A6, k::reset)
                .tooltip(Component.translatable("dj_nightclub.gui.reset", k.label())));
    }

    /** Lesbare Anzeige für einen EQ-Band-Wert. */
    private static String eqLabel(double v) {
        // At 0.02 or below the band reads KILL, and within 0.016 of the centre it reads 0 dB.
        if (v <= 0.02) return "KILL";
        if (Math.abs(v - 0.5) < 0.016) return "0 dB";
        // Boosts rise linearly to +6 dB at 1.0, while cuts follow a curve down to -36 dB at 0;
        // 0.75 gives +3.0 dB and 0.25 gives -36·0.5^1.3 ≈ -14.6 dB.
        double db = v >= 0.5 ? (v - 0.5) * 12 : -36 * Math.pow((0.5 - v) * 2, 1.3);
        return String.format("%+.1f dB", db);
    }

    /** Baut einen Mischer-Regler, verbunden mit der Bus-Einstellung je Strip. */
    private Knob knob(int x, int y, int size, String label, int accent, double def, boolean bipolar,
            int deck, Function<ChannelSettings, Float> getter,
            BiFunction<ChannelSettings, Float, ChannelSettings> setter,
            DoubleFunction<String> fmt) {
        // The getter reads the deck's current channel settings on every frame; changes go through
        // updateChannel without an immediate send, so tick throttles them, and the release
        // callback flushes.
        return new Knob(x, y, size, label, accent, def, bipolar,
                () -> getter.apply(channel(deck)),
                v -> updateChannel(deck, c -> setter.apply(c, (float) v), false),
                this::flushNow, fmt);
    }

    private ChannelSettings channel(int deck) {
        // Falls back to ChannelSettings.DEFAULT when the block entity is gone, so the knobs still
        // have values to show.
        return table().map(t -> t.deck(deck).channel()).orElse(ChannelSettings.DEFAULT);
    }

    /** Setzt eine Bus-Einstellung lokal (sofort hörbar) und markiert sie für den Server. */
    private void updateChannel(int deck, UnaryOperator<ChannelSettings> change, boolean sendNow) {
        // The change function maps the old settings to new ones, which replace the deck's settings
        // locally. Without a table nothing is marked, and flushNow then returns early in flush.
        table().ifPresent(t -> {
            t.deck(deck).setChannel(change.apply(t.deck(deck).channel()));
            channelDirty[deck] = true;
        });
        if (sendNow) flushNow();
    }

    // ── Zielspieler-Wahl (Bibliothek und Linkplayer) ─────────────────

    private void buildTargetDeckSelector() {
        for (int d = 0; d < 2; d++) {
            final int dd = d;
            // Two 58 px buttons at the right end of the tab row; a click only changes targetDeck,
            // and nothing is sent.
            add(new NeonButton(left + panelW - 4 - 120 + d * 60, top + 16, 58, 13,
                    Component.translatable("dj_nightclub.gui.target_deck", d == 0 ? "A" : "B"),
                    Theme.deckAccent(d), () -> targetDeck = dd).toggled(() -> targetDeck == dd)
                    .tooltip(Component.translatable("dj_nightclub.gui.target_deck.tooltip")));
        }
    }

    // ── Bibliothek ───────────────────────────────────────────────────

    private void buildLibrary() {
        // Full content width: the list on the left, and a 96 px action column on the right
        // separated by 4 px.
        int x = left + 4;
        int y = contentY;
        int w = panelW - 8;
        int h = contentH;

        int sideW = 96;
        int listW = w - sideW - 4;

        MusicLibrary lib = MusicLibrary.get();
        // The list pulls tracks and folders from the library through suppliers, loads a track
        // through loadTrack and passes drag-and-drop moves to moveEntry; the marked path is the
        // pending move, or empty when there is none.
        trackList = add(new TrackListWidget(
                x, y, listW, h - 14, lib::tracks, lib::folders, this::loadTrack, this::moveEntry)
                .marked(() -> moving == null ? "" : moving.path()));

        int bx = x + w - sideW;
        add(new NeonButton(bx, y, sideW, 16,
                () -> Component.translatable(
                        "dj_nightclub.gui.load", targetDeck == 0 ? "A" : "B"),
                () -> Theme.deckAccent(targetDeck), () -> {
                    // Without a selected track, only a warning is shown.
                    TrackInfo t = trackList.selected();
                    if (t == null) {
                        setStatus(Component.translatable("dj_nightclub.status.select_track"),
                                0xFFFF9A1E);
                    } else {
                        loadTrack(t);
                    }
                }).tooltip(Component.translatable("dj_nightclub.gui.load.tooltip")));
        add(new NeonButton(bx, y + 20, sideW, 16,
                Component.translatable("dj_nightclub.gui.refresh"), 0xFF7CFF50, this::refreshLibrary));
        add(new NeonButton(bx, y + 40, sideW, 16,
                Component.translatable("dj_nightclub.gui.open_folder"), 0xFFFF9A1E, () -> {
                    // Nothing opens when the library directory cannot be ensured.
                    if (!lib.ensureDirectory()) return;
                    // Den geöffneten Unterordner zeigen, sonst den Wurzelordner.
                    Path dir;
                    try {
                        // A folder that cannot be resolved (LibraryFiles.Failure) falls back to
                        // the library root.
                        dir = LibraryFiles.folder(lib.directory(), trackList.folder());
                    } catch (LibraryFiles.Failure failure) {
                        dir = lib.directory();
                    }
                    Util.getPlatform().openPath(dir);
                }));

        // The file actions start 66 px down, leaving a 10 px gap after the first three buttons.
        int oy = y + 66;
        add(new NeonButton(bx, oy, sideW, 16,
                Component.translatable("dj_nightclub.gui.new_folder"), 0xFF00E5FF,
                () -> openPrompt(Prompt.NEW_FOLDER, null))
                .tooltip(Component.translatable("dj_nightclub.gui.new_folder.tooltip")));
        add(new NeonButton(bx, oy + 20, sideW, 16,
                Component.translatable("dj_nightclub.gui.rename"), 0xFF00E5FF, () -> {
                    TrackListWidget.Entry e = trackList.selectedEntry();
                    if (e == null) {
                        setStatus(Component.translatable("dj_nightclub.status.select_item"), 0xFFFF9A1E);
                    } else {
                        openPrompt(Prompt.RENAME, e);
                    }
                }).tooltip(Component.translatable("dj_nightclub.gui.rename.tooltip")));
        // The same button marks an entry and then drops it; its label and colour follow moving.
        add(new NeonButton(bx, oy + 40, sideW, 16,
                () -> Component.translatable(moving == null
                        ? "dj_nightclub.gui.move" : "dj_nightclub.gui.move_here"),
                () -> moving == null ? 0xFF00E5FF : 0xFF7CFF50, this::pressMove)
                .tooltip(Component.translatable("dj_nightclub.gui.move.tooltip")));
        add(new NeonButton(bx, oy + 60, sideW, 16,
                Component.translatable("dj_nightclub.gui.delete"), 0xFFFF4050,
                this::pressDelete).tooltip(Component.translatable("dj_nightclub.gui.delete.tooltip")));
        // Clears the pending move without touching any file.
        cancelMoveButton = add(new NeonButton(bx, oy + 86, sideW, 16,
                Component.translatable("gui.cancel"), 0xFFFF9A1E, () -> {
                    moving = null;
                    setStatus(Component.translatable("dj_nightclub.status.move_cancelled"),
                            0xFF8A93A6);
                }));
        // Starts visible if a move survived the tab switch.
        cancelMoveButton.visible = moving != null;

        // Eingabezeile für Namen, erscheint nur während einer Aktion.
        int py = y + h - 13;
        int labelW = Math.max(font.width(tr("dj_nightclub.gui.rename_label")),
                font.width(tr("dj_nightclub.gui.new_folder_label"))) + 6;
        // The box leaves 124 px for the two 60 px buttons and their gaps.
        promptBox = add(new EditBox(font, x + labelW + 1, py + 1, listW - labelW - 2 - 124, 12,
                Component.translatable("dj_nightclub.gui.name")));
        // Input length is capped at LibraryFiles.MAX_NAME.
        promptBox.setMaxLength(LibraryFiles.MAX_NAME);
        promptWidgets.add(promptBox);
        promptWidgets.add(add(new NeonButton(x + listW - 122, py, 60, 13,
                Component.translatable("gui.ok"), 0xFF7CFF50, this::confirmPrompt)));
        promptWidgets.add(add(new NeonButton(x + listW - 60, py, 60, 13,
                Component.translatable("gui.cancel"), 0xFFFF4050, this::closePrompt)));
        // The prompt stays hidden until openPrompt is called.
        showPrompt(false);
    }

    private void showPrompt(boolean show) {
        // Besides visibility, keyboard focus moves into the box when shown and is cleared when
        // hidden.
        for (AbstractWidget w : promptWidgets) w.visible = show;
        if (promptBox != null) {
            promptBox.setFocused(show);
            setFocused(show ? promptBox : null);
        }
    }

    /** Öffnet die Eingabezeile für Neuen Ordner bzw. Umbenennen. */
    private void openPrompt(Prompt kind, TrackListWidget.Entry entry) {
        // Does nothing outside the library view (promptBox null) or when renaming an entry that a
        // deck has loaded.
        if (promptBox == null) return;
        if (kind == Prompt.RENAME && inUse(entry)) return;
        prompt = kind;
        promptEntry = entry;
        // Rename starts from the folder name, or from the track's display name derived from its
        // path; a new folder starts empty.
        promptBox.setValue(kind == Prompt.RENAME
                ? (entry.isFolder() ? entry.name() : TrackIds.displayName(entry.path())) : "");
        promptBox.setHint(Component.translatable(kind == Prompt.RENAME
                ? "dj_nightclub.gui.rename_hint" : "dj_nightclub.gui.new_folder_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        showPrompt(true);
    }

    private void closePrompt() {
        prompt = Prompt.NONE;
        promptEntry = null;
        showPrompt(false);
    }

    private void confirmPrompt() {
        if (prompt == Prompt.NONE || trackList == null) return;
        // Name, entry and folder are captured before closePrompt runs, because the file operation
        // runs later on another thread while closePrompt clears promptEntry at once.
        String name = promptBox.getValue();
        TrackListWidget.Entry e = promptEntry;
        String folder = trackList.folder();
        if (prompt == Prompt.NEW_FOLDER) {
            // New folders are created inside the folder currently open in the list.
            runLibraryOp(root -> LibraryFiles.createFolder(root, folder, name),
                    "dj_nightclub.status.folder_created");
        } else if (e != null) {
            runLibraryOp(root -> LibraryFiles.rename(root, e.path(), e.isFolder(), name),
                    "dj_nightclub.status.renamed");
        }
        closePrompt();
    }

    /**
     * Zweistufig: erst den Eintrag markieren, dann im geöffneten Zielordner
     * erneut drücken.
     */
    private void pressMove() {
        // First press: the selected entry becomes moving; second press: moving goes into the
        // folder open at that moment and is cleared first, so a failed move does not leave the
        // mark in place.
        if (trackList == null) return;
        if (moving == null) {
            TrackListWidget.Entry e = trackList.selectedEntry();
            if (e == null) {
                setStatus(Component.translatable("dj_nightclub.status.select_item"), 0xFFFF9A1E);
                return;
            }
            if (inUse(e)) return;
            moving = e;
            setStatus(Component.translatable("dj_nightclub.status.move_pick", e.name()),
                    0xFF00E5FF);
        } else {
            TrackListWidget.Entry e = moving;
            moving = null;
            moveEntry(e, trackList.folder());
        }
    }

    /** Verschiebt {@code e} in den angegebenen Ordner (auch beim Ziehen mit der Maus). */
    private void moveEntry(TrackListWidget.Entry e, String targetFolder) {
        // Refused while the entry or a track inside it is on a deck.
        if (inUse(e)) return;
        // A drag-and-drop of the marked entry also ends the two-step move, so no stale mark stays.
        if (moving != null && moving.path().equals(e.path())) moving = null;
        runLibraryOp(root -> LibraryFiles.move(root, e.path(), e.isFolder(), targetFolder),
                "dj_nightclub.status.moved");
    }

    /** Löscht den markierten Eintrag; nur volle Ordner fragen vorher nach. */
    private void pressDelete() {
        if (trackList == null) return;
        TrackListWidget.Entry e = trackList.selectedEntry();
        if (e == null) {
            setStatus(Component.translatable("dj_nightclub.status.select_item"), 0xFFFF9A1E);
            return;
        }
        if (inUse(e)) return;
        // Nur ein voller Ordner fragt nach.
        boolean full;
        try {
            // Only folders are checked for contents; a failure while checking is reported and the
            // deletion stops.
            full = e.isFolder() && LibraryFiles.hasContents(MusicLibrary.get().directory(), e.path());
        } catch (LibraryFiles.Failure f) {
            setStatus(Component.translatable(f.key(), (Object[]) f.args()), 0xFFFF4050);
            return;
        }
        // Files and empty folders are deleted without asking.
        if (!full) {
            deleteNow(e);
            return;
        }
        pendingDelete = e;
        // The confirmation replaces this screen; its callback first puts this screen back, which
        // runs init again and rebuilds the tab, and only then deletes or drops pendingDelete.
        minecraft.setScreen(new ConfirmScreen(yes -> {
            minecraft.setScreen(this);
            if (yes) confirmDelete();
            else pendingDelete = null;
        }, Component.translatable("dj_nightclub.gui.delete_confirm_title", e.name()),
                Component.translatable("dj_nightclub.gui.delete_confirm_text", e.count()),
                Component.translatable("dj_nightclub.gui.delete_confirm_yes").withStyle(ChatFormatting.RED),
                CommonComponents.GUI_CANCEL));
    }

    private void confirmDelete() {
        // pendingDelete is cleared before deleting, so a second confirmation does nothing.
        TrackListWidget.Entry e = pendingDelete;
        pendingDelete = null;
        if (e != null) deleteNow(e);
    }

    private void deleteNow(TrackListWidget.Entry e) {
        // Appending "/" keeps sibling names apart: deleting "mix" clears a pending move of
        // "mix/intro.mp3" but not of "mixes/x.mp3".
        if (moving != null && (moving.path().equals(e.path())
                || moving.path().startsWith(e.path() + "/"))) moving = null;
        // The deleted entry's name is passed for the message, so on success the list selection is
        // left alone.
        runLibraryOp(root -> LibraryFiles.delete(root, e.path(), e.isFolder()),
                "dj_nightclub.status.deleted", e.name());
    }

    /**
     * Prüft, ob der Eintrag (oder bei Ordnern ein Titel darin) gerade auf einem
     * Laufwerk liegt, und meldet das im Status.
     */
    private boolean inUse(TrackListWidget.Entry e) {
        Optional<DJTableBlockEntity> t = table();
        // Without a block entity nothing counts as in use.
        if (t.isEmpty()) return false;
        for (int d = 0; d < 2; d++) {
            DeckState s = t.get().deck(d);
            // Only decks playing a local library file are compared; URL and YouTube ids are never
            // library paths.
            if (s.source() != SourceType.LOCAL_FILE) continue;
            String id = s.trackId();
            // A folder counts as in use when a deck's track id lies under its path plus "/", using
            // the same prefix rule as deleteNow.
            if (id.equals(e.path()) || (e.isFolder() && id.startsWith(e.path() + "/"))) {
                setStatus(Component.translatable("dj_nightclub.status.in_use", d == 0 ? "A" : "B"),
                        0xFFFF9A1E);
                return true;
            }
        }
        return false;
    }

    private void runLibraryOp(MusicLibrary.FileOp op, String doneKey) {
        runLibraryOp(op, doneKey, null);
    }

    /**
     * Führt eine Dateioperation der Bibliothek asynchron aus und meldet das Ergebnis
     * im Hauptthread.
     */
    private void runLibraryOp(MusicLibrary.FileOp op, String doneKey, String shownName) {
        // The "working" status shows at once; the operation runs asynchronously in
        // MusicLibrary.modify and completes on another thread.
        setStatus(Component.translatable("dj_nightclub.status.working"), 0xFF8A93A6);
        MusicLibrary.get().modify(op).whenComplete((newPath, err) -> {
            // Once Minecraft is gone, the result is dropped; otherwise it is posted to the main
            // thread, where widgets and status may be touched.
            if (minecraft == null) return;
            minecraft.execute(() -> {
                if (err != null) {
                    // Completion errors are usually wrapped in CompletionException, so the cause
                    // is unwrapped to reach a LibraryFiles.Failure with its own message key and
                    // arguments.
                    Throwable cause = err instanceof CompletionException && err.getCause() != null
                            ? err.getCause() : err;
                    if (cause instanceof LibraryFiles.Failure f) {
                        setStatus(Component.translatable(f.key(), (Object[]) f.args()),
                                0xFFFF4050);
                    } else {
                        setStatus(Component.translatable("dj_nightclub.library.err.io",
                                String.valueOf(cause.getMessage())), 0xFFFF4050);
                    }
                    return;
                }
                // On success the message names either the given name or the file name of the
                // returned path.
                setStatus(Component.translatable(doneKey,
                        shownName != null ? shownName : LibraryFiles.fileName(newPath)),
                        0xFF7CFF50);
                // Neue und umbenannte Einträge gleich markieren.
                if (trackList != null && shownName == null) trackList.select(newPath);
            });
        });
    }

    // ── Linkplayer ───────────────────────────────────────────────────

    private void buildLink() {
        int x = left + 4;
        int y = contentY;
        int w = panelW - 8;

        // The URL field leaves 200 px on the right for the two 98 px buttons.
        urlBox = add(new EditBox(font, x + 1, y + 1, w - 2 - 200, 14,
                Component.translatable("dj_nightclub.gui.link_url")));
        // Input length is capped at 1000 characters.
        urlBox.setMaxLength(1000);
        urlBox.setHint(Component.translatable("dj_nightclub.gui.link_hint")
                .withStyle(ChatFormatting.DARK_GRAY));

        add(new NeonButton(x + w - 198, y, 98, 16,
                () -> Component.translatable(
                        "dj_nightclub.gui.load", targetDeck == 0 ? "A" : "B"),
                () -> Theme.deckAccent(targetDeck), this::loadLink)
                .tooltip(Component.translatable("dj_nightclub.gui.link_load.tooltip")));
        // Extrahiert die Video-ID und öffnet das Video nach Bestätigung außerhalb
        // von Minecraft.
        add(new NeonButton(x + w - 98, y, 98, 16,
                Component.translatable("dj_nightclub.gui.youtube_open"), 0xFFFF2A2A,
                () -> {
                    // Only a video id that can be extracted is opened, and only as a rebuilt watch
                    // URL behind Minecraft's link confirmation; any other input just shows an
                    // error.
                    Optional<String> id = YouTubeLinks.extractVideoId(urlBox.getValue());
                    if (id.isPresent()) {
                        ConfirmLinkScreen.confirmLinkNow(
                                this, YouTubeLinks.watchUrl(id.get()), true);
                    } else {
                        setStatus(Component.translatable("dj_nightclub.status.youtube_invalid"), 0xFFFF4050);
                    }
                }).tooltip(Component.translatable("dj_nightclub.gui.youtube_open.tooltip")));

        // Je Laufwerk ein Freigabeknopf für einen noch nicht vertrauten Host,
        // ausgeblendet solange es keinen gibt.
        for (int d = 0; d < 2; d++) {
            final int dd = d;
            // The two approval buttons are stacked in the bottom-right corner, one 11 px row per
            // deck; their label reads the host on every frame.
            allowButtons[d] = add(new NeonButton(x + w - 200, contentY + contentH - 22 + d * 11,
                    200, 10,
                    () -> Component.translatable(
                            "dj_nightclub.gui.link_allow", untrustedHost(dd)),
                    () -> 0xFF7CFF50, () -> {
                        String host = untrustedHost(dd);
                        // An empty host means the button has nothing to approve, so the click is
                        // ignored.
                        if (!host.isEmpty()) {
                            TrustedHosts.trust(host);
                            setStatus(Component.translatable("dj_nightclub.chat.url_allowed", host),
                                    0xFF7CFF50);
                        }
                    }));
            allowButtons[d].visible = false;
        }
    }

    /** Host der URL auf dem Laufwerk, falls ihm noch nicht vertraut wird, sonst leer. */
    private String untrustedHost(int d) {
        // Empty without a table, for non-URL sources, or when the host is already trusted; tick
        // uses an empty result to hide the matching approval button.
        return table().map(t -> {
            DeckState s = t.deck(d);
            if (s.source() != SourceType.URL) return "";
            String host = AudioUrls.host(s.trackId());
            return TrustedHosts.isTrusted(host) ? "" : host;
        }).orElse("");
    }

    // ── Transport (immer schnell raus zum Server) ────────────────────

    private boolean isPlaying(int d) {
        // Reads the server-synced deck state; it is false without a table.
        return table().map(t -> t.deck(d).isPlaying()).orElse(false);
    }

    private void sendDeck(int d, DeckAction action) {
        // Only asks the server; the deck state is not changed locally here.
        ModNetwork.sendToServer(DeckActionPacket.simple(pos, d, action));
    }

    /** Ein Laufwerk wird vorgehört, wenn sein Kopfhörer an ist und es selbst nicht spielt. */
    private boolean previewing(int d) {
        // Cue preview applies only while the deck itself is stopped; a playing deck with
        // headphones on is monitored instead, as deckInfo shows.
        return CueMonitor.isActive(pos, d) && !isPlaying(d);
    }

    private boolean previewPlaying(int d) {
        return previewing(d) && CueMonitor.get(pos, d).playing();
    }

    /** Lokale Wiedergabeposition des Laufwerks aus dem Audiokanal. */
    private long localPosition(int d) {
        // Returns 0 when the table has no local audio channel.
        TableChannel ch = AudioEngine.get().getChannel(pos);
        return ch != null ? ch.status(d).positionMs() : 0;
    }

    /** Zuletzt eingestellter Tempowert je Laufwerk; gesendet beim Loslassen des Reglers. */
    private final float[] tempoDrag = { 1f, 1f };

    private void sendTempo(int d, float tempo) {
        tempoDrag[d] = tempo;
        // Tempo travels as ten-thousandths in the packet's number field: 1.05 becomes 10500.
        ModNetwork.sendToServer(new DeckActionPacket(pos, d, DeckAction.SET_TEMPO,
                "", "", Math.round(tempo * 10000)));
    }

    /**
     * Schaltet das Vorhören eines Laufwerks ein oder aus. Beim Ausschalten springt
     * ein angehaltenes Laufwerk an die zuletzt vorgehörte Stelle.
     */
    private void toggleCue(int d) {
        // Switching on only activates the monitor; all the position logic runs when switching off.
        if (!CueMonitor.isActive(pos, d)) {
            CueMonitor.activate(pos, d);
            setStatus(Component.translatable("dj_nightclub.status.cue_on", d == 0 ? "A" : "B"),
                    Theme.deckAccent(d));
            return;
        }
        // deactivate returns the last heard position; a negative value means there is none.
        long heard = CueMonitor.deactivate(pos, d);
        table().ifPresent(t -> {
            DeckState s = t.deck(d);
            long now = minecraft.level.getGameTime();
            // Nur übernehmen, wenn das Laufwerk steht und die Stelle merklich abweicht.
            if (heard >= 0 && !s.isPlaying() && s.isPlayable() && !s.isLive()
                    && Math.abs(heard - s.positionMs(now)) > 250) {
                ModNetwork.sendToServer(new DeckActionPacket(pos, d, DeckAction.SEEK, "", "", heard));
                setStatus(Component.translatable("dj_nightclub.status.cue_parked",
                        Theme.formatTime(heard)), Theme.deckAccent(d));
            } else {
                setStatus(Component.translatable("dj_nightclub.status.cue_off"), 0xFF8A93A6);
            }
        });
    }

    /** Stoppt, was gerade zu hören ist: die Vorhör oder das Laufwerk. */
    private void stopDeck(int d) {
        // While previewing, stop affects only the local preview, so the server deck is untouched.
        if (previewing(d)) CueMonitor.stop(pos, d);
        else sendDeck(d, DeckAction.STOP);
    }

    private void playPause(int d) {
        // Während des Vorhörens steuert Play/Pause nur die lokale Vorhör-Wiedergabe.
        if (previewing(d) && table().map(t -> t.deck(d).isPlayable()).orElse(false)) {
            CueMonitor.togglePlay(pos, d, localPosition(d));
            return;
        }
        table().ifPresent(t -> {
            DeckState s = t.deck(d);
            // File and URL decks toggle on the server; YouTube decks cannot play inside the game,
            // so the link is offered instead.
            switch (s.source()) {
                case LOCAL_FILE, URL -> sendDeck(d, s.isPlaying() ? DeckAction.PAUSE : DeckAction.PLAY);
                case YOUTUBE -> ConfirmLinkScreen
                        .confirmLinkNow(this, YouTubeLinks.watchUrl(s.trackId()), true);
                case NONE -> setStatus(Component.translatable("dj_nightclub.status.no_track"), 0xFFFF9A1E);
            }
        });
    }

    // ── Laden ────────────────────────────────────────────────────────

    private void loadTrack(TrackInfo t) {
        // Library loads go to the deck selected in the header and never autoplay.
        loadTrackInto(targetDeck, t, false);
    }

    private void loadTrackInto(int d, TrackInfo t, boolean autoplay) {
        // Unplayable library entries are reported with their error and never sent.
        if (!t.playable()) {
            setStatus(Component.translatable(
                    "dj_nightclub.status.track_error", Theme.errorText(t.error())), 0xFFFF4050);
            return;
        }
        // ShareClient.loadLocal takes over the actual load; the success status shows at once,
        // before anything has loaded.
        ShareClient.loadLocal(pos, d, t, autoplay);
        setStatus(Component.translatable(
                "dj_nightclub.status.loaded", t.displayName(), d == 0 ? "A" : "B"), 0xFF7CFF50);
    }

    /**
     * Lädt den vorherigen ({@code dir} = -1) oder nächsten (+1) abspielbaren Titel
     * der Bibliothek. Lief das Laufwerk, spielt der neue Titel sofort.
     */
    private void skipTrack(int d, int dir) {
        // Only playable tracks take part, in library order.
        List<TrackInfo> list = MusicLibrary.get().tracks().stream().filter(TrackInfo::playable).toList();
        if (list.isEmpty()) {
            setStatus(Component.translatable("dj_nightclub.status.library_empty"), 0xFFFF9A1E);
            return;
        }
        table().ifPresent(t -> {
            DeckState s = t.deck(d);
            int idx = -1;
            // Without a break, the last match wins if an id appears twice.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id().equals(s.trackId())) { idx = i; }
            }
            int next;
            // With an unknown current track, next starts at the first entry and previous at the
            // last.
            if (idx < 0) {
                // Ohne bekannten Titel: vorwärts ab dem Anfang, rückwärts ab dem Ende.
                next = dir > 0 ? 0 : list.size() - 1;
            } else {
                // floorMod wraps both ways: index 0 with dir -1 in a list of 5 gives 4, and index
                // 4 with +1 gives 0.
                next = Math.floorMod(idx + dir, list.size());
            }
            // The new track autoplays only if the deck was playing; the list selection follows
            // when the library view is open.
            loadTrackInto(d, list.get(next), s.isPlaying());
            if (trackList != null) trackList.select(list.get(next).id());
        });
    }

    private void refreshLibrary() {
        // A rescan reports the total count and how many files are unplayable, in orange when any
        // are.
        setStatus(Component.translatable("dj_nightclub.status.scanning"), 0xFF8A93A6);
        MusicLibrary.get().refresh().whenComplete((list, err) -> {
            if (minecraft == null) return;
            minecraft.execute(() -> {
                if (err != null) {
                    setStatus(Component.translatable("dj_nightclub.status.scan_error"), 0xFFFF4050);
                    return;
                }
                long bad = list.stream().filter(t -> !t.playable()).count();
                setStatus(Component.translatable(
                                "dj_nightclub.status.scanned", list.size(), bad),
                        bad > 0 ? 0xFFFF9A1E : 0xFF7CFF50);
            });
        });
    }

    private void loadLink() {
        // Solange eine Prüfung läuft, bleibt ein weiterer Klick ohne Wirkung.
        if (linkBusy || urlBox == null) return;
        String input = urlBox.getValue().trim();
        if (input.isEmpty()) {
            setStatus(Component.translatable("dj_nightclub.status.link_empty"), 0xFFFF9A1E);
            return;
        }
        // YouTube links are refused here; they can only be opened externally through the other
        // button.
        if (AudioUrls.isYouTube(input)) {
            setStatus(Component.translatable("dj_nightclub.status.link_youtube"), 0xFFFF9A1E);
            return;
        }
        Optional<String> url = AudioUrls.normalize(input);
        if (url.isEmpty()) {
            setStatus(Component.translatable("dj_nightclub.status.link_invalid"), 0xFFFF4050);
            return;
        }
        // Wer selbst auf "Laden" klickt, vertraut damit dem Host dieser Adresse.
        int d = targetDeck;
        // The host is trusted before the download starts.
        TrustedHosts.trust(AudioUrls.host(url.get()));
        linkBusy = true;
        linkPending = url.get();
        setStatus(Component.translatable("dj_nightclub.status.link_checking"), 0xFF8A93A6);
        // prepare runs asynchronously; its completion is posted to the main thread, which clears
        // the busy flag before handling the error or result.
        UrlAudio.prepare(url.get()).whenComplete((info, err) -> {
            if (minecraft == null) return;
            minecraft.execute(() -> {
                linkBusy = false;
                linkPending = "";
                if (err != null) {
                    Throwable cause = err.getCause() != null ? err.getCause() : err;
                    setStatus(Component.translatable("dj_nightclub.status.link_error",
                            Theme.errorText(String.valueOf(cause.getMessage()))), 0xFFFF4050);
                    return;
                }
                // A live stream is sent with length -1 instead of a duration.
                ModNetwork.sendToServer(new DeckActionPacket(pos, d, DeckAction.LOAD_URL,
                        info.url(), info.title(), info.live() ? -1 : info.durationMs()));
                setStatus(Component.translatable(info.live()
                                ? "dj_nightclub.status.link_loaded_live"
                                : "dj_nightclub.status.link_loaded",
                        info.title(), d == 0 ? "A" : "B"), 0xFF7CFF50);
            });
        });
    }

    // ── Senden, Tick, Rendern ────────────────────────────────────────

    private void flushNow() {
        // Clearing lastSent makes the throttle check in flush pass at once.
        lastSent = 0;
        flush();
    }

    private void flush() {
        long now = System.currentTimeMillis();
        // Inside the interval nothing is sent and the dirty flags stay set, so the next tick's
        // flush picks the changes up.
        if (now - lastSent < SEND_INTERVAL_MS) return;
        Optional<DJTableBlockEntity> opt = table();
        if (opt.isEmpty()) return;
        DJTableBlockEntity t = opt.get();
        boolean sent = false;

        if (mixerDirty) {
            // One packet carries both deck volumes, crossfader and master together, whichever of
            // them changed.
            ModNetwork.sendToServer(new MixerPacket(pos,
                    t.deck(0).volume(), t.deck(1).volume(), t.getCrossfader(), t.getMaster()));
            mixerDirty = false;
            sent = true;
        }
        for (int d = 0; d < 2; d++) {
            if (channelDirty[d]) {
                ModNetwork.sendToServer(new ChannelPacket(pos, d, t.deck(d).channel()));
                channelDirty[d] = false;
                sent = true;
            }
        }
        // lastSent moves only when something was sent, so an idle period never delays the next
        // change.
        if (sent) lastSent = now;
    }

    private void setStatus(Component c, int color) {
        status = c;
        statusColor = color;
        // Each message stays for 6 seconds.
        statusUntil = System.currentTimeMillis() + 6000;
    }

    @Override
    public void tick() {
        // Closes when Minecraft or the player is gone, the block is gone, or the player's squared
        // distance to the block centre exceeds the configured squared reach.
        if (minecraft == null || minecraft.player == null || table().isEmpty()
                || minecraft.player.distanceToSqr(pos.getCenter())
                > CylaLixConfig.interactDistanceSq()) {
            onClose();
            return;
        }
        flush();
        // Während des Greifens die Position laufend melden, auch ohne Mausbewegung.
        if (scratchDeck >= 0 && !flinging) ScratchClient.local(pos, scratchDeck,
                (long) scratchPosMs, !previewing(scratchDeck));

        // Freigabeknöpfe nur zeigen, wenn ein nicht vertrauter Host geladen ist.
        for (int d = 0; d < 2; d++) {
            if (allowButtons[d] != null) allowButtons[d].visible = !untrustedHost(d).isEmpty();
        }
        if (cancelMoveButton != null) cancelMoveButton.visible = moving != null;

        // Frequenzverlauf speisen: ein Wert je Tick und Deck.
        TableChannel ch = AudioEngine.get().getChannel(pos);
        // The index advances before writing, so wavePos always points at the newest sample.
        wavePos = (wavePos + 1) % WAVE_HISTORY;
        for (int d = 0; d < 2; d++) {
            // Without a local channel the history records silence.
            wave[d][wavePos] = ch != null ? ch.status(d).peak() : 0;
        }
    }

    @Override
    public void removed() {
        // Runs when the screen is closed or replaced: a held vinyl is released with a seek, and
        // pending mixer and channel values are sent.
        endScratch();
        flushNow();
    }

    // ── Platte greifen und spulen ────────────────────────────────────

    @Override
    protected boolean mouseClickedScaled(double mx, double my, int button) {
        // Only a left click in the mix view can grab a vinyl or pick a timeline spot.
        if (tab == Tab.MIX && button == 0) {
            // Kreisförmige Trefferzone über der Platte.
            for (int d = 0; d < 2; d++) {
                double dx = mx - vinylCX[d];
                double dy = my - vinylCY[d];
                // The point is inside the circle when dx² + dy² ≤ (size/2)²; with size 220 the
                // radius is 110, so a click 100 px right of the centre hits. If startScratch
                // refuses, the timeline test still runs.
                if (dx * dx + dy * dy <= (vinylSize[d] * vinylSize[d]) / 4.0 && startScratch(d, mx, my)) return true;
                // Ein Klick in den Verlauf wählt eine Stelle; gesprungen wird beim Loslassen.
                int[] wb = waveBounds(d);
                if (mx >= wb[0] && mx < wb[0] + wb[2] && my >= wb[1] && my < wb[1] + wb[3]) {
                    int deck = d;
                    // Live or unplayable decks give length 0, so no timeline drag starts.
                    long len = table().map(t -> t.deck(deck).isPlayable()
                            && !t.deck(deck).isLive() ? deckLength(t, deck) : 0).orElse(0L);
                    if (len > 0) {
                        waveDragDeck = d;
                        waveDragMs = waveMs(d, mx, len);
                    }
                    // A click inside the timeline is consumed even when no drag starts, so nothing
                    // beneath reacts to it.
                    return true;
                }
            }
        }
        return super.mouseClickedScaled(mx, my, button);
    }

    @Override
    protected boolean mouseDraggedScaled(double mx, double my, int button, double dragX, double dragY) {
        if (scratchDeck >= 0) {
            int d = scratchDeck;
            // The angle change is wrapped to -180..180 degrees, so crossing the ±π seam of atan2
            // does not count as a full turn.
            double angle = Math.atan2(my - vinylCY[d], mx - vinylCX[d]);
            double delta = Mth.wrapDegrees(Math.toDegrees(angle - scratchAngle));
            scratchAngle = angle;
            long len = table().map(t -> deckLength(t, d)).orElse(0L);
            double before = scratchPosMs;
            // With the y axis pointing down, clockwise motion gives positive degrees: 30° moves
            // 30/360·1800 = 150 ms forward, clamped to 0..length.
            scratchPosMs = Mth.clamp(scratchPosMs + delta / 360.0 * MS_PER_TURN, 0, Math.max(0, len));

            // Geschwindigkeit geglättet messen, damit einzelne Mausschritte nicht springen.
            long now = System.nanoTime();
            double dtMs = (now - lastDragNanos) / 1e6;
            // Intervals under 0.5 ms are skipped, which also covers the first sample after a grab,
            // when lastDragNanos is 0.
            if (lastDragNanos != 0 && dtMs > 0.5) {
                double v = (scratchPosMs - before) / dtMs;
                // Nach einer längeren Pause gilt der neue Wert direkt.
                scratchVel = dtMs > 100 ? v : scratchVel + (v - scratchVel) * Math.min(1.0, dtMs / 40.0);
            }
            lastDragNanos = now;
            ScratchClient.local(pos, d, (long) scratchPosMs, !previewing(d));
            return true;
        }
        if (waveDragDeck >= 0) {
            int d = waveDragDeck;
            // A timeline drag only moves the marker; the seek waits for the release.
            table().ifPresent(t -> waveDragMs = waveMs(d, mx, deckLength(t, d)));
            return true;
        }
        return super.mouseDraggedScaled(mx, my, button, dragX, dragY);
    }

    @Override
    protected boolean mouseReleasedScaled(double mx, double my, int button) {
        if (scratchDeck >= 0 && !flinging) {
            // The mouse counts as still moving when the last drag sample is under 80 ms old.
            boolean stillMoving = System.nanoTime() - lastDragNanos < 80_000_000L;
            // Mit Schwung losgelassen: Die Platte läuft aus, statt sofort festzustehen.
            if (stillMoving && Math.abs(scratchVel - restSpeed(scratchDeck)) > 0.25) {
                flinging = true;
                lastFlingNanos = System.nanoTime();
            } else {
                endScratch();
            }
            return true;
        }
        if (waveDragDeck >= 0) {
            int d = waveDragDeck;
            waveDragDeck = -1;
            // The timeline drag is cleared before seeking to the last marker position.
            seekDeck(d, waveDragMs);
            return true;
        }
        // A track-list drag is finished at the release point, and the screen's own dragging state
        // is cleared.
        if (trackList != null && trackList.isDragging()) {
            trackList.finishDrag(mx, my);
            setDragging(false);
            return true;
        }
        return super.mouseReleasedScaled(mx, my, button);
    }

    /** Die Geschwindigkeit, mit der die Platte nach dem Loslassen weiterspielt. */
    private double restSpeed(int d) {
        // A playing deck or preview returns to its tempo; otherwise the vinyl coasts to a stop.
        boolean running = isPlaying(d) || previewPlaying(d);
        return running ? table().map(t -> (double) t.deck(d).tempo()).orElse(1.0) : 0.0;
    }

    /** Beendet das Greifen und springt an die erreichte Stelle. */
    private void endScratch() {
        int d = scratchDeck;
        // Safe to call when nothing is held; removed() relies on this.
        if (d < 0) return;
        scratchDeck = -1;
        flinging = false;
        scratchVel = 0;
        lastDragNanos = 0;
        boolean preview = previewing(d);
        // The scratch state is cleared before the end is reported, and the seek then lands at the
        // reached position.
        ScratchClient.localEnd(pos, d, (long) scratchPosMs, !preview);
        seekDeck(d, (long) scratchPosMs);
    }

    /** Zieht eine losgelassene Platte zurück auf die Rastgeschwindigkeit. */
    private void updateFling() {
        // Runs on every frame from renderScaled, and only while a released vinyl is still
        // coasting.
        if (!flinging || scratchDeck < 0) return;
        int d = scratchDeck;
        long now = System.nanoTime();
        // Frame time is capped at 0.1 s, so a stalled frame cannot throw the vinyl far.
        double dt = Math.min(0.1, (now - lastFlingNanos) / 1e9);
        lastFlingNanos = now;
        double target = restSpeed(d);
        // Exponentielle Annäherung an die Rastgeschwindigkeit mit der Zeitkonstante FLING_TAU.
        scratchVel += (target - scratchVel) * (1 - Math.exp(-dt / FLING_TAU));
        long len = table().map(t -> deckLength(t, d)).orElse(0L);
        // The position advances by speed × elapsed milliseconds and is clamped to the track.
        scratchPosMs = Mth.clamp(scratchPosMs + scratchVel * dt * 1000.0, 0, Math.max(0, len));
        ScratchClient.local(pos, d, (long) scratchPosMs, !previewing(d));
        // Fertig, sobald die Rastgeschwindigkeit erreicht ist oder ein Ende des Titels.
        boolean atEdge = scratchPosMs <= 0 || scratchPosMs >= len;
        // The fling ends within 0.03 of the rest speed or at either end of the track, seeking
        // there through endScratch.
        if (Math.abs(scratchVel - target) < 0.03 || atEdge) endScratch();
    }

    private boolean startScratch(int d, double mx, double my) {
        // Eine zweite Berührung mitten im Auslauf fängt die Platte wieder ein.
        if (flinging && scratchDeck == d) {
            flinging = false;
            scratchAngle = Math.atan2(my - vinylCY[d], mx - vinylCX[d]);
            lastDragNanos = 0;
            scratchVel = 0;
            return true;
        }
        // Grabbing the other deck first ends the running fling there.
        if (flinging) endScratch();

        Optional<DJTableBlockEntity> t = table();
        TableChannel ch = AudioEngine.get().getChannel(pos);
        if (t.isEmpty() || ch == null) return false;
        DeckState s = t.get().deck(d);
        TableChannel.DeckStatus st = ch.status(d);
        // Grabbing needs a playable, non-live deck that the local channel has loaded.
        if (!s.isPlayable() || s.isLive() || !st.loaded()) return false;
        scratchDeck = d;
        scratchAngle = Math.atan2(my - vinylCY[d], mx - vinylCX[d]);
        // Startstelle: lokale Wiedergabe, sonst die Vorhör, sonst der Stand des Servers.
        scratchPosMs = st.playing() ? st.positionMs()
                : previewing(d) ? CueMonitor.get(pos, d).positionMs()
                : s.positionMs(minecraft.level.getGameTime());
        ScratchClient.local(pos, d, (long) scratchPosMs, !previewing(d));
        return true;
    }

    private long deckLength(DJTableBlockEntity t, int d) {
        // The server's duration wins; when it is 0 or less the local channel's length is used, and
        // the result stays 0 without a channel.
        long len = t.deck(d).durationMs();
        if (len <= 0) {
            TableChannel ch = AudioEngine.get().getChannel(pos);
            if (ch != null) len = ch.status(d).lengthMs();
        }
        return len;
    }

    /** Springt beim Vorhören nur lokal, sonst über den Server. */
    private void seekDeck(int d, long ms) {
        // A deck in cue preview seeks only the local preview; otherwise the server seeks the deck
        // for everyone.
        if (previewing(d)) {
            CueMonitor.seek(pos, d, ms);
        } else {
            ModNetwork.sendToServer(new DeckActionPacket(pos, d, DeckAction.SEEK, "", "", ms));
        }
    }

    private long waveMs(int d, double mx, long len) {
        int[] wb = waveBounds(d);
        // The pointer's share of the timeline width, clamped to 0..1, times the length: 187 px
        // into a 374 px timeline on a 200 000 ms track gives 100 000 ms.
        return (long) (Mth.clamp((mx - wb[0]) / wb[2], 0, 1) * len);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Die Eingabezeile bekommt die Tasten vor dem Menü selbst.
        if (prompt != Prompt.NONE && promptBox != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                closePrompt();
                return true;
            }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                confirmPrompt();
                return true;
            }
            if (promptBox.isFocused()) {
                return promptBox.keyPressed(key, scan, mods) || super.keyPressed(key, scan, mods);
            }
        }
        // Entf löscht, was gerade in der Liste markiert ist — ohne zur Schaltfläche
        // greifen zu müssen.
        if (key == GLFW.GLFW_KEY_DELETE && tab == Tab.LIBRARY && trackList != null && trackList.isFocused()) {
            pressDelete();
            return true;
        }
        // Escape bricht eine laufende Verschiebung ab, ohne das Menü zu schließen.
        if (moving != null && key == GLFW.GLFW_KEY_ESCAPE) {
            moving = null;
            setStatus(Component.translatable("dj_nightclub.status.move_cancelled"), 0xFF8A93A6);
            return true;
        }
        // Escape is not passed to the URL field, so it still reaches the screen and closes it.
        if (urlBox != null && urlBox.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
            return urlBox.keyPressed(key, scan, mods) || super.keyPressed(key, scan, mods);
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the table is open.
        return false;
    }

    @Override
    protected void renderScaled(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The fling advances before drawing, so this frame's vinyl uses the updated position.
        updateFling();
        renderBackground(g, mouseX, mouseY, partialTick);
        Theme.panel(g, left, top, panelW, panelH);

        // Überschrift, rechts daneben Zustand.
        String brand = tr("dj_nightclub.brand");
        g.drawString(font, brand, left + 6, top + 5, 0xFF00E5FF, false);
        g.drawString(font, "· " + title.getString(), left + 6 + font.width(brand + " "), top + 5, 0xFFE8ECF4, false);
        renderStatusLine(g);
        Theme.glowLine(g, left + 1, top + 30, left + panelW - 1, 0xFFFF28C8);

        Optional<DJTableBlockEntity> opt = table();
        // Deck, mixer and info backgrounds need the block entity; without it only the panel and
        // widgets are drawn.
        if (opt.isPresent()) {
            DJTableBlockEntity t = opt.get();
            TableChannel ch = AudioEngine.get().getChannel(pos);
            switch (tab) {
                case MIX -> {
                    for (int d = 0; d < 2; d++) renderDeck(g, t, ch, d, partialTick);
                    renderMixerBackground(g, t, ch);
                }
                case LIBRARY -> renderLibraryInfo(g);
                case LINK -> renderLinkInfo(g, t);
            }
        }
        // Bedienelemente zuletzt, über den Hintergründen.
        for (var r : renderables) r.render(g, mouseX, mouseY, partialTick);
    }

    /** Rechts oben: Rückmeldung der letzten Aktion bzw. dauerhafter Hinweis. */
    private void renderStatusLine(GuiGraphics g) {
        Component line;
        int color;
        // A fresh message wins; afterwards an audio device error, a running scan, and finally the
        // track count take its place.
        if (System.currentTimeMillis() < statusUntil) {
            line = status;
            color = statusColor;
        } else if (!AudioEngine.get().deviceError().isEmpty()) {
            line = Component.translatable("dj_nightclub.status.no_device");
            color = 0xFFFF4050;
        } else if (MusicLibrary.get().isScanning()) {
            line = Component.translatable("dj_nightclub.status.scanning");
            color = 0xFF8A93A6;
        } else {
            line = Component.translatable("dj_nightclub.status.library_count",
                    MusicLibrary.get().tracks().size());
            color = 0xFF8A93A6;
        }
        // Begrenzen und rechtsbündig, sonst überlagert langer Text die Größen-Schaltfläche.
        String s = font.plainSubstrByWidth(line.getString(), panelW / 2);
        g.drawString(font, s, left + panelW - 18 - SIZE_BUTTON_W - 6 - font.width(s),
                top + 5, color, false);
    }

    private void renderDeck(GuiGraphics g, DJTableBlockEntity t, TableChannel ch, int d, float partialTick) {
        int x = deckX[d];
        int y = contentY;
        int w = deckW;
        // The deck box runs from contentY down to upperBottom; a 2 px accent stripe marks its
        // outer edge.
        int h = upperBottom - contentY;
        int accent = Theme.deckAccent(d);

        Theme.inset(g, x, y, w, h);
        g.fill(d == 0 ? x : x + w - 2, y, d == 0 ? x + 2 : x + w, y + h, accent);

        DeckState s = t.deck(d);
        g.drawString(font, Component.translatable("dj_nightclub.gui.deck", d == 0 ? "A" : "B"),
                x + 6, y + 4, accent, false);
        String badge;
        int badgeColor;
        switch (s.source()) {
            case LOCAL_FILE -> { badge = tr("dj_nightclub.source.local"); badgeColor = 0xFF7CFF50; }
            case YOUTUBE -> { badge = tr("dj_nightclub.source.youtube"); badgeColor = 0xFFFF2A2A; }
            case URL -> { badge = tr(s.isLive() ? "dj_nightclub.source.live" : "dj_nightclub.source.url"); badgeColor = 0xFFFF9A1E; }
            default -> { badge = tr("dj_nightclub.source.none"); badgeColor = 0xFF8A93A6; }
        }
        // The badge is right-aligned with 3 px padding around the text.
        int bw = font.width(badge) + 6;
        g.fill(x + w - bw - 5, y + 3, x + w - 5, y + 13, Theme.withAlpha(badgeColor, 0x40));
        g.renderOutline(x + w - bw - 5, y + 3, bw, 10, badgeColor);
        g.drawString(font, badge, x + w - bw - 2, y + 4, badgeColor, false);
        String name = s.hasTrack() ? s.displayName() : tr("dj_nightclub.gui.no_track");
        g.drawString(font, font.plainSubstrByWidth(name, w - 12), x + 6, y + 16,
                s.hasTrack() ? 0xFFE8ECF4 : 0xFF8A93A6, false);

        // --- Platte, gedreht nach der Wiedergabeposition ---
        long len = deckLength(t, d);
        long posMs = displayPosition(t, ch, d, partialTick);

        int v = vinylSize[d];
        // 1800 ms per turn: at 2700 ms the vinyl has made 1.5 turns and shows 180°; without a
        // track it is drawn unrotated.
        float angle = (float) (posMs / MS_PER_TURN * 360.0 % 360.0);
        g.pose().pushPose();
        g.pose().translate(vinylCX[d], vinylCY[d], 0);
        if (s.hasTrack()) g.pose().mulPose(Axis.ZP.rotationDegrees(angle));
        g.blit(VINYL, -v / 2, -v / 2, v, v, 0, 0, 64, 64, 64, 64);
        g.pose().popPose();
        // Ring um die gegriffene Platte.
        if (scratchDeck == d) {
            int r = v / 2;
            // The held vinyl gets a ring of 64 single dots just outside its edge.
            for (int i = 0; i < 64; i++) {
                double a = i * Math.PI * 2 / 64.0;
                int px = (int) Math.round(vinylCX[d] + Math.cos(a) * (r + 1));
                int py = (int) Math.round(vinylCY[d] + Math.sin(a) * (r + 1));
                g.fill(px, py, px + 1, py + 1, accent);
            }
        }

        // --- Untere Leiste: Zeiten, Info und Verlauf ---
        int[] half = waveBounds(d);
        int hx = half[0];
        int hw = half[2];
        // The strip frame spans the waveBounds half width from just above bottomTop to the content
        // bottom, with the accent stripe on the outer side.
        Theme.inset(g, hx - 2, bottomTop - 3, hw + 4, contentY + contentH - bottomTop + 3);
        g.fill(d == 0 ? hx - 2 : hx + hw, bottomTop - 3,
               d == 0 ? hx : hx + hw + 2, contentY + contentH, accent);
        if (s.isPlayable()) {
            // Links die verstrichene Zeit, rechts die restliche.
            g.drawString(font, Theme.formatTime(posMs), hx + 2, bottomTop, accent, false);
            // Live streams show a live label instead of the remaining time.
            String right = s.isLive() ? tr("dj_nightclub.deck.live")
                    : "-" + Theme.formatTime(Math.max(0, len - posMs));
            g.drawString(font, right, hx + hw - 2 - font.width(right),
                    bottomTop, s.isLive() ? 0xFFFF4050 : 0xFF8A93A6, false);
        }
        TableChannel.DeckStatus st = ch != null ? ch.status(d) : null;
        Component info = deckInfo(d, s, st);
        // deckInfo returns null when there is nothing to say.
        if (info != null) {
            g.drawString(font, font.plainSubstrByWidth(info.getString(), hw - 4),
                    hx + 2, bottomTop + 10, infoColor(d, s, st), false);
        }

        renderTimeline(g, s, d, len, posMs, accent);
    }

    /** Die Stelle, die die Platte gerade zeigt: Griff, Vorhör oder Server. */
    private long displayPosition(DJTableBlockEntity t, TableChannel ch, int d, float partialTick) {
        DeckState s = t.deck(d);
        // A held vinyl shows its scrubbed position, not the playback.
        if (scratchDeck == d) return (long) scratchPosMs;
        // The server position is extrapolated by the partial tick while playing, then replaced by
        // the local channel while it plays, or by the cue preview while previewing.
        long posMs = s.positionMs(minecraft.level.getGameTime())
                + (s.isPlaying() ? (long) (partialTick * DeckState.MS_PER_TICK) : 0);
        TableChannel.DeckStatus st = ch != null ? ch.status(d) : null;
        if (st != null && st.loaded() && st.playing()) {
            posMs = st.positionMs();
        } else if (previewing(d) && st != null && st.loaded()) {
            posMs = CueMonitor.get(pos, d).positionMs();
        }
        return posMs;
    }

    // ── Frequenzverlauf ──────────────────────────────────────────────

    private void renderTimeline(GuiGraphics g, DeckState s, int d, long len, long posMs, int accent) {
        int[] wb = waveBounds(d);
        int x = wb[0];
        int y = wb[1];
        int w = wb[2];
        int h = wb[3];
        // Too small a timeline area draws nothing.
        if (h < 8) return;
        g.fill(x, y, x + w, y + h, 0xFF07080C);
        g.renderOutline(x - 1, y - 1, w + 2, h + 2, Theme.withAlpha(accent, 0x90));

        Optional<WaveformCache.Waveform> overview = overview(s);
        if (overview.isPresent()) {
            // Played share = position / length, clamped to 0..1, and 0 for unknown lengths.
            double played = len > 0 ? Mth.clamp((double) posMs / len, 0, 1) : 0;
            renderOverview(g, overview.get(), x, y, w, h, played);
            // Zielmarke mit Zeit, solange im Verlauf gezogen wird.
            if (waveDragDeck == d && len > 0) {
                // The marker uses the same w - 1 scale as the playhead in renderOverview, and its
                // time label is clamped inside the timeline.
                int gx = x + (int) Math.round((double) waveDragMs / len * (w - 1));
                g.fill(gx, y, gx + 1, y + h, 0xFFFFE14D);
                String tlabel = Theme.formatTime(waveDragMs);
                int lx = Mth.clamp(gx - font.width(tlabel) / 2, x, x + w - font.width(tlabel));
                g.fill(lx - 1, y + 1, lx + font.width(tlabel) + 1, y + 10, 0xE0000000);
                g.drawString(font, tlabel, lx, y + 2, 0xFFFFE14D, false);
            }
        } else {
            // Without a cached overview, a loading hint shows while the waveform is pending, and
            // the rolling peak history is drawn instead.
            if (s.isPlayable() && !s.isLive() && WaveformCache.isPending(waveKey(s))) {
                g.drawCenteredString(font, tr("dj_nightclub.deck.waveform_loading"),
                        x + w / 2, y + h / 2 - 4, 0xFF8A93A6);
            }
            int mid = y + h / 2;
            for (int c = 0; c < w; c++) {
                // Column c shows the sample (w - 1 - c)·96/w steps before the newest, so the
                // newest is on the right; with w 374, column 0 reaches back 95 samples.
                int idx = Math.floorMod(wavePos - (w - 1 - c) * WAVE_HISTORY / w, WAVE_HISTORY);
                // Peaks are boosted by 1.4, capped at 1, and scaled to half the height minus 1.
                float lv = Math.min(1, wave[d][idx] * 1.4f);
                int hh = (int) (lv * (h / 2f - 1));
                g.fill(x + c, mid - hh, x + c + 1, mid + hh + 1,
                        Theme.mix(accent, 0xFFFFFFFF, lv * 0.5f));
            }
        }
        g.drawString(font, d == 0 ? "A" : "B", x + 2, y + 1, accent, true);
    }

    private static String waveKey(DeckState s) {
        // URL tracks get a "url:" prefix in the cache key, which keeps their ids apart from
        // library paths.
        return s.source() == SourceType.URL ? "url:" + s.trackId() : s.trackId();
    }

    /** Verlauf des geladenen Titels aus dem Cache, falls schon vorhanden. */
    private Optional<WaveformCache.Waveform> overview(DeckState s) {
        // Live or unplayable decks have no overview.
        if (!s.isPlayable() || s.isLive()) return Optional.empty();
        Optional<Path> file = switch (s.source()) {
            case LOCAL_FILE -> MusicLibrary.get().resolve(s.trackId());
            case URL -> UrlAudio.cachedFile(s.trackId());
            default -> Optional.empty();
        };
        // The file may be null; WaveformCache decides what to return for the key.
        return WaveformCache.get(waveKey(s), file.orElse(null));
    }

    /**
     * Zeichnet den Verlauf über die ganze Titellänge: eine Spalte je Pixel, der
     * noch nicht gespielte Teil abgedunkelt, dazu die Wiedergabemarke.
     */
    private void renderOverview(GuiGraphics g, WaveformCache.Waveform wf, int x, int y, int w, int h, double played) {
        int mid = y + h / 2;
        float half = h / 2f - 1;
        int head = (int) Math.round(played * (w - 1));
        for (int c = 0; c < w; c++) {
            // Each column covers bins [b0, b1), at least one bin; peak and RMS take the maximum
            // over the range, while the low band is averaged.
            int b0 = c * WaveformCache.BINS / w;
            int b1 = Math.max(b0 + 1, (c + 1) * WaveformCache.BINS / w);
            float pk = 0, rms = 0, low = 0;
            // The b < BINS bound keeps the last column inside the bin arrays.
            for (int b = b0; b < b1 && b < WaveformCache.BINS; b++) {
                pk = Math.max(pk, wf.peak()[b]);
                rms = Math.max(rms, wf.rms()[b]);
                low += wf.low()[b];
            }
            low /= (b1 - b0);
            // Farbe nach Bassanteil: von Blau nach Orange.
            int color = Theme.mix(0xFF39B8FF, 0xFFFF7A1A, (float) Math.pow(Mth.clamp(low, 0, 1), 0.7));
            boolean past = c <= head;
            // Columns after the playhead are darkened 55 % toward the background; the outer peak
            // band is darker still, and the inner RMS band is boosted by 1.6.
            int body = past ? color : Theme.mix(color, 0xFF07080C, 0.55f);
            int ph = (int) (pk * half);
            int rh = (int) (Math.min(1f, rms * 1.6f) * half);
            g.fill(x + c, mid - ph, x + c + 1, mid + ph + 1, Theme.mix(body, 0xFF07080C, 0.6f));
            g.fill(x + c, mid - rh, x + c + 1, mid + rh + 1, body);
        }
        // Wiedergabemarke.
        g.fill(x + head, y, x + head + 1, y + h, 0xFFFFFFFF);
        g.fill(x + head - 2, y, x + head + 3, y + 1, 0xFFFFFFFF);
        g.fill(x + head - 2, y + h - 1, x + head + 3, y + h, 0xFFFFFFFF);
    }

    /** Kurztext unter den Zeiten: Zustand des Laufwerks bzw. warum es noch nicht spielt. */
    private Component deckInfo(int d, DeckState s, TableChannel.DeckStatus st) {
        // Checks run in priority order: YouTube, cue state, URL download, missing channel, share
        // upload, error codes, loading, buffering, then playing or ready.
        if (s.source() == SourceType.YOUTUBE) {
            return Component.translatable("dj_nightclub.deck.youtube_external");
        }
        if (!s.isPlayable()) return null;
        if (CueMonitor.isActive(pos, d) && st != null && st.loaded() && st.error().isEmpty()) {
            return Component.translatable(s.isPlaying() ? "dj_nightclub.deck.cue_monitor"
                    : "dj_nightclub.deck.cue_preview");
        }
        if (s.source() == SourceType.URL) {
            OptionalInt pct = UrlAudio.progress(s.trackId());
            if (pct.isPresent()) return Component.translatable("dj_nightclub.deck.downloading", pct.getAsInt());
        }
        if (st == null) return Component.translatable("dj_nightclub.deck.loading");
        OptionalInt up = ShareClient.uploadProgress(s.hash());
        // Upload progress shows only while the channel reports no error.
        if (up.isPresent() && st.error().isEmpty()) return Component.translatable("dj_nightclub.deck.share_uploading", up.getAsInt());
        if (!st.error().isEmpty()) {
            // Known error codes map to their own texts; any other code is shown through
            // Theme.errorText.
            if (st.error().equals("missing")) return Component.translatable("dj_nightclub.deck.file_missing");
            if (st.error().equals("share-waiting")) return Component.translatable("dj_nightclub.deck.share_waiting");
            if (st.error().equals("share-downloading")) {
                OptionalInt pct = ShareClient.downloadProgress(s.hash());
                return Component.translatable("dj_nightclub.deck.share_downloading", pct.isPresent() ? pct.getAsInt() : 0);
            }
            if (st.error().equals("disabled")) return Component.translatable("dj_nightclub.deck.url_disabled");
            if (st.error().startsWith("untrusted:")) {
                return Component.translatable("dj_nightclub.deck.url_untrusted",
                        st.error().substring("untrusted:".length()));
            }
            return Component.translatable("dj_nightclub.deck.error", Theme.errorText(st.error()));
        }
        if (!st.loaded()) return Component.translatable(
                s.source() == SourceType.URL ? "dj_nightclub.deck.connecting" : "dj_nightclub.deck.loading");
        if (st.buffering() && s.isPlaying()) return Component.translatable("dj_nightclub.deck.buffering");
        return Component.translatable(s.isPlaying() ? "dj_nightclub.deck.playing" : "dj_nightclub.deck.ready");
    }

    private int infoColor(int d, DeckState s, TableChannel.DeckStatus st) {
        // Priority mirrors deckInfo: share and untrusted-host states are orange, other errors red,
        // and an active cue green.
        if (s.source() == SourceType.YOUTUBE) return 0xFFFF2A2A;
        if (st != null && st.error().startsWith("share-")) return 0xFFFF9A1E;
        if (st != null && !st.error().isEmpty()) {
            return st.error().startsWith("untrusted:") ? 0xFFFF9A1E : 0xFFFF4050;
        }
        if (CueMonitor.isActive(pos, d)) return 0xFF7CFF50;
        return 0xFF8A93A6;
    }

    // ── Mixerhintergrund ─────────────────────────────────────────────

    /** Hintergrund des Mischers: Kanalköpfe, Reglerbeschriftungen, Pegel und BPM. */
    private void renderMixerBackground(GuiGraphics g, DJTableBlockEntity t, TableChannel ch) {
        int x = mixX;
        int y = contentY;
        int w = mixW;
        int h = upperBottom - contentY;
        Theme.inset(g, x, y, w, h);

        // Same strip width and mirroring as buildMixer, so labels and meters line up with the
        // widgets.
        int stripW = (w - 6) / 2;
        // Without a channel, AudioAnalysis.SILENT stands in for the analysis.
        AudioAnalysis a = ch != null ? ch.analysis() : AudioAnalysis.SILENT;
        for (int d = 0; d < 2; d++) {
            int sx = x + 3 + d * stripW;
            int accent = Theme.deckAccent(d);
            // Kanalkopf mit dem Laufwerksbuchstaben, außen neben der BPM-Anzeige.
            int hx0 = d == 0 ? sx + 1 : sx + 23;
            int hx1 = d == 0 ? sx + stripW - 23 : sx + stripW - 1;
            g.fill(hx0, y + 2, hx1, y + 12, Theme.withAlpha(accent, 0x30));
            g.drawCenteredString(font, d == 0 ? "A" : "B", (hx0 + hx1) / 2, y + 3, accent);

            // Reglerbeschriftungen, spiegelbildlich zur Mitte hin.
            int knobX = d == 0 ? sx + 4 : sx + stripW - 4 - knobSize;
            int labelX = d == 0 ? knobX + knobSize + 3 : knobX - 3;
            // Label order matches the eq array in buildMixer; "FLTR" is a shortened "FILTER".
            String[] labels = {"GAIN", "HIGH", "MID", "LOW", "FLTR"};
            for (int i = 0; i < labels.length; i++) {
                int ly = y + 14 + rowH * i + knobSize / 2 - 4;
                if (d == 0) g.drawString(font, labels[i], labelX, ly, 0xFF8A93A6, false);
                else g.drawString(font, labels[i], labelX - font.width(labels[i]), ly, 0xFF8A93A6, false);
            }

            // Aussteuerungsanzeige neben dem Fader.
            int faderX = d == 0 ? sx + stripW - 16 : sx + 4;
            // The meter sits 5 px outside the fader for A and 2 px beyond it for B, over the
            // fader's height.
            int vuX = d == 0 ? faderX - 5 : faderX + 14;
            int vuTop = y + 14;
            int vuH = rowH * 5 - 4;
            float peak = ch != null ? ch.status(d).peak() : 0;
            g.fill(vuX, vuTop, vuX + 3, vuTop + vuH, 0xFF07080C);
            // Zwölf Segmente: die obersten zwei rot, die zwei darunter orange.
            int segs = 12;
            // The peak is boosted by 1.3 and capped at 1: a peak of 0.5 gives 0.65·12 = 7.8, so 8
            // segments light.
            int lit = Math.round(Math.min(1f, peak * 1.3f) * segs);
            for (int i = 0; i < segs; i++) {
                // Segments count from the bottom, with a 1 px gap between them.
                int sy0 = vuTop + vuH - (i + 1) * vuH / segs + 1;
                int sy1 = vuTop + vuH - i * vuH / segs;
                int c = i >= segs - 2 ? 0xFFFF4050 : i >= segs - 4 ? 0xFFFF9A1E : 0xFF7CFF50;
                g.fill(vuX, sy0, vuX + 3, sy1, i < lit ? c : 0xFF1A1D26);
            }
            // Beschriftung der FX-Regler.
            int fky = y + 14 + rowH * 5 + 17;
            g.drawCenteredString(font, "P", sx + 6 + knobSize / 2, fky + knobSize + 2, 0xFF8A93A6);
            g.drawCenteredString(font, "D/W", sx + stripW / 2 + 4 + knobSize / 2, fky + knobSize + 2, 0xFF8A93A6);
        }

        // Unknown tempo shows "-- BPM"; the text flashes white while the beat pulse is above 0.5.
        String bpm = a.bpm() > 0 ? String.format("%.0f BPM", a.bpm()) : "-- BPM";
        g.drawCenteredString(font, bpm, x + w / 2, y + 3,
                a.beatPulse() > 0.5f ? 0xFFFFFFFF : 0xFF8A93A6);
    }

    // ── Bibliothek / Linkplayer ──────────────────────────────────────

    private void renderLibraryInfo(GuiGraphics g) {
        int x = left + 4;
        int w = panelW - 8;
        int y = contentY + contentH - 10;
        // Während einer Aktion steht die Eingabezeile an dieser Stelle.
        if (prompt != Prompt.NONE) {
            String label = tr(prompt == Prompt.RENAME
                    ? "dj_nightclub.gui.rename_label" : "dj_nightclub.gui.new_folder_label");
            g.drawString(font, label, x, y, 0xFF00E5FF, false);
            return;
        }
        TrackListWidget.Entry entry = trackList != null ? trackList.selectedEntry() : null;
        if (entry != null && entry.isFolder()) {
            String line = tr("dj_nightclub.gui.folder") + " " + entry.path() + " · "
                    + Component.translatable("dj_nightclub.gui.folder_tracks", entry.count()).getString();
            g.drawString(font, font.plainSubstrByWidth(line, w - 100), x, y, 0xFF8A93A6, false);
            return;
        }
        // With nothing selected, the library root is shown; otherwise format, duration, size and
        // id, or the error for unplayable files.
        TrackInfo sel = entry != null ? entry.track() : null;
        String folder = MusicLibrary.get().directory().toString();
        String line = sel == null
                ? tr("dj_nightclub.gui.folder") + " " + folder
                : sel.playable()
                ? sel.format() + " · " + Theme.formatTime(sel.durationMs()) + " · "
                + Theme.formatSize(sel.sizeBytes()) + " · " + sel.id()
                : tr("dj_nightclub.gui.invalid_file") + " " + Theme.errorText(sel.error()).getString();
        // Lines are cut 100 px short of the full width; unplayable selections are drawn in red.
        g.drawString(font, font.plainSubstrByWidth(line, w - 100), x, y,
                sel != null && !sel.playable() ? 0xFFFF4050 : 0xFF8A93A6, false);
    }

    private void renderLinkInfo(GuiGraphics g, DJTableBlockEntity t) {
        int x = left + 4;
        int w = panelW - 8;
        int y = contentY + 24;
        // While a link is being checked, download progress or a checking note takes the first
        // line.
        if (linkBusy) {
            OptionalInt pct = UrlAudio.progress(linkPending);
            Component c = pct.isPresent()
                    ? Component.translatable("dj_nightclub.deck.downloading", pct.getAsInt())
                    : Component.translatable("dj_nightclub.status.link_checking");
            g.drawString(font, c, x + 2, y, 0xFFFF9A1E, false);
            y += 14;
        }
        List<FormattedCharSequence> lines =
                font.split(Component.translatable("dj_nightclub.gui.link_explain"), w - 4);
        for (FormattedCharSequence l : lines) {
            // The explanation stops 36 px above the bottom, leaving room for the two deck lines.
            if (y > contentY + contentH - 36) break;
            g.drawString(font, l, x + 2, y, 0xFF8A93A6, false);
            y += 10;
        }
        // Je Laufwerk: geladener URL-Titel und sein Host.
        for (int d = 0; d < 2; d++) {
            DeckState s = t.deck(d);
            String name = s.source() == SourceType.URL
                    ? s.displayName() + " · " + AudioUrls.host(s.trackId())
                    : "—";
            // A line gives up 206 px when that deck's approval button is visible.
            int maxW = allowButtons[d] != null && allowButtons[d].visible ? w - 206 : w;
            g.drawString(font, font.plainSubstrByWidth((d == 0 ? "A: " : "B: ") + name, maxW), x + 2,
                    contentY + contentH - 21 + d * 11, Theme.deckAccent(d), false);
        }
    }

    // ── Test-Einstiege ───────────────────────────────────────────────

    /** Lädt eine URL auf das angegebene Laufwerk wie über die Link-Ansicht. */
    public void loadLinkForTest(String url, int deck) {
        // Switching to the link view creates urlBox, then runs the same load path, busy guard
        // included.
        targetDeck = deck;
        switchTab(Tab.LINK);
        urlBox.setValue(url);
        loadLink();
    }

    /** Zieht den Regler {@code label} des Kanals {@code deck} um {@code dy} Pixel. */
    public void dragKnobForTest(String label, int deck, int dy) {
        int seen = 0;
        for (AbstractWidget w : tabWidgets) {
            // seen counts knobs with the label in build order, so deck 0's knob comes first.
            if (w instanceof Knob k && k.label().equals(label) && seen++ == deck) {
                double cx = k.getX() + k.getWidth() / 2.0;
                double cy = k.getY() + k.getHeight() / 2.0;
                mouseClickedScaled(cx, cy, 0);
                mouseDraggedScaled(cx, cy + dy, 0, 0, dy);
                return;
            }
        }
    }

    /** Dreht die gegriffene Platte in vier schnellen Schritten und lässt sie los. */
    public void flingVinylForTest(int d, double degrees) {
        double r = vinylSize[d] * 0.35;
        for (int i = 1; i <= 4; i++) {
            double a = scratchAngle + Math.toRadians(degrees / 4.0);
            // Each step backdates the last drag by 15 ms, so speed is measured over 15 ms; the
            // release that follows is then recent enough to fling.
            lastDragNanos = System.nanoTime() - 15_000_000L;
            mouseDraggedScaled(vinylCX[d] + Math.cos(a) * r, vinylCY[d] + Math.sin(a) * r, 0, 0, 0);
        }
        mouseReleasedScaled(0, 0, 0);
    }

    public boolean isFlingingForTest() {
        return flinging;
    }

    public void releaseMouseForTest() {
        mouseReleasedScaled(0, 0, 0);
    }

    public void toggleCueForTest(int d) {
        toggleCue(d);
    }

    /** Greift die Platte oberhalb ihrer Mitte. */
    public void grabVinylForTest(int d) {
        // Grabs 0.35 of the vinyl size above the centre, inside the 0.5 hit radius.
        mouseClickedScaled(vinylCX[d], vinylCY[d] - vinylSize[d] * 0.35, 0);
    }

    /** Dreht die gegriffene Platte um {@code degrees} Grad weiter. */
    public void turnVinylForTest(int d, double degrees) {
        double r = vinylSize[d] * 0.35;
        // Uses the same 0.35 radius around the centre as the grab point.
        double a = scratchAngle + Math.toRadians(degrees);
        mouseDraggedScaled(vinylCX[d] + Math.cos(a) * r, vinylCY[d] + Math.sin(a) * r, 0, 0, 0);
    }

    /** Klickt in den Verlauf und zieht auf den Anteil {@code fraction}, ohne loszulassen. */
    public void dragTimelineForTest(int d, double fraction) {
        int[] wb = waveBounds(d);
        double y = wb[1] + wb[3] / 2.0;
        // Clicks 2 px inside the timeline's left edge, then drags to the given share of its width.
        mouseClickedScaled(wb[0] + 2, y, 0);
        mouseDraggedScaled(wb[0] + wb[2] * fraction, y, 0, 0, 0);
    }

    /** Wechselt in die Bibliotheksansicht. */
    public void showLibraryForTest() {
        switchTab(Tab.LIBRARY);
    }

    public void createFolderForTest(String name) {
        // Runs the prompt path with a typed name, so the result is reported asynchronously through
        // status.
        openPrompt(Prompt.NEW_FOLDER, null);
        promptBox.setValue(name);
        confirmPrompt();
    }

    /** Öffnet das Umbenennen für den Eintrag und trägt den neuen Namen ein. */
    public void typeRenameForTest(String path, String name) {
        trackList.select(path);
        openPrompt(Prompt.RENAME, trackList.selectedEntry());
        // The name is filled in only if the prompt opened; a deck using the entry blocks it.
        if (prompt == Prompt.RENAME) promptBox.setValue(name);
    }

    public void confirmPromptForTest() {
        confirmPrompt();
    }

    public void openFolderForTest(String folder) {
        trackList.openFolder(folder);
    }

    /** Zieht einen Eintrag in fünf Schritten auf einen anderen. */
    public boolean dragRowForTest(String from, String to, boolean release) {
        double[] a = trackList.rowCenterForTest(from);
        double[] b = trackList.rowCenterForTest(to);
        // Returns false when either row is not visible in the list.
        if (a == null || b == null) return false;
        mouseClickedScaled(a[0], a[1], 0);
        for (int i = 1; i <= 5; i++) {
            mouseDraggedScaled(a[0] + (b[0] - a[0]) * i / 5.0 + 30,
                    a[1] + (b[1] - a[1]) * i / 5.0, 0, 0, 0);
        }
        if (release) mouseReleasedScaled(b[0] + 30, b[1], 0);
        return true;
    }

    /** Lässt einen laufenden Zug über dem angegebenen Eintrag los. */
    public void releaseAtRowForTest(String to) {
        double[] b = trackList.rowCenterForTest(to);
        if (b != null) mouseReleasedScaled(b[0] + 30, b[1], 0);
    }

    /** Markiert den Eintrag und löscht ihn; volle Ordner fragen zuerst nach. */
    public void deleteForTest(String path) {
        trackList.select(path);
        pressDelete();
    }

    /** Bestätigt eine offene Löschfrage. */
    public boolean confirmDeleteForTest() {
        // Puts this screen back as the dialog callback does, then deletes.
        if (pendingDelete == null) return false;
        minecraft.setScreen(this);
        confirmDelete();
        return true;
    }

    public String statusForTest() {
        return status.getString();
    }

    public void showMixForTest() {
        switchTab(Tab.MIX);
    }

    public void showLinkForTest() {
        switchTab(Tab.LINK);
    }

    private static String tr(String key) {
        // Resolves a translation key to plain text for width measuring and string drawing.
        return Component.translatable(key).getString();
    }
}
