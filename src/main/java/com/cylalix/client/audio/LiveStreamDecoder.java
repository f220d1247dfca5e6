package com.cylalix.client.audio;

import com.cylalix.util.ErrorText;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodificador MP3 sobre un {@link InputStream} que NO es buscable (un stream
 * en vivo): no tiene longitud conocida y no se puede retroceder ni saltar.
 *
 * <ul>
 *   <li><b>Decodificación en un hilo propio</b>: el hilo
 *       {@code CylaLix-Stream} bombea frames mp3 → PCM de 16 bits
 *       convertido a float a un anillo circular de 10 s.</li>
 *   <li><b>Burbujas de silencio</b>: cada lectura consume lo que ya hay en el
 *       colchón. Si no alcanza, se sirve silencio y se vuelve a bufferizar
 *       ~1 s.</li>
 *   <li><b>Sin seek real</b>: {@link #seek} solo acorta el colchón hasta el
 *       borde vivo.</li>
 * </ul>
 */
public final class LiveStreamDecoder implements AudioDecoder {

    /** Capacidad del anillo, en segundos de salida. */
    private static final double RING_SECONDS = 10.0;

    /** Colchón inicial antes de empezar a servir audio. */
    private static final double PREBUFFER_SECONDS = 1.5;

    /** Recarga tras un underrun, más corta que la inicial. */
    private static final double REBUFFER_SECONDS = 1.0;

    /** "seek adelante" = saltar hasta esta distancia al borde vivo. */
    private static final double LIVE_EDGE_SECONDS = 0.75;

    private final InputStream in;
    private final Bitstream bitstream;
    private final Decoder decoder = new Decoder();
    private final int sampleRate;
    private final int channels;
    private final int capacity;
    private final float[] ring;

    private final Object lock = new Object();
    /**
     * Both are absolute frame counters guarded by lock. The ring index is counter % capacity, and
     * written - consumed never exceeds capacity.
     */
    private long written;   //frames acumulados por el hilo del decodificador
    private long consumed;  //frames ya servidos al mezclador
    /**
     * Starts out buffering, so the first reads return silence until the prebuffer fills.
     */
    private boolean buffering = true;
    private int prebufferFrames;

    private volatile boolean running = true;
    private volatile boolean ended;
    private volatile String error;
    /** Primer frame, ya leído en el constructor para fijar el formato. */
    private Header first;

    public LiveStreamDecoder(InputStream in) throws IOException {
        this.in = in;
        this.bitstream = new Bitstream(in);
        try {
            // Reading the first frame here fixes the format and makes a non-MP3 stream fail in the
            // constructor.
            this.first = bitstream.readFrame();
        } catch (BitstreamException e) {
            closeQuietly();
            throw ErrorText.io(e, "dj_nightclub.err.stream_not_mp3");
        }
        if (first == null) {
            closeQuietly();
            throw ErrorText.io("dj_nightclub.err.stream_not_mp3");
        }
        this.sampleRate = first.frequency();
        // Header mode 3 gives one channel. Any other mode gives two.
        this.channels = first.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
        // At 44100 Hz this is 441000 frames, or 882000 floats in stereo.
        this.capacity = (int) (sampleRate * RING_SECONDS);
        this.ring = new float[capacity * channels];
        this.prebufferFrames = (int) (sampleRate * PREBUFFER_SECONDS);

        Thread t = new Thread(this::pump, "CylaLix-Stream");
        // A daemon thread, so a blocked network read does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /* ---------------- hilo del decodificador ---------------- */

    private void pump() {
        Header h = first;
        first = null;
        try {
            while (running) {
                if (h == null) h = bitstream.readFrame();
                if (h == null) break; //stream terminado
                SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                bitstream.closeFrame();
                h = null;
                push(sb.getBuffer(), sb.getBufferLength(), Math.max(1, sb.getChannelCount()));
            }
        } catch (JavaLayerException | RuntimeException e) {
            // After close() sets running to false, failures come from the closed stream and are
            // not reported.
            if (running) error = ErrorText.encode("dj_nightclub.err.stream_cut");
        } finally {
            // Always set, so read stops waiting for more data.
            ended = true;
        }
    }

    /** Vuelca frames PCM de 16 bits con {@code srcChannels} al anillo en el
     *  formato interno (mono o estéreo), dropeando lo más viejo si desborda. */
    private void push(short[] pcm, int len, int srcChannels) {
        int frames = len / srcChannels;
        synchronized (lock) {
            for (int f = 0; f < frames; f++) {
                int o = (int) (written % capacity) * channels;
                int base = f * srcChannels;
                if (srcChannels == channels) {
                    for (int c = 0; c < channels; c++) {
                        ring[o + c] = pcm[base + c] / 32768f;
                    }
                } else {
                    float v = 0f;
                    for (int c = 0; c < srcChannels; c++) v += pcm[base + c] / 32768f;
                    v /= srcChannels;
                    for (int c = 0; c < channels; c++) ring[o + c] = v;
                }
                written++;
            }
            // On overflow the oldest unread frames are dropped, so the ring keeps the newest
            // capacity frames.
            if (written - consumed > capacity) consumed = written - capacity;
        }
    }

    /* ---------------- AudioDecoder ---------------- */

    @Override
    public int sampleRate() {
        return sampleRate;
    }

    @Override
    public int channels() {
        return channels;
    }

    @Override
    public long lengthFrames() {
        return -1;
    }

    /** {@code true} mientras el colchón esté recargando y el stream no haya
     *  terminado. */
    public boolean isBuffering() {
        synchronized (lock) {
            return buffering && !ended;
        }
    }

    /** Frames disponibles para leer ahora mismo (el colchón vivo en frames). */
    public long bufferedFrames() {
        synchronized (lock) {
            return written - consumed;
        }
    }

    /** {@code true} ya no habrá más datos (fin del stream). */
    public boolean isEnded() {
        return ended;
    }

    @Override
    public int read(float[] out, int frames) throws IOException {
        synchronized (lock) {
            long avail = written - consumed;
            if (buffering) {
                // Buffering ends once the prebuffer is reached, or when the stream has ended with
                // data still left.
                if (avail >= prebufferFrames || (ended && avail > 0)) {
                    buffering = false;
                } else if (!ended) {
                    Arrays.fill(out, 0, frames * channels, 0f);
                    return frames;
                }
            }
            int n = (int) Math.min(avail, frames);
            for (int f = 0; f < n; f++) {
                // Frames are copied one at a time because a block may wrap around the ring.
                int o = (int) ((consumed + f) % capacity) * channels;
                System.arraycopy(ring, o, out, f * channels, channels);
            }
            consumed += n;
            if (n < frames) {
                if (ended) {
                    //fin del stream: si no hubo ni un frame y hubo error, avisar al deck;
                    //si hubo cola, se sirve y el deck ve el cero en la próxima.
                    if (n == 0 && error != null) throw new IOException(error);
                    return n;
                }
                // On an underrun the rest is padded with silence and buffering starts again for 1
                // s (44100 frames at 44100 Hz).
                Arrays.fill(out, n * channels, frames * channels, 0f);
                buffering = true;
                prebufferFrames = (int) (sampleRate * REBUFFER_SECONDS);
                return frames;
            }
            return n;
        }
    }

    /** Solo permite adelantar hasta el borde vivo. Un salto atrás
     *  es no-op por la propia naturaleza del stream. */
    @Override
    public void seek(long frame) {
        synchronized (lock) {
            long edge = (long) (sampleRate * LIVE_EDGE_SECONDS);
            if (written - consumed > edge) consumed = written - edge;
        }
    }

    @Override
    public void close() {
        // running is cleared first, so the exception pump gets from the closed stream is treated
        // as shutdown.
        running = false;
        closeQuietly();
    }

    private void closeQuietly() {
        //cada cierre por separado para que el fallo de uno no impida el otro
        try {
            bitstream.close();
        } catch (BitstreamException | RuntimeException ignored) {
        }
        try {
            in.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
