package com.cylalix.client.audio;

import java.util.Arrays;

/**
 * Audio analysis for a deck mix. Fed interleaved stereo on the audio render thread; emits an
 * {@link AudioAnalysis} snapshot consumed by renderers.
 *
 * Pipeline:
 * - Accumulate mono samples; every 1024 samples run a Hann-windowed radix-2 FFT.
 * - Reduce the spectrum to 8 perceptual-ish bands (40 Hz - 16 kHz, log spacing) with peak-tracking
 * AGC per band so the visual fills its range regardless of master volume.
 * - Compute per-frame RMS + L/R peaks, then a low-band energy onset detector with an adaptive
 * threshold → beat pulse + beat counter + live BPM estimate from inter-onset intervals.
 */
final class SpectrumAnalyzer {

    static final int FFT_SIZE = 1024;
    /**
     * 43 frames of 1024 samples is about one second at 44.1 kHz.
     */
    private static final int HISTORY = 43;   // low-band energy history length, in FFT frames

    // Log band edges (Hz) for 8 bands.
    private static final float[] BAND_EDGES = {40f, 90f, 180f, 350f, 700f, 1400f, 2800f, 6000f, 16000f};

    private final int sampleRate;
    private final float[] window = new float[FFT_SIZE];
    private final float[] re = new float[FFT_SIZE];
    private final float[] im = new float[FFT_SIZE];
    private final float[] input = new float[FFT_SIZE];
    private int inputPos;

    // Per-frame accumulators (reset every FFT).
    private float peakL, peakR;
    private double sumSquares;
    private int sumCount;

    // AGC: smoothed band values and a slowly decaying running maximum per band.
    private final float[] smoothBands = new float[AudioAnalysis.BANDS];
    private final float[] bandMax = new float[AudioAnalysis.BANDS];

    // Beat detection state.
    private final float[] energyHistory = new float[HISTORY];
    private int historyPos;
    private int historyFill;
    /**
     * Starts large so the first onset clears the minimum gap. Its interval then exceeds two
     * seconds and is not recorded. Half of MAX_VALUE leaves room for adding frames without
     * overflow.
     */
    private long samplesSinceBeat = Long.MAX_VALUE / 2;
    private int beatCount;
    private float beatPulse;
    private final float[] intervals = new float[8]; // seconds between recent onsets
    private int intervalPos;
    private int intervalFill;

    private float level;
    private volatile AudioAnalysis latest = AudioAnalysis.SILENT;

