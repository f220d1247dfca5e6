/*
 * Turns a user-supplied link into something the audio decoders can play. Input is checked first;
 * then the HTTP response is inspected: web pages are refused, a playlist is followed one level,
 * and a live MP3 stream is handed to a decoder that reads straight from the socket. Any other
 * audio is streamed into a cache file named from a hash of the URL before it is decoded.
 * Concurrent requests for the same URL share one download through the downloads map, and progress
 * reports its percentage. After each download the least recently used cache files are trimmed.
 * prepare opens a decoder once to read title and duration and then closes it, while open returns a
 * decoder the caller keeps.
 */
package com.cylalix.client.external;

import com.cylalix.CylaLix;
import com.cylalix.client.audio.AudioDecoder;
import com.cylalix.client.audio.DecoderFactory;
import com.cylalix.client.audio.LiveStreamDecoder;
import com.cylalix.client.audio.Mp3Decoder;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.dj.AudioUrls;
import com.cylalix.dj.YouTubeLinks;
import com.cylalix.util.ErrorText;
import com.cylalix.util.ModPaths;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Resolves and validates user-provided audio URLs. Live MP3 streams are decoded directly; other files are
 * downloaded into a small local cache that avoids downloading frequently replayed songs again.
 */
public final class UrlAudio {
    private UrlAudio() {
    }

    /**
     * durationMs is -1 for live sources; otherwise it is the decoder's length, with negative
     * values raised to 0.
     */
    public record Prepared(String url, String title, long durationMs, boolean live) {}

    public record Settings(boolean enabled, boolean allowPrivate, long maxBytes, long cacheLimitBytes, Path cacheDir) {
        /**
         * Takes a snapshot of the config, converting the MB settings to bytes; for example 50 MB
         * becomes 50 * 1024 * 1024 = 52,428,800 bytes.
         */
        public static Settings fromConfig() {
            return new Settings(CylaLixConfig.URL_AUDIO.get(),
                    CylaLixConfig.URL_ALLOW_PRIVATE.get(),
                    CylaLixConfig.URL_MAX_DOWNLOAD_MB.get() * 1024L * 1024L,
                    CylaLixConfig.URL_CACHE_MB.get() * 1024L * 1024L,
                    ModPaths.cache());
        }
    }

    /**
     * connect tries hops 0 to 5, so it sends at most six requests and follows five redirects; a
     * sixth 3xx response ends with too_many_redirects.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * The watchdog checks every 2 s, so a stalled body is closed between about 20 and 22 s after
     * its last data arrived.
     */
    private static final long STALL_TIMEOUT_MS = 20000;
    /**
     * Only the first 32,768 bytes of a playlist are read; a URL appearing later is never found.
     */
    private static final int PLAYLIST_MAX_BYTES = 32 * 1024;
    private static final String USER_AGENT = "CylaLix-Minecraft-Mod";

