/*
 * Plays one decoded track for the mixer. It keeps a sliding window of decoded audio as interleaved
 * stereo and reads it at a fractional position using linear interpolation. Each block is mixed
 * into an output bus and a dry bus, with gains ramped across the block. The control methods
 * (attach, seekMs, setPlaying and the scratch methods) move the window or the position. Once per
 * block, render pulls more audio through refill and advances by step times tempo, or follows the
 * scratch target while scratching. The volatile status fields publish state for other threads to
 * read.
 */
package com.cylalix.client.audio;

import com.cylalix.CylaLix;
import com.cylalix.util.ErrorText;

import java.io.IOException;

final class DeckPlayer {

    /**
     * Frames requested from the decoder on each refill; decodeBuf holds this many frames in the
     * source's channel count.
     */
    private static final int CHUNK = 2048;
    /**
     * Seconds of already-played audio that refill keeps behind readPos, so a backward scratch can
     * still reach it.
     */
    static final int HISTORY_SECONDS = 8;

    /* ---------------- estado de la platina (datos) ---------------- */

    private AudioDecoder decoder;
    private String trackId = "";
    private int srcChannels;
    /**
     * Source frames consumed per output frame; a 44100 Hz source on a 48000 Hz output gives
     * 0.91875.
     */
    private double step;
    /**
     * Multiplies step during normal playback only; render reads it once per block.
     */
    volatile float tempo = 1.0F;

    private float[] decodeBuf = new float[0];
    /**
     * Interleaved stereo, two floats per frame; frame k of buf is absolute source frame baseFrame
     * + k.
     */
    private float[] buf = new float[4104];
    private int bufFrames;
    /**
     * Fractional frame index into buf, relative to baseFrame; interpolation needs frames
     * floor(readPos) and floor(readPos) + 1 to be present.
     */
    private double readPos;
    private long baseFrame;
    private boolean eof;
    private boolean playing;
    /**
     * Gains reached at the end of the previous block, where the next ramp starts; zeroing them
     * makes the next block fade in from silence.
     */
    private float lastGain;
    private float lastDryGain;
    final ChannelDsp dsp = new ChannelDsp(AudioEngine.SAMPLE_RATE);
    private float[] work = new float[CHUNK];

    /* ---------------- scratch (vinilo) ----------------
     * Cuando 'scratching' es true, la reproducción normal se salta y la posición
     * (en fraccional de frame) sigue a un objetivo escrito desde fuera con
     *      pos += (destino - pos) * (1 - exp(-frames_salida / (rate * tau)))
     * La velocidad efectiva derivada de ese seguimiento modula tono y
     * envolvente, como una aguja sobre vinilo.
     */
    private boolean scratching;
    private boolean scratchWasPlaying;
    /**
     * Absolute fractional source frame, not relative to baseFrame like readPos.
     */
    private double scratchPos;
    private float scratchEnv;
    volatile double scratchTarget;
    volatile double scratchTau = 0.03;

    /** Tope de velocidad del seguimiento del scratch, en múltiplos de la
     *  velocidad normal de la platina. */
    private static final double MAX_SCRATCH_SPEED = 8.0;

    /* telemetría (cualquier hilo lee) */
    volatile String statusTrack = "";
    volatile long statusPositionMs;
    volatile long statusLengthMs = -1;
    volatile boolean statusPlaying;
    volatile boolean statusLoaded;
    volatile String statusError = "";
    volatile float statusPeak;
    /** La radio se ha quedado sin datos y está rellenando; vuelve a false
     *  sola cuando se alcanza el colchón. */
    volatile boolean statusBuffering;

    /* ---------------- control de la platina ---------------- */

    void attach(String id, AudioDecoder dec, int outputRate) {
        // Closing any previous decoder here also clears scratch mode and all status fields before
        // the new ones are set.
        detach();
        decoder = dec;
        trackId = id;
        srcChannels = dec.channels();
        step = (double) dec.sampleRate() / (double) outputRate;
        // Sized for CHUNK frames of the source's own channel count; refill later folds these
        // frames into stereo.
        decodeBuf = new float[CHUNK * srcChannels];
        bufFrames = 0;
        readPos = 0;
        baseFrame = 0;
        eof = false;
        playing = false;
        lastGain = 0;
        statusTrack = id;
        statusLengthMs = dec.lengthMs();
        statusPositionMs = 0;
        statusLoaded = true;
        statusPlaying = false;
        statusError = "";
    }

