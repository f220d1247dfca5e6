package com.cylalix.client.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Per-table headphone-cue state: for each deck a local play head used only
 * for preview, independent of the synced deck.
 */
public final class CueMonitor {
    private CueMonitor() {
    }

    /** One deck's preview transport. */
    public static final class Cue {
        /**
         * Each field is volatile, so a read sees the latest write. Updates spanning several fields
         * are not atomic.
         */
        volatile boolean active;
        volatile boolean playing;
        volatile long positionMs;
        volatile boolean dirty; // pending change to apply on the next sync
        /**
         * Empty means the head is not yet bound. The next sync then seeds the position from the
         * synced deck.
         */
        volatile String track = ""; // track this head belongs to

        public boolean active() {
            return active;
        }

        public boolean playing() {
            return playing;
        }

        public long positionMs() {
            return positionMs;
        }
    }

    private static final Map<BlockPos, Cue[]> CUES = new ConcurrentHashMap<>();

    public static Cue get(BlockPos table, int deck) {
        // The key is stored as an immutable copy, so later changes to a mutable position cannot
        // move it. deck must be 0 or 1.
        return CUES.computeIfAbsent(table.immutable(), p -> new Cue[]{new Cue(), new Cue()})[deck];
    }

    public static boolean isActive(BlockPos table, int deck) {
        // A plain lookup, so a table with no cue state gets no entry created.
        Cue[] c = CUES.get(table);
        return c != null && c[deck].active;
    }

    /** Starts previewing; the first sync moves the play head to the synced deck position. */
    public static void activate(BlockPos table, int deck) {
        Cue c = get(table, deck);
        c.track = "";
        c.playing = true;
        c.active = true;
    }

    /** Returns the preview position if the preview was bound to a track, else -1. */
    public static long deactivate(BlockPos table, int deck) {
        Cue c = get(table, deck);
        c.active = false;
        c.playing = false;
        // A head never bound to a track has no meaningful position, so -1 is returned.
        long pos = c.track.isEmpty() ? -1L : c.positionMs;
        c.track = "";
        return pos;
    }

    public static void togglePlay(BlockPos table, int deck, long currentMs) {
        Cue c = get(table, deck);
        // Negative positions are clamped to 0.
        c.positionMs = Math.max(0L, currentMs);
        c.playing = !c.playing;
        c.dirty = true;
    }

    public static void stop(BlockPos table, int deck) {
        Cue c = get(table, deck);
        c.playing = false;
        c.positionMs = 0L;
        c.dirty = true;
    }

    public static void seek(BlockPos table, int deck, long ms) {
        Cue c = get(table, deck);
        c.positionMs = Math.max(0L, ms);
        c.dirty = true;
    }

    /** Drops all cue state. */
    public static void clear() {
        CUES.clear();
    }
}
