package com.cylalix.client.external;

import com.cylalix.CylaLix;
import com.cylalix.dj.YouTubeLinks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Fetches non-sensitive metadata for a single supplied YouTube video from YouTube's oEmbed endpoint,
 * which requires no API key. The caller supplies a video ID; this class does not discover or search
 * arbitrary YouTube videos.
 */
public final class YouTubeMetadata {
    private YouTubeMetadata() {
    }

    public record Info(String videoId, String title, String author) {}

    /**
     * Fixed-host requests can follow redirects automatically; NORMAL never follows a redirect from
     * HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Asynchronously returns the title/author advertised for the video; callers must handle failures. */
    public static CompletableFuture<Info> fetch(String videoId) {
        // The ID is validated before being embedded in a URL, so invalid input fails without any
        // network call.
        if (!YouTubeLinks.isValidVideoId(videoId)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("ID de vídeo no válido"));
        }
        String watch = YouTubeLinks.watchUrl(videoId);
        // The watch URL is percent-encoded because it travels as a query parameter value.
        URI uri = URI.create("https://www.youtube.com/oembed?format=json&url="
                + URLEncoder.encode(watch, StandardCharsets.UTF_8));
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", "CylaLix-Minecraft-Mod")
                .GET()
                .build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> {
                    // Private/non-embeddable videos cannot be identified through oEmbed.
                    if (resp.statusCode() == 401 || resp.statusCode() == 403) {
                        throw new IllegalStateException("El vídeo no permite reproducción insertada o es privado");
                    }
                    if (resp.statusCode() == 404 || resp.statusCode() == 400) {
                        throw new IllegalStateException("Vídeo no encontrado");
                    }
                    if (resp.statusCode() != 200) {
                        throw new IllegalStateException("YouTube respondió " + resp.statusCode());
                    }
                    // oEmbed responses are small; this bound rejects pathological data before parsing.
                    String body = resp.body();
                    // The bound counts characters, not bytes: 65,536 chars.
                    if (body.length() > 65_536) {
                        throw new IllegalStateException("Respuesta demasiado grande");
                    }
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // Missing fields become empty strings and then go through the same sanitizing
                    // as present ones.
                    String title = json.has("title") ? json.get("title").getAsString() : "";
                    String author = json.has("author_name") ? json.get("author_name").getAsString() : "";
                    return new Info(videoId, YouTubeLinks.sanitizeTitle(title), YouTubeLinks.sanitizeTitle(author));
                })
                .whenComplete((info, err) -> {
                    // Only logs; the failure still reaches the caller unchanged.
                    if (err != null) {
                        CylaLix.LOGGER.info("oEmbed de YouTube falló para {}: {}", videoId, err.getMessage());
                    }
                });
    }
}