    void fail(String id, String message) {
        detach();
        trackId = id;
        statusTrack = id;
        statusError = message;
    }

    void detach() {
        if (decoder != null) {
            try {
                decoder.close();
            } catch (Throwable t) {
                CylaLix.LOGGER.warn("Error al cerrar el decodificador de {}", trackId, t);
            }
        }
        decoder = null;
        trackId = "";
        playing = false;
        scratching = false;
        statusTrack = "";
        statusLoaded = false;
        statusPlaying = false;
        statusPositionMs = 0;
        statusLengthMs = -1;
        statusError = "";
        statusBuffering = false;
    }

    String trackId() {
        return trackId;
    }

    boolean hasDecoder() {
        return decoder != null;
    }

    boolean isPlaying() {
        if (scratching) {
            return decoder != null;
        }
        return playing && decoder != null && !(eof && readPos + 1 >= bufFrames);
    }

    boolean isScratching() {
        return scratching;
    }

    /** Entra en scratch. La primera vez recuerda si se estaba reproduciendo
     *  y captura la posición de partida; re-llamadas solo cambian el objetivo
     *  y la tau. */
    void scratchStart(long targetMs, double tau) {
        // Live streams report a length of -1, so they never enter scratch mode.
        if (decoder == null || decoder.lengthFrames() < 0) return; // sin duración conocida no hay scratch
        if (!scratching) {
            scratchWasPlaying = playing;
            scratchPos = baseFrame + readPos;
            scratchEnv = 0;
        }
        scratching = true;
        scratchTau = tau;
        // Milliseconds are converted to source frames; 2000 ms at 44100 Hz gives 88200.
        scratchTarget = Math.max(0, targetMs) * (double) decoder.sampleRate() / 1000.0;
        statusPlaying = true;
    }

    void scratchTargetMs(long ms) {
        if (decoder != null) {
            scratchTarget = Math.max(0, ms) * (double) decoder.sampleRate() / 1000.0;
        }
    }

    /** Sale del scratch: vuelve la reproducción normal a la posición actual
     *  del seguimiento y reanuda (o no) según el estado de antes. */
    void scratchEnd() {
        if (!scratching) return;
        scratching = false;
        double f = scratchPos;
        // The current window is reused only when both interpolation frames lie inside it.
        // Otherwise the decoder is re-seeked, which truncates the position to whole milliseconds
        // and empties the window.
        if (f < baseFrame || f >= baseFrame + bufFrames - 1) {
            seekMs((long) (f * 1000.0 / (double) decoder.sampleRate()));
        } else {
            readPos = f - baseFrame;
        }
        playing = scratchWasPlaying;
        statusPlaying = playing;
        statusPositionMs = positionMs();
        // Both gains restart from zero, so the return to normal playback fades in rather than
        // clicking.
        lastGain = 0;
        lastDryGain = 0;
    }

