/*
 * Checks the SHA-256 naming and magic-byte format check of SharedTracks on a temporary file and
 * small byte arrays: hashFile must match a one-shot digest, isValidHash refuses upper case, wrong
 * lengths and path text, and detectExtension names ogg, wav or mp3 and gives null for the other
 * inputs here.
 */
package com.cylalix.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shared tracks are named by their SHA-256 and accepted only in a format the decoders read. */
class SharedTracksRulesTest {

    @Test
    void hashesAndFormatDetection(@TempDir Path dir) throws Exception {
        // A file over the 64 KiB read block: the streamed hash equals the one-shot digest.
        byte[] data = new byte[200_001];
        // 200 001 bytes is three full 65 536-byte blocks plus 3 393, so the streamed hash also
        // covers a partial last block; the i >> 9 term keeps the pattern from repeating every 256
        // bytes.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + (i >> 9));
        Path file = Files.write(dir.resolve("t.wav"), data);
        String hash = SharedTracks.hashFile(file);
        assertEquals(SharedTracks.hex(SharedTracks.sha256().digest(data)), hash);
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
                SharedTracks.hex(SharedTracks.sha256().digest()), "SHA-256 of nothing, lowercase hex");

        assertTrue(SharedTracks.isValidHash(hash));
        assertFalse(SharedTracks.isValidHash(hash.toUpperCase()));
        assertFalse(SharedTracks.isValidHash(hash.substring(1)));
        assertFalse(SharedTracks.isValidHash(hash + "0"));
        assertFalse(SharedTracks.isValidHash("../" + hash.substring(3)));
        assertFalse(SharedTracks.isValidHash(""));
        assertFalse(SharedTracks.isValidHash(null));

        assertEquals("ogg", detect("OggS\0\2", 6));
        assertEquals("wav", detect("RIFF\1\2\3\4WAVEfmt ", 16));
        assertNull(detect("RIFF\1\2\3\4AVI LIST", 16), "RIFF but not WAVE");
        assertEquals("mp3", detect("ID3\4\0", 5));
        // 0xFF then 0xFB carries the 11-bit frame sync and layer bits 01 (Layer III); 0xE0 has
        // layer bits 00, which are reserved, and 0x1B lacks the top three sync bits.
        assertEquals("mp3", SharedTracks.detectExtension(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x50}, 3));
        assertNull(SharedTracks.detectExtension(new byte[] {(byte) 0xFF, (byte) 0xE0, 0x50}, 3), "reserved layer");
        assertNull(SharedTracks.detectExtension(new byte[] {(byte) 0xFF, (byte) 0x1B}, 2), "no frame sync");
        assertNull(detect("fLaC\0\0", 6));
        // Only the first len bytes count, and short arrays are safe.
        assertNull(detect("OggS", 3));
        assertNull(detect("RIFF\1\2\3\4WAVE", 11));
        assertNull(SharedTracks.detectExtension(new byte[] {(byte) 0xFF}, 1));
        assertNull(SharedTracks.detectExtension(new byte[0], 10));
    }

    /**
     * ISO-8859-1 turns each char into one byte, so octal escapes such as \1 or \0 become those
     * byte values.
     */
    private static String detect(String magic, int len) {
        return SharedTracks.detectExtension(magic.getBytes(StandardCharsets.ISO_8859_1), len);
    }
}
