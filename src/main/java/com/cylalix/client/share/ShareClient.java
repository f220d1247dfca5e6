/*
 * Client side of track sharing, with its state held in static maps and a queue. `loadLocal`
 * fingerprints a library file on a single background thread, then sends the load action, and
 * optionally play, from the client thread. Hashing also records fingerprint → file, so a later
 * `onUploadRequested` can queue that file, which `tick` streams to the server a few chunks at a
 * time. `request` asks for a missing track at most once per retry window. `onDownloadChunk`
 * assembles the arriving chunks into a temp file, checks the digest against the requested
 * fingerprint and moves the file into place.
 */
package com.cylalix.client.share;

import com.cylalix.CylaLix;
import com.cylalix.client.library.MusicLibrary;
import com.cylalix.client.library.TrackInfo;
import com.cylalix.dj.DeckAction;
import com.cylalix.network.DeckActionPacket;
import com.cylalix.network.ModNetwork;
import com.cylalix.network.SharePackets;
import com.cylalix.share.SharedTracks;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Lado cliente de "compartir mi música": al cargar una canción local se envía
 * su huella; si el servidor pide el archivo, se sube troceado, sin bloquear el
 * juego. También descarga las canciones que los demás comparten y guarda en
 * caché las huellas de los archivos locales (por ruta, tamaño y fecha).
 */
public final class ShareClient {
    private ShareClient() {}

    /** Trozos enviados por tick. */
    private static final int UPLOAD_CHUNKS_PER_TICK = 6;

    /**
     * Cap on the announced size of an incoming track: 2^30 bytes (1 GiB).
     */
    private static final long MAX_DOWNLOAD = 1L << 30;

