/*
 * Decodes an Ogg Vorbis file through the STB Vorbis handle into interleaved float frames. The
 * constructor first tries opening by path name; if that yields no handle, it reads the whole file
 * into off-heap memory and opens from that buffer instead. The handle and, when used, the buffer
 * are owned together until close() releases both, after which read, seek and readComments do
 * nothing. A float scratch array is reused across reads and copied into the caller's array.
 */
package com.cylalix.client.audio;

import com.cylalix.util.ErrorText;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.PointerBuffer;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisComment;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Ogg Vorbis decoder backed by LWJGL STB Vorbis.
 * ASCII paths are opened directly; otherwise the file is read into native memory and decoded from there.
 */
public final class OggDecoder implements AudioDecoder {

    /**
     * 256 MiB, i.e. 268,435,456 bytes; it also keeps the int cast of the file size in readToNative
     * from overflowing.
     */
    private static final long MAX_IN_MEMORY_BYTES = 256L << 20;

    private long handle;
    private ByteBuffer memory; // kept alive while the memory-backed decoder is open
    private final int sampleRate;
    private final int channels;
    private final long lengthFrames;

    private float[] scratch = new float[0];

    public OggDecoder(Path path) throws IOException {
        int[] error = new int[1];
        long h = 0L;
        String p = path.toAbsolutePath().toString();
        if (isAscii(p)) {
            h = STBVorbis.stb_vorbis_open_filename(p, error, null);
        }
        // Reached when the path has a character above '~' or the open by name failed, so every
        // file gets a second chance from memory.
        if (h == 0L) {
            memory = readToNative(path);
            h = STBVorbis.stb_vorbis_open_memory(memory, error, null);
        }
        // freeMemory() runs here rather than close(), because no handle exists yet.
        if (h == 0L) {
            freeMemory();
            throw ErrorText.io("dj_nightclub.err.bad_ogg");
        }
        this.handle = h;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            this.sampleRate = info.sample_rate();
            this.channels = info.channels();
        }
        // close() frees the handle and any native buffer before the constructor throws, since the
        // caller never receives an instance to close.
        if (sampleRate <= 0 || channels <= 0 || channels > 8) {
            close();
            throw ErrorText.io("dj_nightclub.err.bad_ogg");
        }
        // The count is per channel, so it is a frame count; zero or a negative value is stored as
        // -1 to mean the length is unknown.
        int len = STBVorbis.stb_vorbis_stream_length_in_samples(handle);
        this.lengthFrames = len > 0 ? len : -1L;
    }

    /**
     * Any char above '~' counts as non-ASCII, so a path containing 'é' fails and is opened from
     * memory.
     */
    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > '~') {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty files and files over MAX_IN_MEMORY_BYTES are rejected before allocating. The returned
     * off-heap buffer must be freed with MemoryUtil.memFree.
     */
    private static ByteBuffer readToNative(Path path) throws IOException {
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            long size = ch.size();
            if (size <= 0 || size > MAX_IN_MEMORY_BYTES) {
                throw ErrorText.io("dj_nightclub.err.ogg_size");
            }
            ByteBuffer buf = MemoryUtil.memAlloc((int) size);
            try {
                // A single read may fill only part of the buffer, so the loop repeats until the
                // buffer is full or EOF.
                while (buf.hasRemaining()) {
                    if (ch.read(buf) < 0) break;
                }
                // The flip sets the limit to the bytes actually read, so a short file yields a
                // shorter buffer rather than trailing garbage.
                buf.flip();
                return buf;
            } catch (IOException e) {
                MemoryUtil.memFree(buf);
                throw e;
            }
        }
    }

    @Override public int sampleRate() { return sampleRate; }
    @Override public int channels() { return channels; }
    @Override public long lengthFrames() { return lengthFrames; }

    @Override
    public int read(float[] out, int frames) throws IOException {
        if (handle == 0L) return 0;
        // For example, 512 frames of stereo need 1024 floats. The scratch array is reallocated
        // only when that count changes.
        int need = frames * channels;
        if (scratch.length != need) scratch = new float[need];
        // got is frames per channel, and 0 at end of stream. If got is 300 in stereo, 600 floats
        // are copied into out.
        int got = STBVorbis.stb_vorbis_get_samples_float_interleaved(handle, channels, scratch);
        if (got < 0) {
            throw ErrorText.io("dj_nightclub.err.bad_ogg");
        }
        System.arraycopy(scratch, 0, out, 0, got * channels);
        return got;
    }

    @Override
    public void seek(long frame) throws IOException {
        if (handle == 0L) return;
        // The target is clamped to [0, lengthFrames] when the length is known. An unknown length
        // only floors it at 0, and the cast then caps it at Integer.MAX_VALUE.
        long target = Math.max(0L, lengthFrames > 0 ? Math.min(frame, lengthFrames) : frame);
        if (!STBVorbis.stb_vorbis_seek(handle, (int) Math.min(Integer.MAX_VALUE, target))) {
            throw ErrorText.io("dj_nightclub.err.seek");
        }
    }

    @Override
    public void close() {
        // Zeroing the handle and nulling the buffer make repeated close() calls harmless.
        if (handle != 0L) {
            STBVorbis.stb_vorbis_close(handle);
            handle = 0L;
        }
        freeMemory();
    }

    private void freeMemory() {
        if (memory != null) {
            MemoryUtil.memFree(memory);
            memory = null;
        }
    }

    /** Vorbis comments → map with uppercase keys. Bounded against malformed headers. */
    public Map<String, String> readComments() {
        Map<String, String> map = new HashMap<>();
        // An empty map is returned for a closed decoder, a missing comment list, or any throwable
        // while reading.
        if (handle == 0L) return map;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            STBVorbisComment c = STBVorbisComment.malloc(stack);
            STBVorbis.stb_vorbis_get_comment(handle, c);
            int n = c.comment_list_length();
            PointerBuffer list = c.comment_list();
            if (list == null) return map;
            // At most the first 64 entries are read. Entries with no '=' or with '=' first are
            // skipped. putIfAbsent keeps the first value, so "artist=X" followed by "ARTIST=Y"
            // gives ARTIST→X.
            for (int i = 0; i < n && i < 64; i++) {
                String entry = MemoryUtil.memUTF8Safe(list.get(i));
                if (entry == null) continue;
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    map.putIfAbsent(entry.substring(0, eq).toUpperCase(Locale.ROOT),
                            entry.substring(eq + 1));
                }
            }
        } catch (Throwable t) {
            return map;
        }
        return map;
    }

    /**
     * Headers shorter than four bytes return false instead of throwing.
     */
    static boolean looksLikeOgg(byte[] header) {
        return header.length >= 4
                && new String(header, 0, 4, StandardCharsets.ISO_8859_1).equals("OggS");
    }
}
