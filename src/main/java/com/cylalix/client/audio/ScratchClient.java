package com.cylalix.client.audio;

import com.cylalix.network.ModNetwork;
import com.cylalix.network.ScratchPackets;

import net.minecraft.core.BlockPos;

/**
 * Client-side scratch helper. The local path responds quickly; remote players glide via a
 * gentler filter. Broadcasts to the server are throttled.
 */
public final class ScratchClient {

    /**
     * Smoothing time constants in seconds. The smaller local value follows the platter faster than
     * the remote one.
     */
    private static final double LOCAL_TAU = 0.025;    // 25 ms
    private static final double REMOTE_TAU = 0.07;
    /** Minimum interval between scratch-update packets while the position is moving. */
    private static final long SEND_INTERVAL_MS = 50;
    /** Keepalive interval even when the position has not moved. */
    private static final long KEEPALIVE_MS = 250;

    private ScratchClient() {}

    /**
     * Shared by every table and deck on this client.
     */
    private static long lastSent;
    private static long lastSentPos = -1;

    /** Drive our own scratch: audio + server broadcast (throttled). */
    public static void local(BlockPos table, int deck, long positionMs, boolean broadcast) {
        TableChannel ch = AudioEngine.get().getChannel(table);
        // Without a channel, neither the audio nor the server is updated.
        if (ch == null) return;
        AudioEngine.get().scratch(ch, deck, positionMs, LOCAL_TAU);
        if (!broadcast) return;
        long now = System.currentTimeMillis();
        boolean moved = positionMs != lastSentPos;
        // Sends when the position moved and at least 50 ms have passed, or after 250 ms
        // regardless. That gives at most 20 packets a second while moving and 4 while still.
        if ((moved && now - lastSent >= SEND_INTERVAL_MS) || now - lastSent >= KEEPALIVE_MS) {
            ModNetwork.sendToServer(new ScratchPackets.Scratch(table, deck, true, positionMs));
            lastSent = now;
            lastSentPos = positionMs;
        }
    }

    /** Ends our own scratch locally and, if requested, tells the server. */
    public static void localEnd(BlockPos table, int deck, long positionMs, boolean broadcast) {
        TableChannel ch = AudioEngine.get().getChannel(table);
        if (ch != null) AudioEngine.get().scratchEnd(ch, deck);
        if (broadcast) {
            ModNetwork.sendToServer(new ScratchPackets.Scratch(table, deck, false, positionMs));
        }
        // -1 makes the next position count as moved.
        lastSentPos = -1;
    }

    /** A remote performer's scratch; ignored unless the deck has a track loaded. */
    public static void onRemote(BlockPos table, int deck, boolean active, long positionMs) {
        TableChannel ch = AudioEngine.get().getChannel(table);
        if (ch == null || !ch.status(deck).loaded()) return;
        if (active) {
            AudioEngine.get().scratch(ch, deck, positionMs, REMOTE_TAU);
        } else {
            AudioEngine.get().scratchEnd(ch, deck);
        }
    }
}
