package com.cylalix.share;

import com.cylalix.dj.TrackIds;
import com.cylalix.util.ModPaths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.regex.Pattern;

/** Almacén de pistas compartidas, direccionado por la huella SHA-256 (hex en minúsculas). */
public final class SharedTracks {
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    private SharedTracks() {}

    public static boolean isValidHash(String s) {
        return s != null && HASH.matcher(s).matches();
    }

    /** Un digest nuevo en cada llamada (MessageDigest no es seguro entre hilos). */
    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** Huella de un archivo, leída por bloques. */
    public static String hashFile(Path file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        }
        return hex(digest.digest());
    }

    public static Path directory() {
        return ModPaths.shared();
    }

    public static Path target(String hash, String ext) {
        return directory().resolve(hash + "." + ext);
    }

    /** El archivo {@code hash.<ext>} ya guardado, si existe. */
    public static Optional<Path> find(String hash) {
        if (!isValidHash(hash)) return Optional.empty();
        for (String ext : TrackIds.SUPPORTED_EXTENSIONS) {
            Path p = target(hash, ext);
            if (Files.isRegularFile(p)) return Optional.of(p);
        }
        return Optional.empty();
    }

    /** Formato según los primeros bytes, o null si no es ninguno de los admitidos. */
    public static String detectExtension(byte[] data, int len) {
        int n = Math.min(len, data.length);
        if (starts(data, n, 0, "OggS")) return "ogg";
        if (starts(data, n, 0, "RIFF") && starts(data, n, 8, "WAVE")) return "wav";
        if (starts(data, n, 0, "ID3")) return "mp3";
        // MPEG audio frame sync: 11 set bits, then a layer other than the reserved 00.
        if (n >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0 && (data[1] & 0x06) != 0) {
            return "mp3";
        }
        return null;
    }

    private static boolean starts(byte[] data, int n, int at, String magic) {
        if (n < at + magic.length()) return false;
        for (int i = 0; i < magic.length(); i++) {
            if (data[at + i] != magic.charAt(i)) return false;
        }
        return true;
    }
}
