package com.cylalix.client.audio;

import com.cylalix.util.ErrorText;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * MP3 vía JLayer.
 *
 * <p><b>El seek reabre el stream</b>: se leen las cabeceras de los marcos
 * (lecturas baratas) hasta llegar un poco antes del objetivo, se guarda ese
 * marco en {@code held} y {@link #read} decodifica desde ahí, descartando las
 * muestras hasta alcanzar el objetivo.
 */
public final class Mp3Decoder implements AudioDecoder {

    /** Retrocede el seek este margen para rehidratar el reservoir y el
     *  overlap-add antes del objetivo. */
    private static final double PREROLL_MS = 300.0;

    private final Path path;
    private InputStream in;
    private Bitstream bitstream;
    private Decoder decoder;
    private final int sampleRate;
    private final int channels;
    private final long lengthFrames;

    /** Primer marco del seek, ya leído; se decodifica en la próxima lectura. */
    private Header held;
    /**
     * pending holds interleaved 16-bit samples of the current frame. pendingPos and pendingLen
     * count samples, not frames. pendingChannels may differ from channels.
     */
    private short[] pending = new short[0];
    private int pendingPos;
    private int pendingLen;
    private int pendingChannels;

    public Mp3Decoder(Path path) throws IOException {
        this.path = path;
        try {
            open();
            Header first = bitstream.readFrame();
            if (first == null) throw ErrorText.io("dj_nightclub.err.bad_mp3");
            //El primer marco se conserva (igual que tras un seek) y se
            //decodifica en la primera lectura.
            held = first;
            this.sampleRate = first.frequency();
            this.channels = first.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
        } catch (BitstreamException e) {
            close();
            throw ErrorText.io(e, "dj_nightclub.err.bad_mp3");
        } catch (IOException | RuntimeException e) {
            //cerrar los streams antes de propagar el error
            close();
            throw e;
        }
        // The length comes from a second pass over the file. It is -1 if no frames were counted.
        this.lengthFrames = scanLength(path, sampleRate);
    }

    private void open() throws IOException {
        in = new BufferedInputStream(Files.newInputStream(path), 65536);
        bitstream = new Bitstream(in);
        decoder = new Decoder();
        held = null;
        pendingLen = 0;
        pendingPos = 0;
    }

    /** Recorre las cabeceras de marcos para sumar la duración. No decodifica. */
    private static long scanLength(Path path, int rate) {
        double ms = 0;
        try (InputStream s = new BufferedInputStream(Files.newInputStream(path), 65536)) {
            Bitstream b = new Bitstream(s);
            Header h;
            int guard = 0;
            // At most 2,000,000 frames are summed. Any error ends the scan and keeps the partial
            // total.
            while ((h = b.readFrame()) != null && guard++ < 2_000_000) {
                ms += h.ms_per_frame();
                b.closeFrame();
            }
        } catch (IOException | BitstreamException | RuntimeException ignored) {
        }
        // For example, 180000 ms at 44100 Hz gives 7,938,000 frames.
        return ms <= 0 ? -1 : Math.round(ms * rate / 1000.0);
    }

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
        return lengthFrames;
    }

    @Override
    public int read(float[] out, int frames) throws IOException {
        // Returns fewer than frames only when decodeNext reports no more data.
        int written = 0;
        while (written < frames) {
            if (pendingPos >= pendingLen && !decodeNext()) break;
            while (written < frames && pendingPos < pendingLen) {
                if (pendingChannels == channels) {
                    for (int c = 0; c < channels; c++) {
                        out[written * channels + c] = pending[pendingPos + c] / 32768f;
                    }
                } else { //mono -> estéreo duplica; estéreo -> mono mezcla
                    float v = 0;
                    for (int c = 0; c < pendingChannels; c++) v += pending[pendingPos + c] / 32768f;
                    v /= pendingChannels;
                    for (int c = 0; c < channels; c++) out[written * channels + c] = v;
                }
                // One output frame per source frame, whatever the channel counts.
                pendingPos += pendingChannels;
                written++;
            }
        }
        return written;
    }

    /** Decodifica el siguiente marco a {@link #pending}; {@code false} si se acabó. */
    private boolean decodeNext() throws IOException {
        // After close the bitstream is null, which reads as end of data.
        if (bitstream == null) return false;
        try {
            Header h = held != null ? held : bitstream.readFrame();
            held = null;
            if (h == null) return false;
            SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(h, bitstream);
            bitstream.closeFrame();
            pendingChannels = Math.max(1, sb.getChannelCount());
            //Si el marco trae menos muestras de las que dura, se rellena con
            //silencio hasta su duración para que el audio siga a la velocidad real.
            int expected = Math.round(h.ms_per_frame() * sampleRate / 1000f) * pendingChannels;
            int got = sb.getBufferLength();
            if (got < expected && expected > 0) {
                // pending may still be the Decoder's own array, left from the else branch of an
                // earlier frame.
                if (pending.length < expected || pending == sb.getBuffer()) {
                    pending = new short[expected]; //nunca mutar el buffer del Decoder
                }
                System.arraycopy(sb.getBuffer(), 0, pending, 0, got);
                Arrays.fill(pending, got, expected, (short) 0);
                pendingLen = expected;
            } else {
                pending = sb.getBuffer(); // se consume entero antes del próximo marco
                pendingLen = got;
            }
            pendingPos = 0;
            return true;
        } catch (BitstreamException e) {
            return false;
        } catch (JavaLayerException | RuntimeException e) {
            throw ErrorText.io(e, "dj_nightclub.err.bad_mp3");
        }
    }

    @Override
    public void seek(long frame) throws IOException {
        // The bitstream cannot rewind, so every seek reopens the file from the start.
        closeStreams();
        open();
        double targetMs = Math.max(0, frame) * 1000.0 / sampleRate;
        double ms = 0;
        try {
            Header h;
            while ((h = bitstream.readFrame()) != null) {
                double next = ms + h.ms_per_frame();
                // Stops at the first frame ending after target - 300 ms. ms is then the start time
                // of held.
                if (next > targetMs - PREROLL_MS) {
                    held = h; //primer marco del preroll
                    break;
                }
                ms = next;
                bitstream.closeFrame();
            }
        } catch (BitstreamException e) {
            throw ErrorText.io(e, "dj_nightclub.err.seek");
        }
        //decodificar y tirar de ms a targetMs: el resto del preroll rellena el
        //reservoir y la ventana de overlap-add.
        long skip = Math.round((targetMs - ms) * sampleRate / 1000.0);
        float[] tmp = new float[1024 * channels];
        while (skip > 0) {
            int n = read(tmp, (int) Math.min(1024, skip));
            // A zero read means the file ended before the target.
            if (n <= 0) break;
            skip -= n;
        }
    }

    private void closeStreams() {
        if (bitstream != null) {
            try {
                bitstream.close();
            } catch (BitstreamException ignored) {
            }
            bitstream = null;
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            in = null;
        }
    }

    @Override
    public void close() {
        closeStreams();
        decoder = null;
    }

    /** MPEG ({@code FF Ex}) o con tag ID3 ({@code ID3}). */
    public static boolean looksLikeMp3(byte[] h) {
        // An ID3 tag at the start is accepted without checking any audio frame.
        if (h.length >= 3 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') return true;
        return h.length >= 2 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0
                && (h[1] & 0x06) != 0; //rechaza layer reservado 00, el que usa ADTS AAC
    }

    /** ADTS: AAC crudo. */
    public static boolean looksLikeAdts(byte[] h) {
        // The same sync bits as MPEG, but with both layer bits zero.
        return h.length >= 2 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xF6) == 0xF0;
    }
}
