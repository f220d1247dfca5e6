package com.cylalix.client.audio;

import java.io.IOException;

/**
 * PCM audio-iturri bat, irakurri eta posizioz bilatu daitekeena.
 */
public interface AudioDecoder extends AutoCloseable {

    int sampleRate();

    int channels();

    /** Fotograma kopurua, ezezaguna bada negatiboa. */
    long lengthFrames();

    /**
     * Gehienez {@code maxFrames} fotograma irakurtzen ditu {@code dst}-ra.
     */
    int read(float[] dst, int maxFrames) throws IOException;

    void seek(long frame) throws IOException;

    @Override
    void close();

    default long lengthMs() {
        long f = lengthFrames();
        // Multiplies before dividing to keep precision. Example: 441000 frames at 44100 Hz gives
        // 10000 ms. An unknown length gives -1.
        return f < 0 ? -1 : f * 1000L / sampleRate();
    }
}
