/*
 * A folder-at-a-time browser built from two live suppliers: a flat list of tracks and a flat list
 * of folder paths. entries() turns them into the rows for the current folder, and nearly every
 * other method reads rows through it. It rebuilds only when either supplier hands back a different
 * list object or the folder changes. Clicks select, double clicks activate, and a press that moves
 * more than 5 pixels becomes a drag whose target is a folder row, the ".." row or a breadcrumb.
 * Header hit-testing uses the crumb positions stored by the last renderHeader, so a frame must
 * render before header clicks work. The current folder is mirrored into a static field, so a new
 * instance starts in it.
 */
package com.cylalix.client.gui.widget;

import com.cylalix.client.gui.Theme;
import com.cylalix.client.library.LibraryFiles;
import com.cylalix.client.library.TrackInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * File browser for the music library.
 *
 * <p>One folder is shown at a time, the header carries a breadcrumb that
 * navigates, and a scroll bar handles long folders. Songs are rows; folders
 * are rows above them.
 */
public class TrackListWidget extends AbstractWidget {

    /**
     * Vertical step between rows. The painted band is two pixels shorter, so a gap shows between
     * rows, but indexAt counts the gap as part of the row above it.
     */
    private static final int ROW = 15;
    /** Height of the painted band inside each row. */
    private static final int BAND = 13;
    /** Fixed header band the breadcrumb owns. */
    private static final int HEADER = 14;
    private static final int FOLDER_COLOR = 0xFFFFB13B;

    /**
     * UP is the ".." row, FOLDER a direct subfolder, TRACK a song in the current folder.
     */
    public enum Kind { UP, FOLDER, TRACK }

    /**
     * For UP the path is the parent folder, which is why path matches elsewhere skip UP rows.
     * count is filled only for FOLDER and covers tracks at any depth below it; track is non-null
     * only for TRACK.
     */
    public record Entry(Kind kind, String path, String name, TrackInfo track, int count) {
        /**
         * False for UP, even though UP also navigates to a folder.
         */
        public boolean isFolder() { return kind == Kind.FOLDER; }
    }

    /** Shared across widget instances, so a rebuilt browser reopens the same folder. */
    private static String lastFolder = "";

    /**
     * The returned list is compared by reference in entries(), so a list changed in place under
     * the same reference is not noticed until the folder changes.
     */
    private final Supplier<List<TrackInfo>> tracks;
    private final Supplier<List<String>> folders;
    private final Consumer<TrackInfo> onActivate;
    private final BiConsumer<Entry, String> onDrop;
    /**
     * Path of one entry to draw dimmed; an empty string dims nothing.
     */
    private Supplier<String> marked = () -> "";

    /**
     * The empty string means the library root.
     */
    private String folder = lastFolder;
    private List<Entry> entries = List.of();
    /**
     * Cache keys for entries(): the list objects and folder the current rows were built from.
     */
    private List<TrackInfo> builtTracks;
    private List<String> builtFolders;
    private String builtFolder;

    /**
     * Index of the first entry shown at the top of the list.
     */
    private int scroll;
    private String selectedPath = "";
    /**
     * Together with lastClickPath, detects a second click on the same path within 350 ms.
     */
    private long lastClickTime;
    private String lastClickPath = "";

    // Press + drag state; `pressed` doubles as "mouse is down on a row".
    private Entry pressed;
    /**
     * Press origin, used only for the drag threshold in onDrag.
     */
    private double pressX;
    private double pressY;
    /**
     * Last drag position; render draws the ghost and resolves the drop target here instead of at
     * the mouse position it is given.
     */
    private double dragX;
    private double dragY;
    private boolean dragging;

    /** breadcrumb crumbs: x0, x1, target folder. */
    private final List<Object[]> crumbs = new ArrayList<>();

