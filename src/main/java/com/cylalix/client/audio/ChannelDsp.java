/*
 * Processes interleaved stereo float PCM in place for one deck. Each process call reads the latest
 * snapshot published by setSettings and rebuilds filter coefficients only when that snapshot is a
 * different object from the one last applied. It then runs gain, the optional three-band EQ and
 * the optional two-stage filter on every sample, and finally the selected effect. settings is
 * volatile so another thread can publish while process reads it once per block. In the code here,
 * all other state (biquad memories, delay line, reverb, LFO and gate phases) is changed only by
 * process and the helpers it calls. Switching to a different effect wipes the delay and reverb
 * buffers.
 */
package com.cylalix.client.audio;

import com.cylalix.dj.ChannelSettings;
import com.cylalix.dj.DeckFx;

import java.util.Arrays;

/**
 * Per-deck DSP chain applied to decoded stereo PCM: a gain trim, a 3-band EQ
 * (low shelf / mid peak / high shelf), a two-stage filter (LP below centre,
 * HP above) and a small FX unit. Coefficients are recomputed whenever the
 * deck's settings change.
 */
final class ChannelDsp {
    /**
     * Kept as float; used both for coefficient design and for converting seconds or milliseconds
     * into sample counts.
     */
    private final float rate;

    /**
     * Written by setSettings; process compares it by reference against applied, so publishing a
     * new object is what triggers a coefficient rebuild.
     */
    private volatile ChannelSettings settings = ChannelSettings.DEFAULT;
    /**
     * Starts null, so the first process call builds coefficients from whatever snapshot is
     * current.
     */
    private ChannelSettings applied;
    /**
     * Effect that the delay, reverb, gate and crush state currently belong to.
     */
    private DeckFx activeFx = DeckFx.NONE;

    // EQ / filter state
    private float gainLin = 1f;
    /**
     * Index 0 is the left channel and 1 the right; each biquad keeps its own history so the
     * channels never share filter memory.
     */
    private final Biquad[] lowShelf = {new Biquad(), new Biquad()};
    private final Biquad[] midPeak = {new Biquad(), new Biquad()};
    private final Biquad[] highShelf = {new Biquad(), new Biquad()};
    private final Biquad[] filter = {new Biquad(), new Biquad()};
    /**
     * Second stage of the sweep filter, set to the same cutoff with Q 0.7 after a Q 1.1 first
     * stage; cascading the two gives a steeper slope.
     */
    private final Biquad[] filter2 = {new Biquad(), new Biquad()};
    /**
     * When true the whole EQ chain is skipped per sample; the coefficients are still recomputed.
     */
    private boolean eqFlat = true;
    private boolean filterOn;

    // FX state
    private final float[][] delay; // echo / flanger
    private int delayPos;
    /**
     * LFO phase in cycles, wrapped to stay within 0..1.
     */
    private double lfoPhase;
    /**
     * The right-channel instance gets 23 extra samples on every buffer, so the two outputs
     * decorrelate into a stereo image.
     */
    private final Reverb[] reverb = {new Reverb(0), new Reverb(23)};
    private double gatePhase;
    /**
     * Smoothed gate gain between 0 and 1.
     */
    private float gateEnv = 1f;
    /**
     * Last sampled-and-held value per channel for the crush effect.
     */
    private final float[] crushHold = new float[2];
    private int crushCounter;

    ChannelDsp(int sampleRate) {
        this.rate = sampleRate;
        // Two seconds of history is enough for the longest echo delay of 0.96 s.
        this.delay = new float[2][sampleRate * 2];
    }

    /**
     * A null argument maps to DEFAULT; the change takes effect at the start of the next process
     * block.
     */
    void setSettings(ChannelSettings s) {
        this.settings = s == null ? ChannelSettings.DEFAULT : s;
    }

    ChannelSettings settings() {
        return settings;
    }