    private void renderScratch(int frames) {
        double outRate = AudioEngine.SAMPLE_RATE;
        // Fraction of the remaining distance covered in this block; a larger tau gives a slower,
        // smoother follow. The 0.005 floor keeps the divisor away from zero.
        double alpha = 1.0 - Math.exp(-frames / (outRate * Math.max(0.005, scratchTau)));
        double from = scratchPos;
        double delta = (scratchTarget - from) * alpha;
        double maxDelta = step * MAX_SCRATCH_SPEED * frames; // nunca más de MAX_SCRATCH_SPEED×
        // With step 1 and 512 frames, the block can move at most 4096 source frames in either
        // direction.
        delta = Math.max(-maxDelta, Math.min(maxDelta, delta));
        double to = Math.max(0, from + delta);
        if (decoder.lengthFrames() > 0) to = Math.min(to, decoder.lengthFrames());
        // Constant source frames per output frame across the block; its sign gives the direction
        // of play.
        double rate = (to - from) / frames;
        float speed = (float) Math.abs(rate / step);
        // Envelope is full at 0.15 of normal speed or faster. At 0.075 it is 0.5 before smoothstep
        // and 0.5 after, so a nearly still record fades to silence.
        float targetEnv = Math.min(1f, speed / 0.15F);
        targetEnv = targetEnv * targetEnv * (3f - 2f * targetEnv); // smoothstep
        float e0 = scratchEnv;
        // Per-frame step from last block's envelope to this one's, avoiding a gain jump at block
        // edges.
        float de = (targetEnv - e0) / frames;
        for (int n = 0; n < frames; n++) {
            double f = from + rate * n;
            double idx = f - baseFrame;
            // readPos is set first so refill trims history around the scratch position. idx is
            // recomputed because trimming shifts baseFrame.
            while (idx + 1 >= bufFrames && !eof) {
                readPos = idx;
                if (!refill() && eof) break;
                idx = f - baseFrame;
            }
            // Positions older than the kept history, or past the decoded end, produce silence.
            if (idx < 0 || idx + 1 >= bufFrames) {
                work[n * 2] = 0;
                work[n * 2 + 1] = 0;
                continue;
            }
            int i0 = (int) idx;
            float fr = (float) (idx - i0);
            int a = i0 * 2;
            int b = a + 2;
            float g = e0 + de * n;
            work[n * 2] = (buf[a] + (buf[b] - buf[a]) * fr) * g;
            work[n * 2 + 1] = (buf[a + 1] + (buf[b + 1] - buf[a + 1]) * fr) * g;
        }
        scratchEnv = targetEnv;
        scratchPos = to;
        // Keeps readPos in step so normal playback and refill's trimming continue from where the
        // scratch left off.
        readPos = to - baseFrame;
        statusPositionMs = (long) (to * 1000.0 / (double) decoder.sampleRate());
    }

    void setPlaying(boolean p) {
        playing = p && decoder != null;
        statusPlaying = playing;
    }

    void seekMs(long ms) {
        if (decoder == null) return;
        // Example: 1500 ms at 44100 Hz gives frame 66150, clamped to the track length when it is
        // known.
        long frame = Math.max(0, ms) * (long) decoder.sampleRate() / 1000L;
        if (decoder.lengthFrames() > 0) {
            frame = Math.min(frame, decoder.lengthFrames());
        }
        try {
            decoder.seek(frame);
            baseFrame = frame;
            bufFrames = 0;
            readPos = 0;
            eof = false;
            lastGain = 0;
            lastDryGain = 0;
            statusPositionMs = positionMs();
        } catch (IOException e) {
            CylaLix.LOGGER.warn("No se pudo saltar en {}: {}", trackId, e.getMessage());
            statusError = e.getMessage();
        }
    }

    long positionMs() {
        if (decoder == null) return 0;
        return (long) ((baseFrame + readPos) * 1000.0 / (double) decoder.sampleRate());
    }

    /* ---------------- PCM de esta fuente (hilo mezclador) ---------------- */

    /** Mezcla {@code frames} frames del deck en {@code out} (con {@code gain})
     *  y en {@code dry} (con {@code dryGain}). */
    void render(float[] out, float[] dry, int frames, float gain, float dryGain) {
        render(out, dry, frames, gain, dryGain, true);
    }