    /**
     * onDrop receives the dragged entry and the destination folder path.
     */
    public TrackListWidget(int x, int y, int w, int h, Supplier<List<TrackInfo>> tracks,
                           Supplier<List<String>> folders, Consumer<TrackInfo> onActivate,
                           BiConsumer<Entry, String> onDrop) {
        super(x, y, w, h, Component.translatable("dj_nightclub.gui.library"));
        this.tracks = tracks;
        this.folders = folders;
        this.onActivate = onActivate;
        this.onDrop = onDrop;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public TrackListWidget marked(Supplier<String> marked) {
        this.marked = marked;
        return this;
    }

    public String folder() {
        // entries() may move folder up to an existing ancestor, so this call makes the returned
        // value reflect the live tree.
        entries(); // keep in sync with the live tree
        return folder;
    }

    /**
     * The path is not checked here; if it does not exist, the next entries() climbs to an existing
     * ancestor. Clearing builtFolder forces a rebuild even when the path did not change.
     */
    public void openFolder(String path) {
        folder = path;
        lastFolder = path;
        scroll = 0;
        builtFolder = null;
    }

    /**
     * Returns null when the selected path is not in the current folder, for example after
     * navigating elsewhere.
     */
    public Entry selectedEntry() {
        for (Entry e : entries()) if (e.kind != Kind.UP && e.path.equals(selectedPath)) return e;
        return null;
    }

    public TrackInfo selected() {
        Entry e = selectedEntry();
        return e != null && e.kind == Kind.TRACK ? e.track : null;
    }

    /** Navigates to the folder containing the path and selects the song —
     *  "find this song in the browser". */
    public void select(String path) {
        // The folder is only reopened when it differs, so reselecting in the current folder keeps
        // the scroll position. If the path is not in the list, the selection is still set but
        // nothing scrolls.
        String parent = LibraryFiles.parent(path);
        if (!parent.equals(folder)) openFolder(parent);
        selectedPath = path;
        List<Entry> list = entries();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path.equals(path) && list.get(i).kind != Kind.UP) {
                ensureVisible(i);
                return;
            }
        }
    }

    /** {x, y} of a row's center, for test-driving mouse clicks. */
    public double[] rowCenterForTest(String path) {
        // Only rows currently on screen are searched, so an entry scrolled out of view returns
        // null. ".." matches the UP row; any other string matches a non-UP path.
        List<Entry> list = entries();
        for (int i = 0; i < visibleRows() && scroll + i < list.size(); i++) {
            Entry e = list.get(scroll + i);
            if (path.equals("..") ? e.kind == Kind.UP : (e.kind != Kind.UP && e.path.equals(path))) {
                return new double[] { getX() + 40, listTop() + 1 + i * ROW + BAND / 2.0 };
            }
        }
        return null;
    }

    public boolean isDragging() {
        return dragging;
    }

    // ---- entries ----

    public List<Entry> entries() {
        // Both suppliers are called on every use; the cost of a rebuild is avoided by the
        // reference check below.
        List<TrackInfo> t = tracks.get();
        List<String> f = folders.get();
        if (t == builtTracks && f == builtFolders && folder.equals(builtFolder)) return entries;
        while (!folder.isEmpty() && !f.contains(folder)) folder = LibraryFiles.parent(folder);
        lastFolder = folder;

        List<Entry> out = new ArrayList<>();
        // The root has no UP row; elsewhere it is always row 0 and points at the parent.
        if (!folder.isEmpty()) out.add(new Entry(Kind.UP, LibraryFiles.parent(folder), "..", null, 0));
        // Only direct children are listed, in the order the supplier gives them; folders are not
        // sorted.
        for (String sub : f) {
            if (!LibraryFiles.parent(sub).equals(folder)) continue;
            // The trailing slash keeps folder "a" from counting tracks under "ab/".
            String prefix = sub + "/";
            int count = 0;
            for (TrackInfo ti : t) if (ti.id().startsWith(prefix)) count++;
            out.add(new Entry(Kind.FOLDER, sub, LibraryFiles.fileName(sub), null, count));
        }
        List<Entry> songs = new ArrayList<>();
        for (TrackInfo ti : t) {
            if (LibraryFiles.parent(ti.id()).equals(folder)) {
                songs.add(new Entry(Kind.TRACK, ti.id(), ti.displayName(), ti, 0));
            }
        }
        // Songs sort case-insensitively by display name using Locale.ROOT and always come after
        // the folders.
        songs.sort((a, b) -> a.name.toLowerCase(Locale.ROOT).compareTo(b.name.toLowerCase(Locale.ROOT)));
        out.addAll(songs);
        // The cache keys are stored only after the immutable list is built, so a failure midway
        // leaves the old cache in place.
        entries = List.copyOf(out);
        builtTracks = t;
        builtFolders = f;
        builtFolder = folder;
        return entries;
    }

    // ---- geometry ----

    private int listTop() {
        // Starts one pixel below the divider that renderHeader draws at y + HEADER.
        return getY() + HEADER + 1;
    }

    private int visibleRows() {
        // one band per row — never pushes the list past the widget's height bound
        return Math.max(1, (getHeight() - HEADER - 2) / ROW);
    }

    /**
     * Scrolls the least needed. With 5 visible rows and scroll 0, index 7 sets scroll to 3, making
     * it the bottom row.
     */
    private void ensureVisible(int idx) {
        if (idx < scroll) scroll = idx;
        if (idx >= scroll + visibleRows()) scroll = idx - visibleRows() + 1;
        clampScroll();
    }

    private void clampScroll() {
        // The largest first index is size minus visible rows: 12 entries and 5 rows allow 0..7,
        // and a list that fits allows only 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, entries().size() - visibleRows()));
    }

    /** Row index under the mouse, or -1 for header / empty space. */
    private int indexAt(double mx, double my) {
        // The rightmost 4 pixels belong to the scroll bar and never hit a row.
        if (mx < getX() || mx >= getX() + getWidth() - 4 || my < listTop()) return -1;
        int row = (int) ((my - listTop()) / ROW);
        if (row >= visibleRows()) return -1;
        int idx = scroll + row;
        return idx < entries().size() ? idx : -1;
    }

    /** The folder a drop here would land in; null = no target. */
    private String dropTarget(double mx, double my) {
        // Only meaningful during a press. In the header it uses crumb bounds from the last render;
        // in the list it accepts FOLDER and UP rows but never a TRACK row.
        if (pressed == null) return null;
        String target = null;
        if (my >= getY() && my < getY() + HEADER) {
            for (Object[] c : crumbs) {
                if (mx >= (int) c[0] && mx < (int) c[1]) target = (String) c[2];
            }
        } else {
            int idx = indexAt(mx, my);
            if (idx >= 0 && entries().get(idx).kind != Kind.TRACK) target = entries().get(idx).path();
        }
        // no-op drop (already there) or folder-into-itself → not a target
        if (target == null || target.equals(LibraryFiles.parent(pressed.path))) return null;
        // The "/" suffix rejects descendants such as "a/b" for folder "a" without also rejecting
        // "ab".
        if (pressed.isFolder() && (target.equals(pressed.path) || target.startsWith(pressed.path + "/"))) {
            return null;
        }
        return target;
    }

    // ---- rendering ----

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        List<Entry> list = entries();
        // The list may have shrunk since the last frame, so scroll is clamped again before
        // drawing.
        clampScroll();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        Theme.inset(g, x, y, w, h);
        Font font = Minecraft.getInstance().font;

        // While dragging, the ghost and the drop target follow the drag position.
        int gx = dragging ? (int) dragX : mouseX;
        int gy = dragging ? (int) dragY : mouseY;
        // Computed once per frame and passed to both header and rows, so both highlight the same
        // target.
        String drop = dragging ? dropTarget(gx, gy) : null;

        renderHeader(g, font, x, y, w, mouseX, mouseY, drop);

        // The header is drawn before this early return, so the breadcrumb stays usable in an empty
        // folder. The scroll bar and drag ghost are not drawn in this case.
        if (list.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("dj_nightclub.gui.library_empty").getString(),
                    x + w / 2, y + h / 2 - 9, 0xFF8A93A6);
            g.drawCenteredString(font, "config/dj_nightclub/music", x + w / 2, y + h / 2 + 2, 0xFF00E5FF);
            return;
        }

        // Clip the rows to the list area.
        Theme.scissor(g, x + 1, listTop(), x + w - 1, y + h - 1);
        int rows = visibleRows();
        String markedPath = marked.get();
        for (int i = 0; i < rows && scroll + i < list.size(); i++) {
            Entry e = list.get(scroll + i);
            int ry = listTop() + 1 + i * ROW;
            // the scroll bar owns the right edge; rows never slide under it
            int bx0 = x + 2;
            int bx1 = x + w - 6;

            // Hover highlighting is off during a drag so only the drop target lights up.
            boolean hover = !dragging && mouseX >= x && mouseX < x + w - 4
                    && mouseY >= ry && mouseY < ry + BAND;
            boolean sel = e.kind != Kind.UP && e.path.equals(selectedPath);
            boolean isDrop = drop != null && e.kind != Kind.TRACK && e.path.equals(drop);
            // Background priority is drop target, then selection, then hover, then the faint idle
            // band.
            int bg = isDrop ? 0x5537FF7A : sel ? 0x5500E5FF : hover ? 0x30FFFFFF : 0x14FFFFFF;
            g.fill(bx0, ry, bx1, ry + BAND, bg);
            if (sel || isDrop) {
                int edge = isDrop ? 0xFF7CFF50 : 0xFF00E5FF;
                g.fill(bx0, ry, bx0 + 1, ry + BAND, edge);
            }
            // UP rows are never dimmed, even when their path equals the marked one.
            boolean dim = !markedPath.isEmpty() && e.path.equals(markedPath) && e.kind != Kind.UP;

            int textY = ry + 3;
            switch (e.kind) {
                case UP -> {
                    drawUpIcon(g, bx0 + 4, ry + (BAND - 9) / 2);
                    g.drawString(font, "..", bx0 + 16, textY, 0xFF8A93A6, false);
                }
                case FOLDER -> {
                    drawFolderIcon(g, bx0 + 4, ry + (BAND - 7) / 2, dim ? 0xFF7A5A20 : FOLDER_COLOR);
                    // The count is right-aligned before the trailing note icon; the name gets
                    // whatever width the icon, count and padding leave.
                    String count = String.valueOf(e.count);
                    int countW = font.width(count);
                    g.drawString(font,
                            font.plainSubstrByWidth(e.name, bx1 - bx0 - 24 - countW - 8),
                            bx0 + 16, textY, dim ? 0xFF8A93A6 : (sel ? 0xFFFFFFFF : 0xFFFFE2B0), false);
                    g.drawString(font, count, bx1 - countW - 12, textY, 0xFF8A93A6, false);
                    drawNoteIcon(g, bx1 - 9, ry + (BAND - 9) / 2, 0xFF8A93A6);
                }
                case TRACK -> {
                    TrackInfo t = e.track;
                    // An unplayable track stays red even when it is selected or marked, and "!"
                    // replaces its duration.
                    int color = !t.playable() ? 0xFFFF4050 : (dim ? 0xFF8A93A6
                            : (sel ? 0xFFFFFFFF : 0xFFE8ECF4));
                    drawNoteIcon(g, bx0 + 5, ry + (BAND - 9) / 2, t.playable()
                            ? (dim ? 0xFF8A93A6 : 0xFF00E5FF) : 0xFFFF4050);
                    String dur = t.playable() ? Theme.formatTime(t.durationMs()) : "!";
                    String fmt = t.format();
                    int durW = font.width(dur);
                    int fmtW = font.width(fmt);
                    // The name is cut to fit so the format and duration keep their right-aligned
                    // slots.
                    String name = font.plainSubstrByWidth(e.name, bx1 - bx0 - 16 - durW - fmtW - 16);
                    g.drawString(font, name, bx0 + 16, textY, color, false);
                    g.drawString(font, fmt, bx1 - durW - fmtW - 10, textY, 0xFF8A93A6, false);
                    g.drawString(font, dur, bx1 - durW - 3, textY, 0xFF8A93A6, false);
                }
            }
        }
        g.disableScissor();

        // scroll bar
        if (list.size() > rows) {
            int top = listTop();
            int areaH = y + h - 1 - top;
            // The thumb is proportional with an 8-pixel minimum. At height 100 the area is 84: 20
            // entries and 5 rows give a 21-pixel thumb, and the largest scroll (15) puts it at top
            // + 63, flush with the bottom.
            int barH = Math.max(8, areaH * rows / list.size());
            int barY = top + (areaH - barH) * scroll / Math.max(1, list.size() - rows);
            g.fill(x + w - 4, top, x + w - 1, y + h - 1, 0xFF0C0D12);
            g.fill(x + w - 4, barY, x + w - 1, barY + barH, 0xFF4A5268);
        }

        // Drawn last so the ghost lies over the rows, scroll bar and header.
        if (dragging && pressed != null) renderGhost(g, font, gx, gy, drop != null);
    }

    private void renderHeader(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY, String drop) {
        // The crumb list is rebuilt every frame; onClick and dropTarget only see crumbs that were
        // actually drawn.
        crumbs.clear();
        g.fill(x + 1, y + HEADER, x + w - 1, y + HEADER + 1, 0xFF4A5268);
        drawFolderIcon(g, x + 5, y + 4, FOLDER_COLOR);
        int cx = x + 17;
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        paths.add("");
        names.add(Component.translatable("dj_nightclub.gui.library_root").getString());
        if (!folder.isEmpty()) {
            String acc = "";
            // One crumb per path segment, each targeting the path up to and including that
            // segment, after the root crumb.
            for (String part : folder.split("/")) {
                acc = LibraryFiles.join(acc, part);
                paths.add(acc);
                names.add(part);
            }
        }
        for (int i = 0; i < paths.size(); i++) {
            boolean last = i == paths.size() - 1;
            String name = font.plainSubstrByWidth(names.get(i), 120);
            int nw = font.width(name);
            // Crumbs after the first one that does not fit, including the current folder, are
            // neither drawn nor clickable.
            if (cx + nw > x + w - 4) break; // breadcrumb truncates, never overflows
            boolean hover = mouseY >= y && mouseY < y + HEADER
                    && mouseX >= cx - 2 && mouseX < cx + nw + 2;
            boolean isDrop = paths.get(i).equals(drop);
            if (isDrop) g.fill(cx - 2, y + 2, cx + nw + 2, y + HEADER - 1, 0x5537FF7A);
            else if (hover && !last) g.fill(cx - 2, y + 2, cx + nw + 2, y + HEADER - 1, 0x30FFFFFF);
            g.drawString(font, name, cx, y + 4, last ? 0xFFE8ECF4 : 0xFF00E5FF, false);
            // The hit range is padded by 2 pixels on each side, matching the highlight fill.
            crumbs.add(new Object[] { cx - 2, cx + nw + 2, paths.get(i) });
            cx += nw;
            if (!last) {
                g.drawString(font, " › ", cx, y + 4, 0xFF8A93A6, false);
                cx += font.width(" › ");
            }
        }
    }

    private void renderGhost(GuiGraphics g, Font font, int mouseX, int mouseY, boolean canDrop) {
        g.pose().pushPose();
        // Moves the ghost forward in depth so it draws above everything rendered earlier.
        g.pose().translate(0, 0, 200);
        String name = font.plainSubstrByWidth(pressed.name, 140);
        int gw = font.width(name) + 20;
        int gx = mouseX + 6;
        int gy = mouseY + 4;
        g.fill(gx, gy, gx + gw, gy + BAND, 0xE0101218);
        // The border turns green only when the current position is a valid drop target.
        int edge = canDrop ? 0xFF7CFF50 : 0xFF4A5268;
        g.fill(gx, gy, gx + gw, gy + 1, edge);
        g.fill(gx, gy + BAND - 1, gx + gw, gy + BAND, edge);
        g.fill(gx, gy, gx + 1, gy + BAND, edge);
        g.fill(gx + gw - 1, gy, gx + gw, gy + BAND, edge);
        if (pressed.isFolder()) drawFolderIcon(g, gx + 4, gy + 3, FOLDER_COLOR);
        else drawNoteIcon(g, gx + 5, gy + 2, 0xFF00E5FF);
        g.drawString(font, name, gx + 16, gy + 3, 0xFFE8ECF4, false);
        g.pose().popPose();
    }

    /**
     * The icon is 9 by 7 pixels, which is why rows center it with (BAND - 7) / 2.
     */
    private static void drawFolderIcon(GuiGraphics g, int x, int y, int color) {
        g.fill(x, y, x + 4, y + 1, color);
        g.fill(x, y + 1, x + 9, y + 7, color);
        g.fill(x + 1, y + 2, x + 8, y + 3, 0x40FFFFFF); // crease
    }

    /**
     * The icon is 6 by 9 pixels, centered in rows with (BAND - 9) / 2.
     */
    private static void drawNoteIcon(GuiGraphics g, int x, int y, int color) {
        g.fill(x + 3, y, x + 4, y + 7, color);      // stem
        g.fill(x + 4, y, x + 6, y + 1, color);      // flag 1
        g.fill(x + 5, y + 1, x + 6, y + 2, color);  // flag 2
        g.fill(x, y + 6, x + 3, y + 9, color);      // head
    }

    /**
     * An upward arrow, 7 by 9 pixels.
     */
    private static void drawUpIcon(GuiGraphics g, int x, int y) {
        int c = 0xFF8A93A6;
        g.fill(x + 3, y, x + 4, y + 9, c);
        g.fill(x + 2, y + 1, x + 5, y + 2, c);
        g.fill(x + 1, y + 2, x + 6, y + 3, c);
        g.fill(x, y + 3, x + 7, y + 4, c);
    }

    // ---- input ----

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Any drag left from a press without a release is abandoned here.
        dragging = false;
        pressed = null;
        // A header click outside every crumb does nothing.
        if (mouseY < getY() + HEADER) {
            for (Object[] c : crumbs) {
                if (mouseX >= (int) c[0] && mouseX < (int) c[1]) {
                    openFolder((String) c[2]);
                    return;
                }
            }
            return;
        }
        int idx = indexAt(mouseX, mouseY);
        if (idx < 0) return;
        Entry e = entries().get(idx);
        long now = System.currentTimeMillis();
        // For example, clicking the same song at 1000 ms and again at 1300 ms counts as a double
        // click; a different row or a gap of 350 ms or more does not.
        boolean dbl = e.path.equals(lastClickPath) && now - lastClickTime < 350;
        lastClickPath = e.path;
        lastClickTime = now;

        if (e.kind == Kind.UP) {
            openFolder(e.path);
            // Cleared so the first click in the newly opened folder cannot pair with this one.
            lastClickPath = "";
            return;
        }
        selectedPath = e.path;
        if (dbl) {
            activate(e);
            // Cleared so a third quick click starts over instead of activating again.
            lastClickPath = "";
            return;
        }
        // single click: select now, decide drag vs. later
        pressed = e;
        pressX = mouseX;
        pressY = mouseY;
    }

    private void activate(Entry e) {
        switch (e.kind) {
            case UP, FOLDER -> openFolder(e.path);
            case TRACK -> onActivate.accept(e.track);
            default -> {}
        }
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dx, double dy) {
        if (pressed == null) return;
        dragX = mouseX;
        dragY = mouseY;
        // The threshold uses Manhattan distance: moving 3 right and 3 down (6) starts a drag,
        // while 2 and 2 (4) does not.
        if (!dragging && (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY)) > 5) dragging = true;
        // edge auto-scroll while the cursor is held near the top/bottom of the list
        if (dragging && mouseY < listTop() + 6) scroll--;
        if (dragging && mouseY > getY() + getHeight() - 6) scroll++;
        clampScroll();
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        finishDrag(mouseX, mouseY);
    }

    /** Completes a press at the given point, dropping the dragged entry if there is a target. */
    public void finishDrag(double mouseX, double mouseY) {
        if (dragging && pressed != null) {
            String target = dropTarget(mouseX, mouseY);
            if (target != null) onDrop.accept(pressed, target);
        }
        dragging = false;
        pressed = null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Two entries per wheel notch in the wheel's direction; only the sign of the delta is
        // used.
        scroll -= (int) Math.signum(scrollY) * 2;
        clampScroll();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!isFocused()) return false;
        List<Entry> list = entries();
        if ((key == GLFW.GLFW_KEY_BACKSPACE) && !folder.isEmpty()) {
            String from = folder;
            // select(from) sees that from's parent is now the open folder, so it does not reopen
            // it and only selects and scrolls.
            openFolder(LibraryFiles.parent(folder));
            select(from); // going up lands on the folder you came from
            return true;
        }
        if (list.isEmpty()) return false;
        int cur = -1;
        // The last matching index wins; -1 means nothing in this folder is selected.
        for (int i = 0; i < list.size(); i++) if (list.get(i).kind != Kind.UP && list.get(i).path.equals(selectedPath)) cur = i;
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
            // With no selection, both keys land on index 0. If that is the UP row, DOWN moves past
            // it, while UP stays there and leaves the selection unchanged, so the ".." row is
            // never selected by key.
            int next = Mth.clamp(cur + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, list.size() - 1);
            if (list.get(next).kind == Kind.UP) next = Math.min(list.size() - 1, next + (key == GLFW.GLFW_KEY_DOWN ? 1 : 0));
            if (list.get(next).kind != Kind.UP) {
                selectedPath = list.get(next).path;
                ensureVisible(next);
            }
            return true;
        }
        // Enter with no selection is not consumed.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && cur >= 0) {
            activate(list.get(cur));
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        Entry e = selectedEntry();
        // Falls back to the widget title when nothing in the current folder is selected.
        out.add(NarratedElementType.TITLE, e == null ? getMessage() : Component.literal(e.name));
    }
}
