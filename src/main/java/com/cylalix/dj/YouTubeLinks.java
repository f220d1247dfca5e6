package com.cylalix.dj;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ids y enlaces de YouTube, y el limpiador de títulos de cualquier fuente. Puro. */
public final class YouTubeLinks {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    /** watch?v=, youtu.be/, shorts/ and embed/ forms; the id must end there. */
    private static final Pattern LINK = Pattern.compile(
            "(?:[?&]v=|youtu\\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");
    private static final int MAX_TITLE = 200;

    private YouTubeLinks() {}

    public static boolean isValidVideoId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    public static String watchUrl(String id) {
        return "https://www.youtube.com/watch?v=" + id;
    }

    /** Id de un enlace de YouTube (o de una id escrita tal cual). */
    public static Optional<String> extractVideoId(String text) {
        String s = text == null ? "" : text.trim();
        if (isValidVideoId(s)) return Optional.of(s);
        // Only YouTube hosts count, so "?v=" on any other site is not taken for a video.
        if (!AudioUrls.isYouTube(s)) return Optional.empty();
        Matcher m = LINK.matcher(s);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    /** Sin caracteres de control, sin espacios en los extremos y con tope; "" para null. */
    public static String sanitizeTitle(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        s.codePoints().filter(c -> !Character.isISOControl(c)).forEach(b::appendCodePoint);
        String t = b.toString().strip();
        if (t.length() > MAX_TITLE) {
            // Never cuts a surrogate pair in half. The second strip keeps the result idempotent.
            int end = Character.isHighSurrogate(t.charAt(MAX_TITLE - 1)) ? MAX_TITLE - 1 : MAX_TITLE;
            t = t.substring(0, end).strip();
        }
        return t;
    }
}
