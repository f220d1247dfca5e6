package com.cylalix.dj;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/** Enlaces directos de audio (http/https). Puro. */
public final class AudioUrls {
    private static final int MAX_LENGTH = 1000;
    /** YouTube pages and media hosts, refused with the YouTube message. */
    private static final Set<String> BLOCKED = Set.of("youtube.com", "youtu.be", "youtube-nocookie.com",
            "googlevideo.com");

    private AudioUrls() {}

    /** Forma canónica de un enlace http(s), o vacío si no lo es. Idempotente. */
    public static Optional<String> normalize(String input) {
        if (input == null) return Optional.empty();
        try {
            // Pasted spaces are escaped rather than refused.
            URI uri = new URI(input.strip().replace(" ", "%20")).normalize();
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null
                    || uri.getHost().isEmpty()) {
                return Optional.empty();
            }
            String out = uri.toString();
            // The fragment never reaches the server, so it is dropped.
            int hash = out.indexOf('#');
            if (hash >= 0) out = out.substring(0, hash);
            out = scheme + out.substring(scheme.length());
            return out.length() <= MAX_LENGTH ? Optional.of(out) : Optional.empty();
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }

    public static boolean isValid(String s) {
        return s != null && normalize(s).filter(s::equals).isPresent();
    }

    /** Host en minúsculas sin puerto; "" si no es un enlace. Nunca lanza. */
    public static String host(String s) {
        if (s == null) return "";
        try {
            String h = new URI(s.strip().replace(" ", "%20")).getHost();
            return h == null ? "" : h.toLowerCase(Locale.ROOT);
        } catch (URISyntaxException e) {
            return "";
        }
    }

    public static boolean isBlockedHost(String host) {
        for (String b : BLOCKED) {
            if (host.equals(b) || host.endsWith("." + b)) return true;
        }
        return false;
    }

    /** ¿Lo escrito es un enlace de YouTube? (con o sin "https://"). */
    public static boolean isYouTube(String input) {
        String s = input == null ? "" : input.strip();
        return isBlockedHost(host(s.contains("://") ? s : "https://" + s));
    }

    /** Título de reserva: el último segmento de la ruta sin extensión; nunca vacío. */
    public static String defaultTitle(String url) {
        String name = "";
        try {
            String path = new URI(url).getPath();
            if (path != null) {
                while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                name = path.substring(path.lastIndexOf('/') + 1);
                int dot = name.lastIndexOf('.');
                if (dot > 0) name = name.substring(0, dot);
            }
        } catch (URISyntaxException e) {
            // Falls back to the host below.
        }
        name = YouTubeLinks.sanitizeTitle(name);
        if (name.isEmpty()) name = host(url);
        return name.isEmpty() ? "URL" : name;
    }
}
