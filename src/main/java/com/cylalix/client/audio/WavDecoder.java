/*
 * Streams WAV audio through AudioSystem's parser and converts the raw sample bytes itself into
 * floats of roughly [-1, 1]. The constructor opens the file, rejects unsupported encodings or
 * sizes, and closes the stream before throwing. read fills a reusable byte scratch array and
 * decodes each sample according to byte width, byte order and encoding. seek cannot rewind, so it
 * reopens the file from the start and skips forward. A null stream marks the decoder closed.
 */
package com.cylalix.client.audio;

import com.cylalix.util.ErrorText;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Streaming WAV decoder built on {@code AudioSystem}'s wave reader with manual unpacking of
 * 8/16/24/32-bit PCM and 32-bit float samples, up to 8 channels, in either byte order.
 */
public final class WavDecoder implements AudioDecoder {

    /**
     * Kept so that seek can reopen the file.
     */
    private final Path path;
    private AudioInputStream stream; // null once closed
    private final AudioFormat format;
    private final int channels;
    private final int bytesPerSample;
    private final int frameSize;
    private final long lengthFrames;
    private final Encoding encoding;

    /**
     * Grows to the largest read seen and is never shrunk.
     */
    private byte[] scratch = new byte[0];

    private enum Encoding { SIGNED, UNSIGNED, FLOAT }

    public WavDecoder(Path path) throws IOException {
        this.path = path;
        this.stream = open(path);
        this.format = stream.getFormat();

        AudioFormat.Encoding enc = format.getEncoding();
        if (AudioFormat.Encoding.PCM_SIGNED.equals(enc)) encoding = Encoding.SIGNED;
        else if (AudioFormat.Encoding.PCM_UNSIGNED.equals(enc)) encoding = Encoding.UNSIGNED;
        else if (AudioFormat.Encoding.PCM_FLOAT.equals(enc)) encoding = Encoding.FLOAT;
        else {
            // Closing here releases the file handle, because the caller never gets an instance to
            // close.
            close();
            throw ErrorText.io("dj_nightclub.err.wav_encoding", enc);
        }

        channels = format.getChannels();
        int bits = format.getSampleSizeInBits();
        // This rounds up to whole bytes, so 24 bits gives 3 and 12 bits gives 2.
        bytesPerSample = (bits + 7) / 8;
        frameSize = format.getFrameSize();

        // The frame-size check rejects formats whose frames carry padding beyond the packed
        // samples. Float samples must be 4 bytes wide.
        if (channels <= 0 || channels > 8 || bytesPerSample < 1 || bytesPerSample > 4
                || frameSize != bytesPerSample * channels
                || (encoding == Encoding.FLOAT && bytesPerSample != 4)
                || format.getSampleRate() <= 0) {
            close();
            throw ErrorText.io("dj_nightclub.err.wav_format", format);
        }
        long fl = stream.getFrameLength();
        lengthFrames = fl == AudioSystem.NOT_SPECIFIED ? -1L : fl;
    }

    private static AudioInputStream open(Path path) throws IOException {
        // AudioSystem needs mark/reset support, so buffer the file stream; close the file handle
        // ourselves if parsing throws (on success the stream has to stay open).
        InputStream in = new BufferedInputStream(Files.newInputStream(path), 64 * 1024);
        try {
            // An unsupported-format failure is rethrown as the bad-WAV error with its cause
            // attached. I/O and runtime failures are rethrown unchanged after the file is closed.
            return AudioSystem.getAudioInputStream(in);
        } catch (UnsupportedAudioFileException e) {
            in.close();
            throw ErrorText.io(e, "dj_nightclub.err.bad_wav");
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /**
     * A rate of 44100.0 becomes 44100.
     */
    @Override public int sampleRate() { return Math.round(format.getSampleRate()); }
    @Override public int channels() { return channels; }
    @Override public long lengthFrames() { return lengthFrames; }

    @Override
    public int read(float[] out, int frames) throws IOException {
        if (stream == null) return 0;
        int bytes = frames * frameSize;
        if (scratch.length < bytes) scratch = new byte[bytes];
        int got = 0;
        // stream.read may return fewer bytes than asked, so the loop repeats until the request is
        // met or EOF is reached.
        while (got < bytes) {
            int n = stream.read(scratch, got, bytes - got);
            if (n < 0) break;
            got += n;
        }
        // A trailing partial frame is dropped. With a 4-byte frame, asking for 256 frames requests
        // 1024 bytes; if 1022 arrive, 255 frames are decoded. out must hold frames × channels
        // floats.
        int framesRead = got / frameSize;
        boolean big = format.isBigEndian();
        int samples = framesRead * channels;
        int o = 0;
        for (int s = 0; s < samples; s++, o += bytesPerSample) {
            out[s] = decodeSample(scratch, o, big);
        }
        return framesRead;
    }

    private float decodeSample(byte[] b, int o, boolean big) {
        switch (bytesPerSample) {
            case 1: {
                // Signed bytes divide directly, so 0xFF gives -1/128. Unsigned ones are offset by
                // 128, so 0xFF gives 127/128.
                int v = b[o];
                return encoding == Encoding.UNSIGNED ? ((v & 0xFF) - 128) / 128f : v / 128f;
            }
            case 2: {
                int v = big ? (b[o] << 8) | (b[o + 1] & 0xFF) : (b[o + 1] << 8) | (b[o] & 0xFF);
                // In unsigned data 0x0000 maps to -32768, which gives -1.
                if (encoding == Encoding.UNSIGNED) v = (v & 0xFFFF) - 32768;
                return v / 32768f;
            }
            case 3: {
                // Shifting the signed top byte by 16 carries its sign, so 0x800000 gives -8388608,
                // which is -1 after dividing by 2^23.
                int v = big
                        ? (b[o] << 16) | ((b[o + 1] & 0xFF) << 8) | (b[o + 2] & 0xFF)
                        : (b[o + 2] << 16) | ((b[o + 1] & 0xFF) << 8) | (b[o] & 0xFF);
                return v / 8388608f;
            }
            default: {
                int v = big
                        ? (b[o] << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8)
                        | (b[o + 3] & 0xFF)
                        : (b[o + 3] << 24) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 1] & 0xFF) << 8)
                        | (b[o] & 0xFF);
                // NaN and infinite floats become 0. Finite floats are clamped to [-1, 1].
                if (encoding == Encoding.FLOAT) {
                    float f = Float.intBitsToFloat(v);
                    return Float.isFinite(f) ? Math.max(-1f, Math.min(1f, f)) : 0f;
                }
                return v / 2147483648f;
            }
        }
    }

    @Override
    public void seek(long frame) throws IOException {
        // The old stream is closed before reopening so file handles do not pile up. If open
        // throws, stream stays null and read returns 0.
        closeStream();
        stream = open(path);
        // A negative frame is treated as 0. Frame 1000 with a 4-byte frame skips 4000 bytes.
        long toSkip = Math.max(0, frame) * frameSize;
        while (toSkip > 0) {
            long n = stream.skip(toSkip);
            // A skip that returns 0 or less, as at EOF, ends the loop so it cannot spin.
            if (n <= 0) break;
            toSkip -= n;
        }
    }

    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }

    @Override
    public void close() {
        closeStream();
    }

    /**
     * This needs at least 12 bytes: "RIFF" at offset 0 and "WAVE" at offset 8. The four size bytes
     * in between are not checked.
     */
    static boolean looksLikeWav(byte[] h) {
        return h.length >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                && h[8] == 'W' && h[9] == 'A' && h[10] == 'V' && h[11] == 'E';
    }
}
