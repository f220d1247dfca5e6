package com.cylalix.share;

import com.cylalix.CylaLix;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.dj.DeckState;
import com.cylalix.network.ModNetwork;
import com.cylalix.network.SharePackets;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lógica del servidor del intercambio automático de canciones.
 *
 * La canción la sube el primer cliente que la carga en una mesa y a partir de
 * ahí la sirve el servidor desde su carpeta de canciones compartidas, que se
 * poda cuando supera el tamaño configurado.
 */
public final class ShareServer {
    /** Trozos (de hasta 30000 bytes) enviados por tick a cada jugador. */
    private static final int CHUNKS_PER_TICK = 8;
    /** Sin actividad durante este tiempo se olvida la solicitud de subida. */
    private static final long REQUEST_TIMEOUT_MS = 60_000;
    /** Archivos sirviéndose a la vez por jugador. */
    private static final int MAX_QUEUED_DOWNLOADS = 4;

    private ShareServer() {}

    private static boolean enabled() {
        return CylaLixConfig.SHARE_TRACKS.get();
    }

    private static long maxBytes() {
        // The long literal keeps the product in 64-bit arithmetic, so 50 MB gives 52,428,800
        // bytes.
        return CylaLixConfig.SHARE_MAX_MB.get() * 1024L * 1024L;
    }

    //region ---- estado ----

    /** Una solicitud de subida aún sin respuesta de quien tiene la canción. */
    private record Request(UUID player, long since) {}

    /** Una subida en curso: se va escribiendo a un temporal y se verifica al acabar. */
    private static final class Upload {
        final String hash;
        final long total;
        final Path temp;
        final OutputStream out;
        /**
         * The hash is computed while chunks are written, so checking it at the end needs no second
         * read of the file.
         */
        final MessageDigest digest = SharedTracks.sha256();
        final String ext;
        /**
         * The count of bytes written so far; the next chunk must start exactly at this offset.
         */
        long received;

        Upload(String hash, long total, String ext, Path temp, OutputStream out) {
            this.hash = hash;
            this.total = total;
            this.ext = ext;
            this.temp = temp;
            this.out = out;
        }