    /**
     * A single daemon thread runs the hashes one at a time, off the client thread, and does not
     * keep the JVM alive.
     */
    private static final ExecutorService HASHER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CylaLix-Hash");
        t.setDaemon(true);
        return t;
    });

    /**
     * Size and modification time are part of the key, so a file edited at the same path misses the
     * cache and is hashed again.
     */
    private record HashKey(Path path, long size, long modified) {}

    private static final Map<HashKey, String> hashCache = new ConcurrentHashMap<>();

    /** Huella → archivo local, de los que se han usado en la sesión. */
    private static final Map<String, Path> localByHash = new ConcurrentHashMap<>();

    /** Cola de envíos por los que el servidor ha preguntado. */
    private static final ArrayDeque<Upload> uploads = new ArrayDeque<>();

    /** Descargas en curso, por huella. */
    private static final Map<String, Incoming> incoming = new ConcurrentHashMap<>();

    /** Última petición por huella, para no repetirla cada tick. */
    private static final Map<String, Long> requestedAt = new ConcurrentHashMap<>();
    private static final long REQUEST_RETRY_MS = 5_000;

    /** Huella (asíncrona, cacheada) de un archivo local. */
    public static CompletableFuture<String> hash(Path file) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                HashKey key = new HashKey(file, Files.size(file),
                        Files.getLastModifiedTime(file).toMillis());
                String h = hashCache.get(key);
                if (h == null) {
                    h = SharedTracks.hashFile(file);
                    hashCache.put(key, h);
                }
                // This is updated on cache hits too, so the most recent path wins for a
                // fingerprint.
                localByHash.put(h, file);
                return h;
            } catch (IOException e) {
                // Any read failure, such as a file that has vanished, completes with an empty
                // fingerprint instead of failing the future.
                return "";
            }
        }, HASHER);
    }

    /**
     * Carga una canción local en un plato de la mesa, enviando su huella (vacía
     * si no se pudo calcular) y, si se pide, la orden de reproducir.
     */
    public static void loadLocal(BlockPos table, int deck, TrackInfo t, boolean autoplay) {
        Optional<Path> file = MusicLibrary.get().resolve(t.id());
        CompletableFuture<String> h = file.map(ShareClient::hash)
                .orElseGet(() -> CompletableFuture.completedFuture(""));
        // The callback runs on the hash thread, so the packets are handed to the client thread
        // first. Both sends then happen there in order: LOAD_LOCAL before PLAY.
        h.whenComplete((hash, err) -> Minecraft.getInstance().execute(() -> {
            String sent = err == null && hash != null ? hash : "";
            ModNetwork.sendToServer(new DeckActionPacket(table, deck, DeckAction.LOAD_LOCAL,
                    t.id(), sent, Math.max(0L, t.durationMs())));
            if (autoplay) {
                ModNetwork.sendToServer(DeckActionPacket.simple(table, deck, DeckAction.PLAY));
            }
        }));
    }

    // --- subida ---

    public static void onUploadRequested(String hash) {
        Path file = localByHash.get(hash);
        // A fingerprint never hashed this session, or one already queued, is ignored, so repeated
        // requests never double-send.
        if (file == null || uploads.stream().anyMatch(u -> u.hash.equals(hash))) {
            return;
        }
        try {
            // The size is fixed here; if the file grows later, only these first bytes are sent.
            uploads.add(new Upload(hash, file, Files.size(file)));
            CylaLix.LOGGER.info("Compartiendo {} con el servidor", file.getFileName());
        } catch (IOException e) {
            CylaLix.LOGGER.warn("No se puede compartir {}: {}", file, e.getMessage());
        }
    }

    private static final class Upload {
        final String hash;
        final Path file;
        final long total;
        /**
         * Next byte to send; the upload ends when it reaches `total`.
         */
        long offset;

        Upload(String hash, Path file, long total) {
            this.hash = hash;
            this.file = file;
            this.total = total;
        }
    }

    /** Envía unos pocos trozos por tick, sin trabar el juego. */
    public static void tick() {
        Upload u = uploads.peek();
        if (u == null) {
            return;
        }
        if (Minecraft.getInstance().getConnection() == null) {
            // Without a connection every queued upload is dropped, not just the head.
            uploads.clear();
            return;
        }
        // The file is reopened each tick and read from the saved offset.
        try (RandomAccessFile raf = new RandomAccessFile(u.file.toFile(), "r")) {
            for (int i = 0; i < UPLOAD_CHUNKS_PER_TICK && u.offset < u.total; i++) {
                // Chunks are up to 30000 bytes, at most six per tick. A 100000-byte file goes as
                // 30000, 30000, 30000 and 10000 within one tick.
                int len = (int) Math.min(30000L, u.total - u.offset);
                byte[] buf = new byte[len];
                raf.seek(u.offset);
                raf.readFully(buf);
                ModNetwork.sendToServer(new SharePackets.UploadChunk(u.hash, u.total, u.offset, buf));
                u.offset += len;
            }
        } catch (IOException e) {
            CylaLix.LOGGER.warn("Error al compartir {}: {}", u.file, e.getMessage());
            // A read error, including a file that shrank under `readFully`, marks the upload
            // finished so the queue moves on.
            u.offset = u.total;
        }
        if (u.offset >= u.total) {
            uploads.poll();
        }
    }

    /** Progreso de subida de una huella, o vacío si no se sube ahora. */
    public static OptionalInt uploadProgress(String hash) {
        for (Upload u : uploads) {
            if (u.hash.equals(hash)) {
                // For example, 45000 of 90000 bytes gives 50. `max(1, total)` keeps a zero-length
                // file from dividing by zero.
                return OptionalInt.of((int) (u.offset * 100L / Math.max(1, u.total)));
            }
        }
        return OptionalInt.empty();
    }

    // --- descarga ---

    /** Pide la descarga de una huella, si no la tenemos ya. */
    public static void request(String hash) {
        // Skips malformed fingerprints, transfers already in progress, and tracks already stored.
        if (!SharedTracks.isValidHash(hash) || incoming.containsKey(hash)
                || SharedTracks.find(hash).isPresent()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = requestedAt.get(hash);
        // Repeat requests for the same fingerprint go out at most every 5000 ms; success clears
        // the entry.
        if (last != null && now - last < REQUEST_RETRY_MS) {
            return;
        }
        requestedAt.put(hash, now);
        ModNetwork.sendToServer(new SharePackets.RequestDownload(hash));
    }

    private static final class Incoming {
        final long total;
        final Path temp;
        final OutputStream out;
        /**
         * Accumulates over every written byte in arrival order, for the final check against the
         * fingerprint.
         */
        final MessageDigest digest = SharedTracks.sha256();
        final String ext;
        long received;

        Incoming(long total, String ext, Path temp, OutputStream out) {
            this.total = total;
            this.ext = ext;
            this.temp = temp;
            this.out = out;
        }

        /**
         * Closes the stream and deletes the temp file but leaves the map entry for the caller to
         * remove.
         */
        void abort() {
            try {
                out.close();
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        }
    }

    public static void onDownloadChunk(String hash, long total, long offset, byte[] data) {
        Incoming in = incoming.get(hash);
        try {
            // Offset 0 starts or restarts a transfer, aborting any partial download of the same
            // fingerprint.
            if (offset == 0) {
                if (in != null) {
                    in.abort();
                }
                // The type is detected from the first chunk's bytes. An unknown type, a
                // non-positive size or a size over the cap rejects the transfer.
                String ext = SharedTracks.detectExtension(data, data.length);
                if (ext == null || total <= 0 || total > MAX_DOWNLOAD) {
                    return;
                }
                Files.createDirectories(SharedTracks.directory());
                var temp = Files.createTempFile(SharedTracks.directory(), "dl-", ".part");
                in = new Incoming(total, ext, temp, Files.newOutputStream(temp));
                incoming.put(hash, in);
            } else if (in == null || offset != in.received || total != in.total) {
                if (in != null) {
                    in.abort();
                }
                incoming.remove(hash);
                return;
            }
            in.out.write(data);
            in.digest.update(data);
            in.received += data.length;
            if (in.received < in.total) {
                return;
            }
            incoming.remove(hash);
            in.out.close();
            String got = SharedTracks.hex(in.digest.digest());
            // An overshooting final chunk leaves `received` above `total`, and that is rejected
            // just like a digest mismatch.
            if (in.received != in.total || !got.equals(hash)) {
                in.abort();
                CylaLix.LOGGER.warn("Canción compartida descartada: huella distinta ({})", hash);
                return;
            }
            // The verified file is moved to the location derived from its fingerprint and
            // extension, replacing any file already there.
            Files.move(in.temp, SharedTracks.target(hash, in.ext), StandardCopyOption.REPLACE_EXISTING);
            requestedAt.remove(hash);
            CylaLix.LOGGER.info("Canción compartida recibida: {}.{} ({} KB)",
                    hash, in.ext, in.total / 1024);
        } catch (IOException e) {
            // Any I/O failure discards the partial file and forgets the transfer.
            CylaLix.LOGGER.warn("Error al recibir la canción {}: {}", hash, e.getMessage());
            if (in != null) {
                in.abort();
            }
            incoming.remove(hash);
        }
    }

    /** Progreso de descarga de una huella, o vacío si no se descarga ahora. */
    public static OptionalInt downloadProgress(String hash) {
        Incoming in = incoming.get(hash);
        // The same percentage formula as `uploadProgress`, from bytes received so far.
        return in == null ? OptionalInt.empty()
                : OptionalInt.of((int) (in.received * 100L / Math.max(1, in.total)));
    }

    public static void clear() {
        uploads.clear();
        // Open downloads are aborted so their temp files are deleted. The hash cache and the
        // fingerprint → file map are kept.
        incoming.values().forEach(Incoming::abort);
        incoming.clear();
        requestedAt.clear();
    }
}