    // 0.5 = flat. Above centre boosts up to +6 dB; below cuts toward -36 dB, fully killed near 0.
    static double eqDb(float v) {
        // Example: v = 0.75 gives +3 dB and v = 1 gives +6 dB. Below centre, v = 0.25 gives -36 ×
        // 0.5^1.3 ≈ -14.6 dB.
        if (v >= 0.5f) return (v - 0.5f) * 2.0f * 6.0f;
        if (v <= 0.02f) return -60.0; // kill
        return -36.0 * Math.pow((0.5 - v) * 2.0, 1.3);
    }

    // Output trim: 0.5 = 0 dB, 0 = -12 dB, 1 = +12 dB.
    static double gainDb(float v) {
        // Example: v = 0.75 gives +6 dB and v = 0.25 gives -6 dB.
        return (v - 0.5f) * 24.0f;
    }

    private void updateCoefficients(ChannelSettings s) {
        // Converts dB to linear amplitude with 10^(dB/20); +6 dB becomes about 2.0.
        gainLin = (float) Math.pow(10.0, gainDb(s.gain()) / 20.0);

        double lo = eqDb(s.low());
        double mi = eqDb(s.mid());
        double hi = eqDb(s.high());
        // eqDb returns exactly 0 at 0.5, and the 0.05 dB threshold lets knob values within about
        // ±0.004 of centre bypass the EQ.
        eqFlat = Math.abs(lo) < 0.05 && Math.abs(mi) < 0.05 && Math.abs(hi) < 0.05;
        for (int c = 0; c < 2; c++) {
            lowShelf[c].lowShelf(rate, 200.0, lo);
            midPeak[c].peaking(rate, 1000.0, 0.8, mi);
            highShelf[c].highShelf(rate, 5000.0, hi);
        }

        float f = s.filter();
        // A ±0.03 dead zone around centre turns the sweep filter off.
        filterOn = Math.abs(f - 0.5f) > 0.03f;
        if (filterOn) {
            for (int c = 0; c < 2; c++) {
                if (f < 0.5f) {
                    // Example: f = 0.25 gives 20000 × 0.01^0.5 = 2000 Hz, and f = 0 gives 200 Hz.
                    double cutoff = 20000.0 * Math.pow(0.010, (0.5 - f) * 2.0); // 20 kHz -> 200 Hz
                    filter[c].lowPass(rate, cutoff, 1.1);
                    filter2[c].lowPass(rate, cutoff, 0.7);
                } else {
                    // Example: f = 0.75 gives 20 × 250^0.5 ≈ 316 Hz, and f = 1 gives 5000 Hz.
                    double cutoff = 20.0 * Math.pow(250.0, (f - 0.5) * 2.0); // 20 Hz -> 5 kHz
                    filter[c].highPass(rate, cutoff, 1.1);
                    filter2[c].highPass(rate, cutoff, 0.7);
                }
            }
        }

        // Switching effect clears the FX buffers so the previous effect's tail doesn't carry over.
        if (s.fx() != activeFx) {
            resetFx();
            activeFx = s.fx();
        }
        // Recording the snapshot makes later blocks skip the rebuild until a different object is
        // published; a new object with equal values still forces a rebuild.
        applied = s;
    }

    /**
     * Clears only buffer contents, the gate envelope and the crush counter; delayPos, lfoPhase,
     * gatePhase and crushHold keep their values.
     */
    private void resetFx() {
        for (float[] d : delay) {
            Arrays.fill(d, 0f);
        }
        for (Reverb r : reverb) {
            r.clear();
        }
        gateEnv = 1f;
        crushCounter = 0;
    }