    /** Igual que {@link #render(float[], float[], int, float, float)} pero
     *  permite no alimentar el canal dry. */
    void render(float[] out, float[] dry, int frames, float gain, float dryGain, boolean feedDry) {
        // Resetting the gains makes the next audible block fade in, and the meter peak keeps
        // decaying while stopped.
        if (!isPlaying()) {
            lastGain = 0;
            lastDryGain = 0;
            statusPlaying = false;
            statusPeak *= 0.85F;
            return;
        }
        if (work.length < frames * 2) {
            work = new float[frames * 2];
        }
        int n = 0;
        // The scratch fills every frame, so the normal read loop below is skipped entirely.
        if (scratching) {
            renderScratch(frames);
            n = frames;
        }
        double advance = step * tempo;
        while (n < frames) {
            // Refill happens only when the next interpolation frame is missing. On a break, only
            // the n frames read so far are processed and mixed.
            if (readPos + 1 >= bufFrames && !refill()) {
                break;
            }
            int i0 = (int) readPos;
            float f = (float) (readPos - i0);
            int a = i0 * 2;
            int b = a + 2;
            work[n * 2] = buf[a] + (buf[b] - buf[a]) * f;
            work[n * 2 + 1] = buf[a + 1] + (buf[b + 1] - buf[a + 1]) * f;
            readPos += advance;
            n++;
        }
        dsp.process(work, n);
        float g0 = lastGain;
        // Linear ramp per frame from last block's gain to the new one, so gain changes do not
        // click.
        float dg = (gain - g0) / frames;
        float d0 = lastDryGain;
        float ddg = (dryGain - d0) / frames;
        // The peak decays by 0.85 per block and is measured after the dry gain, so it follows the
        // dry level.
        float peak = statusPeak * 0.85F;
        for (int i = 0; i < n; i++) {
            float l = work[i * 2];
            float r = work[i * 2 + 1];
            float g = g0 + dg * i;
            float d1 = d0 + ddg * i;
            peak = Math.max(peak, Math.max(Math.abs(l), Math.abs(r)) * d1);
            out[i * 2] += l * g;
            out[i * 2 + 1] += r * g;
            if (feedDry) {
                dry[i * 2] += l * d1;
                dry[i * 2 + 1] += r * d1;
            }
        }
        statusPeak = Math.min(1f, peak);
        lastGain = gain;
        lastDryGain = dryGain;
        if (!scratching) statusPositionMs = positionMs(); // el scratch usa su propia posición fraccional
        statusBuffering = decoder instanceof LiveStreamDecoder ls && ls.isBuffering();
        // Playback stops once the decoder is exhausted and no interpolation pair remains.
        if (!scratching && eof && readPos + 1 >= bufFrames) {
            playing = false;
            statusPlaying = false;
        }
    }

    private boolean refill() {
        if (eof) return false;
        /* Mantener un colchón de HISTORY_SECONDS para el rewind con el disco. */
        int consumed = (int) readPos - decoder.sampleRate() * HISTORY_SECONDS;
        // Below two seconds the array copy is not worth doing, so trimming waits.
        if (consumed < decoder.sampleRate() * 2) consumed = 0;
        int keep = bufFrames - consumed;
        if (keep < 0) keep = 0;
        if (consumed > 0) {
            System.arraycopy(buf, consumed * 2, buf, 0, keep * 2);
            baseFrame += consumed;
            readPos -= consumed;
            bufFrames = keep;
        }
        int got;
        try {
            got = decoder.read(decodeBuf, CHUNK);
        } catch (IOException | RuntimeException e) {
            CylaLix.LOGGER.warn("Error al decodificar {}: {}", trackId, e.getMessage());
            // Messages that are already encoded pass through unchanged; any other message is
            // wrapped in the decode error key.
            statusError = ErrorText.isEncoded(e.getMessage())
                    ? e.getMessage()
                    : ErrorText.encode("dj_nightclub.err.decode", String.valueOf(e.getMessage()));
            got = 0;
        }
        // A read error also counts as end of data. The return value tells whether an interpolation
        // pair is still available.
        if (got <= 0) {
            eof = true;
            return readPos + 1 < bufFrames;
        }
        // Grows buf only when needed, copying just the valid frames.
        int needed = (bufFrames + got) * 2;
        if (buf.length < needed) {
            float[] nb = new float[needed];
            System.arraycopy(buf, 0, nb, 0, bufFrames * 2);
            buf = nb;
        }
        int o = bufFrames * 2;
        if (srcChannels == 1) {
            for (int i = 0; i < got; i++) {
                float s = decodeBuf[i];
                buf[o++] = s;
                buf[o++] = s;
            }
        } else {
            // Only the first two source channels are copied; any further channels are dropped.
            for (int i = 0; i < got; i++) {
                int base = i * srcChannels;
                buf[o++] = decodeBuf[base];
                buf[o++] = decodeBuf[base + 1];
            }
        }
        bufFrames += got;
        return readPos + 1 < bufFrames;
    }
}
