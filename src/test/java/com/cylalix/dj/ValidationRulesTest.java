package com.cylalix.dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** What a track id, an audio link, a YouTube link and a title must look like (checked on both sides). */
class ValidationRulesTest {

    @Test
    void trackIdsAreSafeRelativePathsWithADecodableFormat() {
        for (String ok : new String[] {"set/intro.ogg", "Prueba carpetas/Mi tema renombrado.wav", "LOUD.MP3",
                "a".repeat(252) + ".wav"}) {
            assertTrue(TrackIds.isValid(ok), ok);
        }
        for (String bad : new String[] {null, "", "/abs.ogg", "a//b.ogg", "set/", "./x.ogg", "set/../x.ogg",
                "..", "a\\b.ogg", "c:x.ogg", "tab\there.ogg", "del\u007f.ogg", "x.flac", "noext",
                "a".repeat(253) + ".wav"}) {
            assertFalse(TrackIds.isValid(bad), String.valueOf(bad));
        }
        // The extension is the last segment's, lowercase; a dot in a folder name does not count.
        assertEquals("ogg", TrackIds.extension("set.v2/intro.OGG"));
        assertEquals("", TrackIds.extension("set.v2/intro"));
        assertEquals("intro", TrackIds.displayName("set.v2/intro.ogg"));
        assertEquals("intro", TrackIds.displayName("intro"));
    }

    @Test
    void audioUrlsAreCanonicalHttpLinksAndYouTubeHostsAreBlocked() {
        String url = AudioUrls.normalize("  HTTPS://example.com/dir/../a b.mp3#t=5 ").orElseThrow();
        assertEquals("https://example.com/a%20b.mp3", url);
        assertEquals(Optional.of(url), AudioUrls.normalize(url), "idempotent");
        assertTrue(AudioUrls.isValid(url));
        assertFalse(AudioUrls.isValid("https://example.com/a b.mp3"), "only the normalized form is valid");
        for (String bad : new String[] {null, "ftp://example.com/a.mp3", "file:///etc/passwd", "http:///a.mp3",
                "example.com/a.mp3", "http://exa mple.com[/", "javascript:alert(1)"}) {
            assertEquals(Optional.empty(), AudioUrls.normalize(bad), String.valueOf(bad));
            assertFalse(AudioUrls.isValid(bad), String.valueOf(bad));
        }
        String prefix = "http://example.com/";
        assertTrue(AudioUrls.isValid(prefix + "a".repeat(1000 - prefix.length())), "1000 chars allowed");
        assertFalse(AudioUrls.isValid(prefix + "a".repeat(1001 - prefix.length())), "1001 chars refused");

        assertEquals("radio.example.org", AudioUrls.host("http://Radio.Example.ORG:8000/live"));
        assertEquals("", AudioUrls.host("http://[bad"));
        assertEquals("", AudioUrls.host(null));

        assertTrue(AudioUrls.isBlockedHost("youtube.com"));
        assertTrue(AudioUrls.isBlockedHost("rr3---sn-abc.googlevideo.com"));
        assertFalse(AudioUrls.isBlockedHost("notyoutube.com"));
        assertFalse(AudioUrls.isBlockedHost("youtube.com.example.org"));
        assertTrue(AudioUrls.isYouTube("youtu.be/dQw4w9WgXcQ"), "without a scheme");
        assertTrue(AudioUrls.isYouTube(" https://m.youtube.com/watch?v=dQw4w9WgXcQ"));
        assertFalse(AudioUrls.isYouTube("https://example.com/youtube.com"));

        assertEquals("My Song", AudioUrls.defaultTitle("https://example.com/music/My%20Song.mp3/"));
        assertEquals("radio.example.org", AudioUrls.defaultTitle("https://radio.example.org/"));
        assertEquals("URL", AudioUrls.defaultTitle("::"));
    }

    @Test
    void youTubeIdsLinksAndTitles() {
        String id = "dQw4w9WgXcQ";
        assertTrue(YouTubeLinks.isValidVideoId(id));
        assertFalse(YouTubeLinks.isValidVideoId(id.substring(1)));
        assertFalse(YouTubeLinks.isValidVideoId(id + "X"));
        assertFalse(YouTubeLinks.isValidVideoId("dQw4w9WgXc!"));
        assertEquals("https://www.youtube.com/watch?v=" + id, YouTubeLinks.watchUrl(id));

        for (String link : new String[] {" " + id + " ", "https://www.youtube.com/watch?feature=x&v=" + id + "&t=5",
                "youtu.be/" + id, "https://youtube.com/shorts/" + id, "https://www.youtube-nocookie.com/embed/" + id}) {
            assertEquals(Optional.of(id), YouTubeLinks.extractVideoId(link), link);
        }
        for (String link : new String[] {null, "https://example.com/watch?v=" + id, "https://youtu.be/" + id + "X",
                "https://www.youtube.com/watch?v=short"}) {
            assertEquals(Optional.empty(), YouTubeLinks.extractVideoId(link), String.valueOf(link));
        }

        assertEquals("", YouTubeLinks.sanitizeTitle(null));
        assertEquals("Vídeo en directo", YouTubeLinks.sanitizeTitle("  Vídeo\u0007 en directo\n\t "));
        String longTitle = YouTubeLinks.sanitizeTitle("x".repeat(199) + " " + "y".repeat(100));
        assertEquals("x".repeat(199), longTitle, "capped at 200, then trimmed");
        assertEquals(longTitle, YouTubeLinks.sanitizeTitle(longTitle), "idempotent");
        // A character outside the BMP straddling the cap is dropped whole, never cut in half.
        assertEquals("a".repeat(199), YouTubeLinks.sanitizeTitle("a".repeat(199) + "\uD83C\uDFB5" + "b"));
    }
}