        /**
         * The stream is closed before the delete so the file is no longer held open; each failure
         * is ignored so the delete is still attempted.
         */
        void abort() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        }
    }

    /** Un envío pendiente hacia un jugador. */
    private static final class Download {
        final String hash;
        final Path file;
        final long total;
        /**
         * The next byte to send. The download is done once it reaches total.
         */
        long offset;

        Download(String hash, Path file, long total) {
            this.hash = hash;
            this.file = file;
            this.total = total;
        }
    }

    /** hash → jugador al que se le pidió la canción. */
    private static final Map<String, Request> requested = new HashMap<>();
    /** jugador que está subiendo → su subida. */
    private static final Map<UUID, Upload> uploads = new HashMap<>();
    /** hash → mesas (dimensión + posición) esperando esa canción. */
    private static final Map<String, Set<GlobalPos>> waiting = new HashMap<>();
    /** jugador al que se le está enviando → cola de descargas. */
    private static final Map<UUID, ArrayDeque<Download>> downloads = new HashMap<>();
    //endregion

    //region ---- solicitud de la canción ----

    /**
     * Una mesa acaba de cargar una canción local: si el servidor no la conoce,
     * se pide al jugador que la carga y la mesa queda en espera hasta recibirla.
     */
    public static void onLoadLocal(ServerPlayer player, DJTableBlockEntity table, DeckState deck) {
        if (!enabled()) return;
        String hash = deck.hash();
        // A deck whose hash fails the check is neither requested nor stored.
        if (!SharedTracks.isValidHash(hash)) return;

        // A song already stored marks the deck shared at once, and the table is not added to
        // waiting.
        if (SharedTracks.find(hash).isPresent()) {
            deck.setShared(true);
            return;
        }

        // The table is recorded even when a request is already pending; the set makes repeated
        // loads at one table count once.
        waiting.computeIfAbsent(hash, h -> new HashSet<>())
                .add(GlobalPos.of(table.getLevel().dimension(), table.getBlockPos()));

        Request r = requested.get(hash);
        // A request older than 60 s is taken over by this player, even if another player made it.
        if (r == null || System.currentTimeMillis() - r.since() > REQUEST_TIMEOUT_MS) {
            // The earlier player's unfinished upload of this song is dropped with its temp file.
            Upload old = r == null ? null : uploads.get(r.player());
            if (old != null && old.hash.equals(hash)) uploads.remove(r.player()).abort();
            requested.put(hash, new Request(player.getUUID(), System.currentTimeMillis()));
            ModNetwork.sendToPlayer(player, new SharePackets.RequestUpload(hash));
        }
        // Si ya hay una solicitud reciente, esperamos a que responda.
    }
    //endregion

    //region ---- subida: jugador → servidor ----

    /** Recibe un trozo subido por el jugador con el que cargó la canción. */
    public static void onUploadChunk(ServerPlayer player, SharePackets.UploadChunk c) {
        if (!enabled()) return;
        // Solo se acepta la subida que se solicitó, de quien se solicitó.
        Request r = requested.get(c.hash());
        // Chunks for an unrequested hash, or from another player, are dropped without a reply.
        if (r == null || !r.player().equals(player.getUUID())) return;
        // Every accepted chunk refreshes the timestamp, so an upload that is still moving is not
        // taken over after 60 s.
        requested.put(c.hash(), new Request(r.player(), System.currentTimeMillis()));

        Upload u = uploads.get(player.getUUID());
        try {
            // Offset 0 starts a fresh upload and drops any unfinished one from this player, who
            // holds at most one.
            if (c.offset() == 0) {
                if (u != null) u.abort();
                // The declared size must be between 1 and the configured maximum.
                if (c.total() <= 0 || c.total() > maxBytes()) {
                    reject(player, c.hash(), Component.translatable(
                            "dj_nightclub.message.share_too_big", CylaLixConfig.SHARE_MAX_MB.get()));
                    return;
                }
                // The format is detected from the first chunk only.
                String ext = SharedTracks.detectExtension(c.data(), c.data().length);
                if (ext == null) {
                    reject(player, c.hash(), Component.translatable("dj_nightclub.message.share_bad_format"));
                    return;
                }
                Files.createDirectories(SharedTracks.directory());
                // The ".part" suffix keeps the temp file out of trimStore. Being in the same
                // folder keeps the final move inside it.
                Path temp = Files.createTempFile(SharedTracks.directory(), "up-", ".part");
                u = new Upload(c.hash(), c.total(), ext, temp, Files.newOutputStream(temp));
                uploads.put(player.getUUID(), u);
            } else if (u == null || !u.hash.equals(c.hash())
                    || c.offset() != u.received || c.total() != u.total) {
                // Trozo que no sigue al anterior: se aborta sin más.
                if (u != null) u.abort();
                // A continuing chunk must match the hash and total and start exactly at the
                // received count.
                uploads.remove(player.getUUID());
                return;
            }

            u.out.write(c.data());
            u.digest.update(c.data());
            u.received += c.data().length;

            // Overshooting the declared size discards the upload.
            if (u.received > u.total) {
                u.abort();
                uploads.remove(player.getUUID());
                return;
            }
            if (u.received == u.total) finishUpload(player, u);
        } catch (IOException e) {
            CylaLix.LOGGER.warn("Error al recibir la canción {}: {}", c.hash(), e.getMessage());
            if (u != null) u.abort();
            uploads.remove(player.getUUID());
        }
    }

    /** La subida terminó: se comprueba la huella y se guarda. */
    private static void finishUpload(ServerPlayer player, Upload u) throws IOException {
        // It is unregistered first; an IOException from here on reaches the caller's catch, which
        // aborts the temp file.
        uploads.remove(player.getUUID());
        u.out.close();
        String got = SharedTracks.hex(u.digest.digest());
        // On a mismatch the request is dropped too, so the next load of the song asks again.
        if (!got.equals(u.hash)) {
            // El cliente subió otra cosa o sufrió un fallo: descartamos.
            u.abort();
            requested.remove(u.hash);
            CylaLix.LOGGER.warn("Canción descartada: la huella no coincide ({} != {})", got, u.hash);
            return;
        }
        Path target = SharedTracks.target(u.hash, u.ext);
        // REPLACE_EXISTING lets a stored copy of the same hash be overwritten.
        Files.move(u.temp, target, StandardCopyOption.REPLACE_EXISTING);
        requested.remove(u.hash);
        CylaLix.LOGGER.info("Canción compartida guardada: {} ({} KB, de {})",
                target.getFileName(), u.total / 1024, player.getGameProfile().getName());
        // The new file is passed as keep, so it survives even if it alone exceeds the limit.
        trimStore(target);
        // Tables are told only after the file is in place.
        markShared(player.server, u.hash);
    }

    private static void reject(ServerPlayer player, String hash, Component why) {
        // Forgetting the request lets a later load ask for the song again.
        requested.remove(hash);
        Upload u = uploads.remove(player.getUUID());
        if (u != null) u.abort();
        player.displayClientMessage(why, false);
    }

    /** Avisa a las mesas que esperaban la canción de que ya puede reproducirse. */
    private static void markShared(MinecraftServer server, String hash) {
        Set<GlobalPos> tables = waiting.remove(hash);
        if (tables == null) return;
        for (GlobalPos gp : tables) {
            ServerLevel level = server.getLevel(gp.dimension());
            // The waiting entry is already removed, so a table that is unloaded or no longer a DJ
            // table here is never told.
            if (level == null || !level.isLoaded(gp.pos())
                    || !(level.getBlockEntity(gp.pos()) instanceof DJTableBlockEntity t)) continue;
            boolean changed = false;
            // Both decks are checked, since either may hold the song.
            for (int d = 0; d < DJTableBlockEntity.DECKS; d++) {
                DeckState s = t.deck(d);
                if (hash.equals(s.hash()) && !s.isShared()) {
                    s.setShared(true);
                    changed = true;
                }
            }
            // Clients are updated only when a deck actually changed.
            if (changed) t.commit();
        }
    }

    /**
     * Borra las canciones más antiguas hasta que la carpeta quepa en el tamaño
     * máximo configurado. Cada petición de descarga de una canción la "toca",
     * así que las más antiguas son las menos pedidas.
     */
    private static void trimStore(Path keep) {
        long limit = CylaLixConfig.SHARE_STORE_MB.get() * 1024L * 1024L;
        try (Stream<Path> s = Files.list(SharedTracks.directory())) {
            // Files are sorted oldest first by modification time. ".part" files are neither
            // counted nor deleted.
            List<Path> files = s.filter(f -> !f.getFileName().toString().endsWith(".part"))
                    .sorted(Comparator.comparing(ShareServer::modified)).toList();
            long total = 0;
            for (Path p : files) total += Files.size(p);
            for (Path p : files) {
                // It stops as soon as the total fits. If only keep is left, the total may stay
                // above the limit.
                if (total <= limit) break;
                if (p.equals(keep)) continue;
                long size = Files.size(p);
                Files.deleteIfExists(p);
                total -= size;
            }
        } catch (IOException e) {
            CylaLix.LOGGER.debug("No se pudo limpiar la carpeta de canciones compartidas", e);
        }
    }

    private static FileTime modified(Path p) {
        try {
            return Files.getLastModifiedTime(p);
        } catch (IOException ignored) {
            // An unreadable time sorts as the oldest, so that file is deleted first.
            return FileTime.fromMillis(0);
        }
    }
    //endregion

    //region ---- envío: servidor → jugador ----

    /** Un cliente pide una canción: la encolamos para enviársela a trozos. */
    public static void onDownloadRequest(ServerPlayer player, String hash) {
        if (!enabled()) return;
        Optional<Path> file = SharedTracks.find(hash);
        if (file.isEmpty()) return;

        ArrayDeque<Download> q = downloads.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        // At most 4 downloads are queued per player; a full queue or a duplicate hash is ignored
        // silently.
        if (q.size() >= MAX_QUEUED_DOWNLOADS || q.stream().anyMatch(d -> d.hash.equals(hash))) return;
        try {
            // Tocar la fecha del archivo lo convierte en "reciente" para la poda.
            Files.setLastModifiedTime(file.get(), FileTime.fromMillis(System.currentTimeMillis()));
            q.add(new Download(hash, file.get(), Files.size(file.get())));
        } catch (IOException e) {
            CylaLix.LOGGER.warn("No se pudo preparar el envío de {}: {}", hash, e.getMessage());
        }
    }

    /** Cada tick se mandan unos pocos trozos de cada descarga pendiente. */
    public static void onServerTick(MinecraftServer server) {
        // No player has queued downloads, so there is nothing to send.
        if (downloads.isEmpty()) return;
        Iterator<Map.Entry<UUID, ArrayDeque<Download>>> it = downloads.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ArrayDeque<Download>> e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            ArrayDeque<Download> q = e.getValue();
            // A player who is offline or has an empty queue is dropped; it.remove() is needed to
            // remove during iteration.
            if (player == null || q.isEmpty()) {
                it.remove();
                continue;
            }
            // Only the head of the queue advances, so one player's downloads are sent one after
            // another.
            Download d = q.peek();
            // The file is reopened each tick.
            try (RandomAccessFile raf = new RandomAccessFile(d.file.toFile(), "r")) {
                // At most 8 × 30000 = 240,000 bytes go to each player per tick.
                for (int i = 0; i < CHUNKS_PER_TICK && d.offset < d.total; i++) {
                    // The last chunk is shorter: a total of 70000 gives 30000, 30000, 10000.
                    int len = (int) Math.min(30000L, d.total - d.offset);
                    byte[] buf = new byte[len];
                    raf.seek(d.offset);
                    raf.readFully(buf);
                    ModNetwork.sendToPlayer(player,
                            new SharePackets.DownloadChunk(d.hash, d.total, d.offset, buf));
                    d.offset += len;
                }
            } catch (IOException ex) {
                CylaLix.LOGGER.warn("Error al enviar {} a {}: {}",
                        d.hash, player.getGameProfile().getName(), ex.getMessage());
                // Marking it complete lets the poll below drop it, and the next download starts on
                // the next tick.
                d.offset = d.total; // descartamos este envío
            }
            if (d.offset >= d.total) q.poll();
        }
    }

    /** Limpieza al salirse un jugador: su subida y sus envíos quedan abortados. */
    public static void onLogout(UUID id) {
        Upload u = uploads.remove(id);
        if (u != null) u.abort();
        downloads.remove(id);
        // Pending requests from this player are removed so the next load can ask someone else;
        // waiting tables are kept.
        requested.values().removeIf(r -> r.player().equals(id));
    }
    //endregion
}