    /**
     * Redirects are never followed automatically so connect can check each hop's host itself
     * before sending any request to it.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER)
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /** Two I/O workers keep downloads off the render thread and bound their concurrency. */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, runnable -> {
        // Daemon threads, so pending downloads do not keep the JVM alive at exit.
        Thread thread = new Thread(runnable, "CylaLix-Download");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A single thread runs the stall checks of every active download.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CylaLix-DownloadWatchdog");
        thread.setDaemon(true);
        return thread;
    });

    /** One in-flight download per source URL; duplicate loads wait together instead of spawning workers. */
    private static final Map<String, CompletableFuture<Path>> downloads = new ConcurrentHashMap<>();
    /** 0–100 progress of each in-flight (store-forward) download. */
    private static final Map<String, Integer> progress = new ConcurrentHashMap<>();

    /**
     * Exposes the two-thread pool so callers can queue related work under the same concurrency
     * bound.
     */
    public static ExecutorService executor() {
        return IO;
    }

    /** 0–100 download progress for a URL being stored-and-forwarded, or empty when nothing is downloading. */
    public static OptionalInt progress(String url) {
        // The key is the exact URL given to download. That is the playlist's target, not the
        // playlist link, so a playlist URL gives empty here.
        Integer p = progress.get(url);
        return p == null ? OptionalInt.empty() : OptionalInt.of(p);
    }

    /** The fully-downloaded file of a URL if it is already in the local cache. */
    public static Optional<Path> cachedFile(String url) {
        // Reads the config on each call and, unlike openSource, does not refresh the file's
        // timestamp.
        Path file = cacheFile(url, UrlAudio.Settings.fromConfig());
        return Files.isRegularFile(file) ? Optional.of(file) : Optional.empty();
    }

    /**
     * The config is read on the calling thread before the task is queued. The IOException is
     * wrapped so the future completes exceptionally with it as the cause.
     */
    public static CompletableFuture<Prepared> prepare(String input) {
        Settings cfg = Settings.fromConfig();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return prepare(input, cfg);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, IO);
    }

    /**
     * Opening the decoder forces a full download of non-live audio, so a later open of the same
     * URL hits the cache.
     */
    static Prepared prepare(String input, Settings cfg) throws IOException {
        String url = validate(input, cfg);
        Source src = openSource(url, cfg);
        // Closing the decoder right after reading its length releases the file or, for live
        // sources, the stream it reads.
        try (AudioDecoder dec = src.decoder().get()) {
            // live streams have no duration and report -1
            long ms = src.live() ? -1 : Math.max(0, dec.lengthMs());
            return new Prepared(url, src.title(), ms, src.live());
        }
    }

    public static AudioDecoder open(String url) throws IOException {
        return open(url, Settings.fromConfig());
    }

    /**
     * Validation runs again here, so disabling links or passing a YouTube link also fails at play
     * time.
     */
    static AudioDecoder open(String url, Settings cfg) throws IOException {
        return openSource(validate(url, cfg), cfg).decoder().get();
    }

    /** Common entry checks shared by the preparation and open paths. */
    private static String validate(String input, Settings cfg) throws IOException {
        // YouTube pages are not audio and are rejected by the generic downloader.
        if (AudioUrls.isYouTube(input)) {
            throw new IOException(YOUTUBE_MESSAGE);
        }
        // The YouTube check comes before normalization, and the enabled check comes last, so a
        // malformed link reports bad_link even when links are disabled.
        String url = AudioUrls.normalize(input)
                .orElseThrow(() -> ErrorText.io("dj_nightclub.err.bad_link"));
        if (!cfg.enabled()) {
            throw ErrorText.io("dj_nightclub.err.links_disabled");
        }
        return url;
    }

    /** Encoded error message used when a YouTube link is given. */
    public static final String YOUTUBE_MESSAGE = ErrorText.encode("dj_nightclub.err.youtube");

    /** Deferred decoder creation; each call opens a fresh decoder. */
    private record Source(String title, boolean live, IOSupplier decoder) {}
    /**
     * Like a Supplier, but able to throw IOException while opening.
     */
    @FunctionalInterface private interface IOSupplier { AudioDecoder get() throws IOException; }

    /** Resolves the source to a ready decoder stream/file, using the cache when possible. */
    private static Source openSource(String url, Settings cfg) throws IOException {
        // Serve from the local cache when available and refresh its timestamp for LRU trimming.
        Path cached = cacheFile(url, cfg);
        // On a cache hit there are no headers, so the title falls back to one derived from the
        // URL. The timestamp refresh moves the file to the back of trimCache's deletion order.
        if (Files.isRegularFile(cached)) {
            touch(cached);
            return new Source(AudioUrls.defaultTitle(url), false, () -> DecoderFactory.open(cached));
        }
        // Depth 0 marks the user's own link; a playlist target is opened at depth 1.
        return openSource(url, cfg, 0);
    }

    private static Source openSource(String url, Settings cfg, int playlistDepth) throws IOException {
        HttpResponse<InputStream> resp = connect(url, cfg);
        HttpHeaders headers = resp.headers();
        // Drops parameters and case so checks compare bare types; "Audio/MPEG; charset=x" becomes
        // "audio/mpeg".
        String type = headers.firstValue("content-type").orElse("").toLowerCase(Locale.ROOT);
        int semi = type.indexOf(';');
        if (semi >= 0) {
            type = type.substring(0, semi).trim();
        }
        // The path comes from the requested URL, not from any redirect target.
        String path = URI.create(url).getPath().toLowerCase(Locale.ROOT);
        // The buffer supports mark/reset, which peek needs to look at the first bytes without
        // consuming them.
        InputStream body = new BufferedInputStream(resp.body(), 64 * 1024);
        try {
            // Reject web pages before attempting to parse them as audio.
            if (type.startsWith("text/html") || type.startsWith("application/xhtml")) {
                throw ErrorText.io("dj_nightclub.err.web_page_link");
            }
            // Only one level of playlist is followed; a playlist whose entry is itself a playlist
            // fails with nested_playlist.
            if (isPlaylist(type, path)) {
                if (playlistDepth > 0) {
                    throw ErrorText.io("dj_nightclub.err.nested_playlist");
                }
                // The body is closed before recursing because the target is fetched over a new
                // connection through connect, which checks its host again.
                String target = readPlaylist(body);
                body.close();
                return openSource(target, cfg, playlistDepth + 1);
            }
            // Twelve bytes cover the longest marker tested here, "[playlist]" at ten bytes. The
            // reset leaves those bytes for the decoder.
            byte[] head = peek(body, 12);
            if (startsWith(head, "#EXTM3U") || startsWith(head, "[playlist]")) {
                // Some servers omit playlist MIME types; detect playlists by their content instead.
                String target = readPlaylist(body);
                body.close();
                if (playlistDepth > 0) {
                    throw ErrorText.io("dj_nightclub.err.nested_playlist");
                }
                return openSource(target, cfg, playlistDepth + 1);
            }
            // Any header whose name starts with "icy-" marks the response as live.
            boolean icy = headers.map().keySet().stream()
                    .anyMatch(key -> key.toLowerCase(Locale.ROOT).startsWith("icy-"));
            OptionalLong length = headers.firstValueAsLong("content-length");
            // Example: audio/mpeg without Content-Length is live; the same type with
            // Content-Length 5,000,000 is downloaded; application/octet-stream without a length is
            // downloaded and capped by maxBytes.
            boolean live = icy || (length.isEmpty()
                    && (type.startsWith("audio/") || type.equals("application/ogg")));
            // Title order: icy-name if non-blank after sanitizing, then the Content-Disposition
            // filename, then the URL default.
            String title = headers.firstValue("icy-name")
                    .map(YouTubeLinks::sanitizeTitle)
                    .filter(name -> !name.isBlank())
                    .orElseGet(() -> contentDispositionName(headers)
                            .orElseGet(() -> AudioUrls.defaultTitle(url)));
            if (live) {
                // Reject unsupported live audio before returning. A live queue item has no retriable
                // download source.
                if (startsWith(head, "OggS")) {
                    throw ErrorText.io("dj_nightclub.err.radio_ogg");
                }
                if (Mp3Decoder.looksLikeAdts(head)) {
                    throw ErrorText.io("dj_nightclub.err.radio_aac");
                }
                if (!Mp3Decoder.looksLikeMp3(head)) {
                    throw ErrorText.io("dj_nightclub.err.stream_not_mp3");
                }
                // Every decoder built by this supplier reads the same stream.
                InputStream stream = body;
                body = null; // The decoder owns it from here
                return new Source(title, true, () -> new LiveStreamDecoder(stream));
            }
            // Download non-live audio to the cache. The returned supplier opens a fresh decoder and
            // deletes the file if that fails.
            Path file = download(url, body, length, cfg);
            body = null;
            // Deleting a file that fails to decode means the next attempt downloads it again
            // instead of reusing a bad file.
            return new Source(title, false, () -> {
                try {
                    return DecoderFactory.open(file);
                } catch (IOException e) {
                    deleteQuietly(file); // Remove the cache file on failed decode
                    throw e;
                }
            });
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    private static HttpResponse<InputStream> connect(String url, Settings cfg) throws IOException {
        String current = url;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // The check runs on every hop, so a redirect to a blocked host fails with the same
            // YouTube message.
            if (AudioUrls.isBlockedHost(AudioUrls.host(current))) {
                throw new IOException(YOUTUBE_MESSAGE);
            }
            // Private/local hosts are only reachable when the config allows them
            NetworkGuard.checkHost(AudioUrls.host(current), cfg.allowPrivate());
            // The 15 s timeout covers waiting for the response; reads of the streamed body are
            // covered by download's watchdog.
            HttpRequest req = HttpRequest.newBuilder(URI.create(current))
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "audio/*, application/ogg;q=0.9, */*;q=0.5")
                    .GET()
                    .build();
            HttpResponse<InputStream> resp;
            try {
                // HttpTimeoutException is a subclass of IOException, so its catch has to come
                // before the general IOException catch.
                resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared, so callers can still see
                // it.
                Thread.currentThread().interrupt();
                throw ErrorText.io("dj_nightclub.err.interrupted");
            } catch (HttpTimeoutException e) {
                throw ErrorText.io("dj_nightclub.err.timeout");
            } catch (IOException e) {
                throw ErrorText.io(e, "dj_nightclub.err.connect", AudioUrls.host(current));
            }
            int code = resp.statusCode();
            if (code >= 300 && code < 400) {
                // Closing the unused body releases the connection before the next hop.
                resp.body().close();
                String loc = resp.headers().firstValue("location")
                        .orElseThrow(() -> ErrorText.io("dj_nightclub.err.bad_redirect"));
                String next;
                try {
                    next = URI.create(current).resolve(loc.trim()).toString();
                } catch (IllegalArgumentException e) {
                    throw ErrorText.io("dj_nightclub.err.bad_redirect");
                }
                current = AudioUrls.normalize(next)
                        .orElseThrow(() -> ErrorText.io("dj_nightclub.err.bad_redirect"));
                continue;
            }
            // Any other status, such as 204 or 206, is an error reported with its code; for
            // example 410 maps to http_not_found.
            if (code != 200) {
                resp.body().close();
                String message = switch (code) {
                    case 401, 403 -> "dj_nightclub.err.http_forbidden";
                    case 404, 410 -> "dj_nightclub.err.http_not_found";
                    default -> "dj_nightclub.err.http_other";
                };
                throw ErrorText.io(message, code);
            }
            return resp;
        }
        // Reached only after six consecutive 3xx responses.
        throw ErrorText.io("dj_nightclub.err.too_many_redirects");
    }

    /** Streams the body into the cache (bounded, stall-protected, atomic), returning the final file. */
    private static Path download(String url, InputStream body, OptionalLong length, Settings cfg) throws IOException {
        long max = cfg.maxBytes();
        // Rejects early on the advertised size; with a 50 MiB cap, Content-Length 60,000,000 fails
        // as too_big with 50.
        if (length.isPresent() && length.getAsLong() > max) {
            body.close();
            throw ErrorText.io("dj_nightclub.err.too_big", max / (1024 * 1024));
        }
        Path target = cacheFile(url, cfg);
        CompletableFuture<Path> mine = new CompletableFuture<>();
        // putIfAbsent is atomic, so exactly one caller per URL becomes the downloader. Later
        // callers close their own response and wait up to 10 minutes for its result.
        CompletableFuture<Path> existing = downloads.putIfAbsent(url, mine);
        if (existing != null) {
            // Already downloading this source: close our duplicate request and reuse the leader's result
            body.close();
            try {
                return existing.get(10, TimeUnit.MINUTES);
            } catch (Exception e) {
                // Unwraps the downloader's failure so followers see the same IOException; a
                // timeout or interrupt has no cause and gets wrapped.
                Throwable c = e.getCause() != null ? e.getCause() : e;
                throw c instanceof IOException io ? io : new IOException(c.getMessage(), c);
            }
        }
        Path tmp = null;
        try {
            // Write a unique temp next to the final file, then move atomically after completion
            Files.createDirectories(target.getParent());
            // The temp file sits in the cache directory so the final move stays on one file
            // system. Its ".part" suffix keeps trimCache from counting it.
            tmp = Files.createTempFile(target.getParent(), "dl-", ".part");
            AtomicLong lastData = new AtomicLong(System.currentTimeMillis());
            // The watchdog polls every 2 s and closes the body after 20 s without data. The
            // blocked read then throws into the catch below.
            ScheduledFuture<?> watch = WATCHDOG.scheduleAtFixedRate(() -> {
                if (System.currentTimeMillis() - lastData.get() > STALL_TIMEOUT_MS) {
                    try {
                        body.close();          // The blocked read then fails below
                    } catch (IOException ignored) {
                    }
                }
            }, 2, 2, TimeUnit.SECONDS);
            long total = 0;
            try (InputStream in = body; OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                progress.put(url, 0);          // Report 0% once the download begins
                int n;
                // At end of stream read returns -1. With a non-empty buffer it never returns 0, so
                // the loop ends only at end of stream or on an exception.
                while ((n = in.read(buf)) > 0) {
                    lastData.set(System.currentTimeMillis());
                    total += n;
                    // The cap is checked before writing, so the temp file never grows past max
                    // bytes.
                    if (total > max) {
                        throw ErrorText.io("dj_nightclub.err.too_big", max / (1024 * 1024));
                    }
                    out.write(buf, 0, n);
                    // Publish percent only when the server advertised a length; otherwise it stays at 0%.
                    if (length.isPresent()) {
                        // Example: 3,000,000 of 12,000,000 bytes gives 25. The Math.max guard
                        // avoids dividing by zero when Content-Length is 0.
                        progress.put(url, (int) (total * 100 / Math.max(1, length.getAsLong())));
                    }
                }
            } catch (IOException e) {
                // A read failure after 20 s without data is reported as a stall rather than as the
                // raw socket error.
                if (System.currentTimeMillis() - lastData.get() > STALL_TIMEOUT_MS) {
                    throw ErrorText.io("dj_nightclub.err.stalled");
                }
                throw e;
            } finally {
                // Runs on success and failure alike; false lets an already running check finish.
                watch.cancel(false);
            }
            // Fewer bytes than advertised means the connection ended early. The partial temp file
            // is deleted in the finally block.
            if (length.isPresent() && total < length.getAsLong()) {
                throw ErrorText.io("dj_nightclub.err.incomplete");
            }
            // Reachable only when no length was advertised or the advertised length was 0.
            if (total == 0) {
                throw ErrorText.io("dj_nightclub.err.empty_file");
            }
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomic) {
                // Fall back when the file system does not support atomic moves.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            tmp = null; // Moved successfully; finally must not delete the cache file
            CylaLix.LOGGER.info("Audio descargado: {} ({} KB)", AudioUrls.host(url), total / 1024);
            // Complete before trimming so waiting duplicate loads cannot be delayed by cache maintenance.
            mine.complete(target);
            trimCache(target, cfg);
            return target;
        } catch (IOException | RuntimeException e) {
            // Followers waiting on this future receive the same failure.
            mine.completeExceptionally(e);
            throw e;
        } finally {
            // The two-argument remove deletes only this call's own entry. Clearing progress makes
            // progress() return empty once the download has ended either way.
            downloads.remove(url, mine);
            progress.remove(url);
            if (tmp != null) {
                deleteQuietly(tmp);
            }
        }
    }

    /**
     * The file name is the first 16 bytes of SHA-256 over the URL's UTF-8 bytes as 32 hex digits
     * plus ".audio". Different spellings of the same URL get different files.
     */
    static Path cacheFile(String url, Settings cfg) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            return cfg.cacheDir().resolve(HexFormat.of().formatHex(hash, 0, 16) + ".audio");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is mandated by the platform spec
        }
    }

    /** Keeps the cache under the configured size, deleting least recently used downloads first. */
    private static void trimCache(Path keep, Settings cfg) {
        // Sums all sizes, then deletes the oldest files first until the total fits, never deleting
        // keep. Example: limit 100 MB with files of 40 (oldest), 30 and 50 (keep) gives 120, so
        // deleting the 40 leaves 80 and stops. A failed delete leaves the total unchanged, and an
        // error while listing or sizing ends the trim with a debug log.
        long limit = cfg.cacheLimitBytes();
        try (Stream<Path> stream = Files.list(cfg.cacheDir())) {
            List<Path> files = stream.filter(file -> file.getFileName().toString().endsWith(".audio"))
                    .sorted(Comparator.comparing(UrlAudio::modified))
                    .toList();
            long total = 0;
            for (Path file : files) {
                total += Files.size(file);
            }
            for (Path file : files) {
                if (total <= limit) {
                    break;
                }
                if (file.equals(keep)) {
                    continue;
                }
                long size = Files.size(file);
                try {
                    Files.delete(file);
                    total -= size;
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            CylaLix.LOGGER.debug("No se pudo limpiar la caché de audio", e);
        }
    }

    private static FileTime modified(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            return FileTime.fromMillis(0); // Unreadable files sort first
        }
    }

    /**
     * A failed timestamp update is ignored; the cached file is still served, only its LRU position
     * stays old.
     */
    private static void touch(Path file) {
        try {
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
        } catch (IOException ignored) {
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }

    /**
     * MIME types and file extensions are checked separately, so either alone marks a playlist.
     */
    private static boolean isPlaylist(String type, String path) {
        return type.equals("audio/x-mpegurl") || type.equals("audio/mpegurl")
                || type.equals("application/x-mpegurl") || type.equals("application/vnd.apple.mpegurl")
                || type.equals("audio/x-scpls")
                || path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
    }

    /** Reads a small M3U/PLS document and returns its first http(s) URL. */
    static String readPlaylist(InputStream in) throws IOException {
        // Decoded as UTF-8; any "#EXT-X-" tag marks an HLS playlist, which is rejected.
        byte[] data = in.readNBytes(PLAYLIST_MAX_BYTES);
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.contains("#EXT-X-")) {
            throw ErrorText.io("dj_nightclub.err.hls");
        }
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            // PLS may use `File1=URL`. Remove only that known prefix; EXTVLCOPT values can contain `=`.
            if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
                line = line.substring(line.indexOf('=') + 1).trim();
            }
            if (line.startsWith("http://") || line.startsWith("https://")) {
                return AudioUrls.normalize(line)
                        .orElseThrow(() -> ErrorText.io("dj_nightclub.err.bad_link"));
            }
        }
        // No line held an http(s) URL.
        throw ErrorText.io("dj_nightclub.err.empty_playlist");
    }

    /** Reads at most {@code n} bytes from a markable stream and resets it to the start. */
    private static byte[] peek(InputStream in, int n) throws IOException {
        // The mark limit n keeps the mark valid across the read; a stream shorter than n returns
        // fewer bytes.
        in.mark(n);
        byte[] data = in.readNBytes(n);
        in.reset();
        return data;
    }

    /**
     * Compares each byte with a char, so only ASCII prefixes can match; data shorter than the
     * prefix never matches.
     */
    private static boolean startsWith(byte[] data, String prefix) {
        if (data.length < prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (data[i] != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** The `filename=` from a Content-Disposition header, when the server supplies one. */
    private static Optional<String> contentDispositionName(HttpHeaders headers) {
        // Example: attachment; filename="My Song.mp3" becomes My Song.mp3 after cutting at ';' and
        // removing quotes, then "My Song" after dropping the extension. A name like ".mp3" keeps
        // its text because the dot is at index 0.
        return headers.firstValue("content-disposition").flatMap(value -> {
            int i = value.toLowerCase(Locale.ROOT).indexOf("filename=");
            if (i < 0) {
                return Optional.empty();
            }
            String name = value.substring(i + 9).trim();
            int semi = name.indexOf(';');
            if (semi >= 0) {
                name = name.substring(0, semi);
            }
            name = name.replace("\"", "").trim();
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot); // Hide the extension
            }
            name = YouTubeLinks.sanitizeTitle(name);
            return name.isBlank() ? Optional.empty() : Optional.of(name);
        });
    }
}