    SpectrumAnalyzer(int sampleRate) {
        this.sampleRate = sampleRate;
        for (int i = 0; i < FFT_SIZE; i++) {
            // Symmetric Hann window, zero at both ends.
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1)));
        }
        // Floor on the running maximum, so near-silence at startup is not stretched to full-scale
        // bars.
        Arrays.fill(bandMax, 0.05f);
    }

    AudioAnalysis latest() {
        return latest;   // written last by the audio thread: a consistent snapshot
    }

    /** Feed an interleaved-stereo render block of {@code frames} frames. */
    void feed(float[] stereo, int frames) {
        for (int i = 0; i < frames; i++) {
            float l = stereo[i * 2];
            float r = stereo[i * 2 + 1];
            peakL = Math.max(peakL, Math.abs(l));
            peakR = Math.max(peakR, Math.abs(r));
            float m = (l + r) * 0.5f;
            sumSquares += m * m;
            sumCount++;

            input[inputPos++] = m;
            if (inputPos == FFT_SIZE) {
                analyze();
                inputPos = 0;
            }
        }
        // Advanced once per block, so beat timing has the resolution of one render block.
        samplesSinceBeat += frames;
    }

    /** Advance decay when no deck is playing so visuals fall to rest instead of freezing. */
    void feedSilence(int frames) {
        // Example: at 48 kHz a 7200-frame block gives a decay of 0.5. Peaks report 0 and the last
        // BPM is kept.
        float decay = (float) Math.pow(0.5, frames / (sampleRate * 0.15)); // ~150 ms half-life
        for (int b = 0; b < smoothBands.length; b++) smoothBands[b] *= decay;
        beatPulse *= decay;
        level *= decay;
        latest = new AudioAnalysis(smoothBands.clone(), level, 0, 0, beatCount, beatPulse, latest.bpm());
    }

    private void analyze() {
        for (int i = 0; i < FFT_SIZE; i++) {
            re[i] = input[i] * window[i];
            im[i] = 0f;
        }
        fft(re, im);

        float binHz = (float) sampleRate / FFT_SIZE;
        float[] bands = new float[AudioAnalysis.BANDS];
        for (int b = 0; b < AudioAnalysis.BANDS; b++) {
            // Example at 48 kHz: binHz is 46.875, so band 0 covers bin 1 only. Bin 0 (DC) is never
            // used and the top is capped at the Nyquist bin 512. Every band gets at least one bin,
            // so the division below is never by zero.
            int from = Math.max(1, (int) (BAND_EDGES[b] / binHz));
            int to = Math.min(FFT_SIZE / 2, Math.max(from + 1, (int) (BAND_EDGES[b + 1] / binHz)));
            double e = 0;
            for (int k = from; k < to; k++) {
                e += re[k] * re[k] + im[k] * im[k];
            }
            float mag = (float) Math.sqrt(e / (to - from));
            // At 0.9995 per FFT frame the maximum halves in about 1386 frames, roughly 30 s at 48
            // kHz.
            bandMax[b] = Math.max(bandMax[b] * 0.9995f, mag);   // slow AGC decay
            float norm = Math.min(1f, mag / Math.max(bandMax[b], 1e-4f));
            // Fast attack, slow release so bars feel physical.
            smoothBands[b] = norm > smoothBands[b] ? norm : smoothBands[b] * 0.85f + norm * 0.15f;
            bands[b] = smoothBands[b];
        }

        // Low-band energy (kick-dominant) drives beat detection.
        int lowFrom = Math.max(1, (int) (40f / binHz));
        // 40-150 Hz. At 48 kHz that is bins 1 and 2.
        int lowTo = Math.max(lowFrom + 1, (int) (150f / binHz));
        float low = 0;
        for (int k = lowFrom; k < lowTo; k++) {
            low += re[k] * re[k] + im[k] * im[k];
        }

        float avg = 0;
        for (int i = 0; i < historyFill; i++) avg += energyHistory[i];
        // With no history yet, the average is the current energy itself.
        avg = historyFill > 0 ? avg / historyFill : low;

        float var = 0;
        for (int i = 0; i < historyFill; i++) {
            float d = energyHistory[i] - avg;
            var += d * d;
        }
        var = historyFill > 0 ? var / historyFill : 0f;

        // Adaptive threshold: lowered as the relative variance grows, never below 1.25.
        float c = (float) Math.max(1.25, 1.55 - 0.0025714 * (var / Math.max(avg * avg, 1e-9) * 100.0));
        // Protect against half-beat double counts (≈280 ms minimum spacing).
        long minGap = (sampleRate * 280L) / 1000L;
        // c runs from 1.55 down to its 1.25 floor, which it reaches when the variance is about
        // 1.17 times avg squared. At 48 kHz minGap is 13440 frames. An onset also needs the
        // history half filled (21 frames) and low energy above 0.001.
        if (historyFill >= HISTORY / 2 && low > c * avg && low > 0.001f && samplesSinceBeat > minGap) {
            float seconds = samplesSinceBeat / (float) sampleRate;
            if (seconds < 2f) { // ignore gaps of two seconds or more
                intervals[intervalPos] = seconds;
                intervalPos = (intervalPos + 1) % intervals.length;
                intervalFill = Math.min(intervalFill + 1, intervals.length);
            }
            samplesSinceBeat = 0;
            beatCount++;
            beatPulse = 1f;
        } else {
            beatPulse *= 0.86f; // fades over a handful of frames
        }

        // The current energy enters the history only after the test, so a frame is never compared
        // against itself.
        energyHistory[historyPos] = low;
        historyPos = (historyPos + 1) % HISTORY;
        historyFill = Math.min(historyFill + 1, HISTORY);

        // max(1, ...) avoids dividing by zero.
        float rms = (float) Math.sqrt(sumSquares / Math.max(1, sumCount));
        level = Math.min(1f, rms * 2.5f);
        sumSquares = 0;
        sumCount = 0;

        latest = new AudioAnalysis(bands, level, Math.min(1f, peakL), Math.min(1f, peakR),
                beatCount, beatPulse, estimateBpm());
        peakL = 0;
        peakR = 0;
    }

    /** Median inter-onset interval → BPM, folded into [70, 180] so halving/doubling reads stable. */
    private float estimateBpm() {
        // Needs at least four intervals. For an even count, the upper middle value is taken.
        if (intervalFill < 4) return 0f;
        float[] copy = Arrays.copyOf(intervals, intervalFill);
        Arrays.sort(copy);
        float median = copy[copy.length / 2];
        if (median <= 0f) return 0f;
        // Example: a 0.9 s median gives 66.7, doubled to 133.3. A 0.3 s median gives 200, halved
        // to 100. The median is positive here, so both loops end.
        float bpm = 60f / median;
        while (bpm < 70f) bpm *= 2f;
        while (bpm > 180f) bpm /= 2f;
        return bpm;
    }

    /** In-place iterative radix-2 Cooley-Tukey FFT. */
    private static void fft(float[] re, float[] im) {
        // n must be a power of two. FFT_SIZE is 1024.
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            // Testing i < j swaps each bit-reversed pair only once.
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2.0 * Math.PI / len;
            float wr = (float) Math.cos(ang);
            float wi = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float cr = 1f, ci = 0f;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = i + k + len / 2;
                    float xr = re[b] * cr - im[b] * ci;
                    float xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                    // The twiddle factor is advanced by complex multiplication instead of being
                    // recomputed for each k.
                    float ncr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = ncr;
                }
            }
        }
    }
}
