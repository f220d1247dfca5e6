package com.cylalix.client.audio;

import java.util.Arrays;

import net.minecraft.core.BlockPos;

/**
 * One DJ table's mix: two {@link DeckPlayer}s, faders, crossfader, master and the analyser.
 */
public final class TableChannel {

    final BlockPos pos;
    final DeckPlayer[] decks = { new DeckPlayer(), new DeckPlayer() };
    final SpectrumAnalyzer analyzer;

    // Control values (set from other threads).
    volatile float volumeA = 0.8f;
    volatile float volumeB = 0.8f;
    volatile float crossfader = 0.5f;
    volatile float master = 0.8f;

    /** 0..1 distance attenuation. */
    volatile float distanceGain = 1.0f;
    /** 0..1 from the game's volume settings. */
    volatile float gameVolume = 1.0f;

    /** Per-deck cue mode for pre-listening in headphones without touching the room mix. */
    final int[] cueMode = {0, 0}; // 0 = off, 1 = cue, 2 = split
    /** Headphone-cue gain (what you hear in your cans, independent of the big speakers). */
    volatile float cueGain = 0.9f;
    // ── Revisioned load state ──────────────────
    /** Last load revision applied to each deck. */
    final int[] appliedRevision = { Integer.MIN_VALUE, Integer.MIN_VALUE };

    // ── Scratch state ──
    final long[] scratchUpdated = new long[2];
    /** True while this client's own performer is dragging the platter. */
    final boolean[] scratching = new boolean[2];

    /**
     * deck must be 0 or 1.
     */
    public boolean isScratching(int deck) {
        return scratching[deck];
    }

    /** Requested track per deck. */
    final String[] requestedTrack = { "", "" };

    TableChannel(BlockPos pos, int sampleRate) {
        // Stores an immutable copy, since the caller's position may be mutable.
        this.pos = pos.immutable();
        this.analyzer = new SpectrumAnalyzer(sampleRate);
    }

    public BlockPos pos() {
        return pos;
    }

    /** Equal-power crossfader law: deck gain for channel x in [0,1]. */
    static float crossfadeGain(int deck, float x) {
        // Example: x = 0.5 gives both decks cos(pi/4), about 0.707, whose squares sum to 1. x = 0
        // gives deck 0 full and deck 1 silent.
        double angle = x * Math.PI / 2.0;
        return (float) (deck == 0 ? Math.cos(angle) : Math.sin(angle));
    }

    boolean isActive() {
        // Active while either deck is playing.
        return decks[0].isPlaying() || decks[1].isPlaying();
    }

    /**
     * Mix both decks into {@code out} (stereo interleaved) and feed the analyser.
     * @param dry a scratch stereo buffer
     */
    void render(float[] out, float[] dry, int frames) {
        // The volatile controls are read once, so both decks use the same values for the whole
        // block.
        float x = crossfader, m = master, outer = distanceGain * gameVolume;

        // Each deck taps by its CUE mode: 0 = room only (performance), 1 = room + headphone cue
        // (monitoring while mixing), 2 = headphone-cue only (pure pre-listening, room untouched).
        float dA = volumeA * crossfadeGain(0, x) * m;
        float dB = volumeB * crossfadeGain(1, x) * m;
        // dry is cleared for each block before the decks render into it.
        Arrays.fill(dry, 0, frames * 2, 0f);
        // The room gain includes distance and game volume but the dry gain does not, so the
        // analyser ignores how far away the listener is.
        renderDeck(0, out, dry, frames, dA * outer, dA);
        renderDeck(1, out, dry, frames, dB * outer, dB);

        // The analyser follows the mix while something is playing; otherwise it decays toward rest.
        if (isActive()) analyzer.feed(dry, frames);
        else analyzer.feedSilence(frames);
    }

    private void renderDeck(int d, float[] out, float[] dry, int frames, float gain, float dryGain) {
        int mode = cueMode[d];
        // Modes 1 and 2 pass cueGain in place of the distance-scaled gain, and mode 2 also uses it
        // as the dry gain. Any value other than 0 or 1 is treated as mode 2.
        if (mode == 0) decks[d].render(out, dry, frames, gain, dryGain);
        else if (mode == 1) decks[d].render(out, dry, frames, cueGain, dryGain);
        else decks[d].render(out, dry, frames, cueGain, cueGain, false); // split: cue only
    }

    void releaseAll() {
        decks[0].detach();
        decks[1].detach();
    }

    public AudioAnalysis analysis() {
        return analyzer.latest();
    }

    public record DeckStatus(String track, boolean loaded, boolean playing, long positionMs,
                             long lengthMs, String error, float peak, boolean buffering) {}

    public DeckStatus status(int deck) {
        DeckPlayer d = decks[deck];
        return new DeckStatus(d.statusTrack, d.statusLoaded, d.statusPlaying, d.statusPositionMs,
                d.statusLengthMs, d.statusError, d.statusPeak, d.statusBuffering);
    }
}