    /**
     * buf holds frames left/right pairs, so it must have at least 2 × frames entries. The snapshot
     * is read once so the whole block uses one set of settings.
     */
    void process(float[] buf, int frames) {
        ChannelSettings s = settings;
        if (s != applied) {
            updateCoefficients(s);
        }
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < 2; c++) {
                // The order is gain, then EQ, then filter, and the effect comes last on the
                // filtered signal.
                float x = buf[i * 2 + c] * gainLin;
                if (!eqFlat) {
                    x = highShelf[c].process(midPeak[c].process(lowShelf[c].process(x)));
                }
                if (filterOn) {
                    x = filter2[c].process(filter[c].process(x));
                }
                buf[i * 2 + c] = x;
            }
        }
        // With mix at or below 0.001 the effect is skipped, so delayPos and the phases do not
        // advance and the buffers keep their old contents.
        if (activeFx != DeckFx.NONE && s.fxMix() > 0.001f) {
            applyFx(buf, frames, s);
        }
    }

    private void applyFx(float[] buf, int frames, ChannelSettings s) {
        float wet = s.fxMix();
        float p = s.fxParam();
        int len = delay[0].length;
        switch (activeFx) {
            case ECHO -> {
                // Delay runs from 0.06 s at p = 0 to 0.96 s at p = 1; at 48000 Hz, p = 0.5 gives
                // 0.51 × 48000 = 24480 samples.
                int d = (int) ((0.06f + p * 0.9f) * rate);
                for (int i = 0; i < frames; i++) {
                    // d is always shorter than len, so adding len keeps the modulo non-negative.
                    int read = (delayPos - d + len) % len;
                    for (int c = 0; c < 2; c++) {
                        float x = buf[i * 2 + c];
                        float echo = delay[c][read];
                        // Feeding back 0.45 of the echo makes each repeat quieter by that factor.
                        delay[c][delayPos] = x + echo * 0.45f;
                        // The dry signal is cut by up to 35 % at full mix so the echo sits on top
                        // without much level build-up.
                        buf[i * 2 + c] = x * (1f - 0.35f * wet) + echo * wet;
                    }
                    delayPos = (delayPos + 1) % len;
                }
            }
            case FLANGER -> {
                // LFO speed runs from 0.05 Hz at p = 0 to 2.05 Hz at p = 1.
                double rateHz = 0.05 + p * 2.0;
                for (int i = 0; i < frames; i++) {
                    lfoPhase += rateHz / rate;
                    if (lfoPhase > 1.0) {
                        lfoPhase -= 1.0;
                    }
                    // The sine LFO sweeps the delay between 1 ms and 6 ms.
                    double ms = 1.0 + 5.0 * (0.5 + 0.5 * Math.sin(lfoPhase * Math.PI * 2.0));
                    double dSamples = ms * rate / 1000.0;
                    for (int c = 0; c < 2; c++) {
                        double pos = delayPos - dSamples - (c == 1 ? 7 : 0); // offset right for width
                        int i0 = (int) Math.floor(pos);
                        float frac = (float) (pos - i0);
                        // The double modulo keeps the index in range when pos falls below zero
                        // just after delayPos wraps.
                        float a = delay[c][((i0 % len) + len) % len];
                        float b = delay[c][(((i0 + 1) % len) + len) % len];
                        // Linear interpolation between neighbouring samples gives fractional delay
                        // times for a smooth sweep.
                        float delayed = a + (b - a) * frac;
                        float x = buf[i * 2 + c];
                        delay[c][delayPos] = x + delayed * 0.55f;
                        buf[i * 2 + c] = x * (1f - 0.5f * wet) + delayed * wet;
                    }
                    delayPos = (delayPos + 1) % len;
                }
            }
            case REVERB -> {
                // Comb feedback runs from 0.7 to 0.98; higher values give a longer tail.
                float room = 0.7f + p * 0.28f;
                for (int i = 0; i < frames; i++) {
                    // Both reverb instances get the same mono sum, so any stereo width comes from
                    // their different buffer lengths.
                    float in = (buf[i * 2] + buf[i * 2 + 1]) * 0.5f;
                    for (int c = 0; c < 2; c++) {
                        float r = reverb[c].process(in, room);
                        buf[i * 2 + c] = buf[i * 2 + c] * (1f - 0.4f * wet) + r * wet;
                    }
                }
            }
            case GATE -> {
                double hz = 2.0 + p * 14.0;
                for (int i = 0; i < frames; i++) {
                    gatePhase += hz / rate;
                    if (gatePhase > 1.0) {
                        gatePhase -= 1.0;
                    }
                    // Square-wave gate: open for the first half of each cycle and closed for the
                    // second.
                    float target = gatePhase < 0.5 ? 1f : 0f;
                    gateEnv += (target - gateEnv) * 0.01f; // click-free edges
                    // Blends toward full gating; for example, wet 0.5 with a closed envelope
                    // leaves the signal at half level.
                    float g = 1f - wet + wet * gateEnv;
                    buf[i * 2] *= g;
                    buf[i * 2 + 1] *= g;
                }
            }
            case CRUSH -> {
                // Example: p = 0 gives 2^16 / 2 = 32768 steps per unit, and p = 1 gives 2^4 / 2 =
                // 8 steps.
                float levels = (float) Math.pow(2.0, 16 - p * 12f) / 2f; // 16 bit -> ~4 bit
                // Each held sample is repeated for 1 to 16 frames, which lowers the effective
                // sample rate.
                int hold = 1 + (int) (p * 15f);
                for (int i = 0; i < frames; i++) {
                    if (crushCounter++ % hold == 0) {
                        for (int c = 0; c < 2; c++) {
                            crushHold[c] = Math.round(buf[i * 2 + c] * levels) / levels;
                        }
                    }
                    for (int c = 0; c < 2; c++) {
                        buf[i * 2 + c] = buf[i * 2 + c] * (1f - wet) + crushHold[c] * wet;
                    }
                }
            }
            default -> {
            }
        }
    }

    /** RBJ transposed-direct-form-II biquad. */
    static final class Biquad {
        /**
         * The default b0 = 1 with the other coefficients at 0 passes input through unchanged until
         * a design method runs; z1 and z2 are the filter's two state terms.
         */
        private double b0 = 1, b1, b2, a1, a2, z1, z2;

        float process(float x) {
            double y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            // Flushing very small state values to zero avoids denormal floats, which slow
            // arithmetic once the signal decays to silence.
            if (Math.abs(z1) < 1.0e-20) z1 = 0;
            if (Math.abs(z2) < 1.0e-20) z2 = 0;
            return (float) y;
        }

        /**
         * Divides every coefficient by a0, so process can use the recurrence without a leading
         * coefficient.
         */
        private void set(double nb0, double nb1, double nb2, double na0, double na1, double na2) {
            b0 = nb0 / na0;
            b1 = nb1 / na0;
            b2 = nb2 / na0;
            a1 = na1 / na0;
            a2 = na2 / na0;
        }

        void lowShelf(double fs, double f0, double db) {
            double A = Math.pow(10.0, db / 40.0);
            double w = 2.0 * Math.PI * f0 / fs;
            double cw = Math.cos(w);
            double sw = Math.sin(w);
            // This is the shelf alpha with slope 1, equivalent to sin(w) / (2Q) with Q = 1/√2.
            double alpha = sw / 2.0 * Math.sqrt(2.0);
            double sa = 2.0 * Math.sqrt(A) * alpha;
            set(A * ((A + 1) - (A - 1) * cw + sa),
                    2.0 * A * ((A - 1) - (A + 1) * cw),
                    A * ((A + 1) - (A - 1) * cw - sa),
                    (A + 1) + (A - 1) * cw + sa,
                    -2.0 * ((A - 1) + (A + 1) * cw),
                    (A + 1) + (A - 1) * cw - sa);
        }

        void highShelf(double fs, double f0, double db) {
            double A = Math.pow(10.0, db / 40.0);
            double w = 2.0 * Math.PI * f0 / fs;
            double cw = Math.cos(w);
            double sw = Math.sin(w);
            double alpha = sw / 2.0 * Math.sqrt(2.0);
            double sa = 2.0 * Math.sqrt(A) * alpha;
            set(A * ((A + 1) + (A - 1) * cw + sa),
                    -2.0 * A * ((A - 1) + (A + 1) * cw),
                    A * ((A + 1) + (A - 1) * cw - sa),
                    (A + 1) - (A - 1) * cw + sa,
                    2.0 * ((A - 1) - (A + 1) * cw),
                    (A + 1) - (A - 1) * cw - sa);
        }

        void peaking(double fs, double f0, double q, double db) {
            double A = Math.pow(10.0, db / 40.0);
            double w = 2.0 * Math.PI * f0 / fs;
            double alpha = Math.sin(w) / (2.0 * q);
            double cw = Math.cos(w);
            set(1 + alpha * A, -2.0 * cw, 1 - alpha * A,
                    1 + alpha / A, -2.0 * cw, 1 - alpha / A);
        }

        void lowPass(double fs, double f0, double q) {
            // The cutoff is capped at 0.45 × fs to keep w below Nyquist; at 44100 Hz, a 20 kHz
            // request becomes 19845 Hz.
            double w = 2.0 * Math.PI * Math.min(f0, fs * 0.45) / fs;
            double alpha = Math.sin(w) / (2.0 * q);
            double cw = Math.cos(w);
            set((1 - cw) / 2, 1 - cw, (1 - cw) / 2, 1 + alpha, -2.0 * cw, 1 - alpha);
        }

        void highPass(double fs, double f0, double q) {
            double w = 2.0 * Math.PI * Math.min(f0, fs * 0.45) / fs;
            double alpha = Math.sin(w) / (2.0 * q);
            double cw = Math.cos(w);
            set((1 + cw) / 2, -(1 + cw), (1 + cw) / 2, 1 + alpha, -2.0 * cw, 1 - alpha);
        }
    }

    /** Small Schroeder reverb, one instance per stereo channel. */
    static final class Reverb {
        /**
         * Buffer lengths in samples; they are not scaled by the sample rate.
         */
        private static final int[] COMBS = {1116, 1188, 1277, 1356};
        private static final int[] ALLPASS = {556, 441};
        private final float[][] comb = new float[4][];
        /**
         * State of the one-pole lowpass inside each comb's feedback path.
         */
        private final float[] combStore = new float[4];
        private final int[] combPos = new int[4];
        private final float[][] ap = new float[2][];
        private final int[] apPos = new int[2];

        Reverb(int spread) {
            for (int i = 0; i < 4; i++) {
                comb[i] = new float[COMBS[i] + spread];
            }
            for (int i = 0; i < 2; i++) {
                ap[i] = new float[ALLPASS[i] + spread];
            }
        }

        void clear() {
            for (float[] c : comb) {
                Arrays.fill(c, 0f);
            }
            for (float[] a : ap) {
                Arrays.fill(a, 0f);
            }
            Arrays.fill(combStore, 0f);
        }

        float process(float in, float room) {
            // Mono summed input; stereo comes from the per-instance buffer spread.
            float out = 0f;
            float x = in * 0.3f;
            for (int i = 0; i < 4; i++) {
                float y = comb[i][combPos[i]];
                // The lowpass in the feedback makes high frequencies decay faster than lows.
                combStore[i] = y * 0.7f + combStore[i] * 0.3f; // damping
                comb[i][combPos[i]] = x + combStore[i] * room;
                combPos[i] = (combPos[i] + 1) % comb[i].length;
                out += y;
            }
            for (int i = 0; i < 2; i++) {
                float b = ap[i][apPos[i]];
                // Allpass stages with gain 0.5 diffuse the comb echoes without changing the
                // overall spectrum.
                ap[i][apPos[i]] = out + b * 0.5f;
                apPos[i] = (apPos[i] + 1) % ap[i].length;
                out = b - out;
            }
            return out * 0.5f;
        }
    }
}
