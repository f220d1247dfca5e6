/*
 * Checks the deck timeline, where the position is the anchor position plus elapsed ticks × 50 ms ×
 * tempo. The tests cover clamping and snapping of tempo and seek, stopping at the end of a track,
 * the fixed behaviour of live streams and empty decks, and validation of saved NBT on load.
 */
package com.cylalix.dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The deck timeline: position from an anchor tick at 50 ms per tick times the tempo. */
class DeckStateTest {

    /**
     * A 60 s local track, playing from 0 at the given tick.
     */
    private static DeckState playingAt(long tick) {
        DeckState d = new DeckState();
        d.loadLocal("set/a.ogg", 60_000L);
        d.play(tick);
        return d;
    }

    @Test
    void tempoIsClampedSnappedAndNeverMovesThePosition() {
        DeckState d = playingAt(100);
        // 20 ticks × 50 ms = 1,000 ms.
        assertEquals(1_000, d.positionMs(120));
        d.setTempo(1.2F, 120);
        assertEquals(1_000, d.positionMs(120), "no jump when the tempo changes");
        // 20 ticks × 50 ms × 1.2 = 1,200 ms after the 1,000 ms anchor.
        assertEquals(1_000 + 1_200, d.positionMs(140), "20 ticks at 1.2");
        d.pause(140);
        d.setTempo(0.8F, 200);
        // Paused at tick 140 with 2,200 ms; a later tempo change does not move a paused deck.
        assertEquals(2_200, d.positionMs(400), "a paused deck stays put");

        d.setTempo(3F, 400);
        assertEquals(DeckState.MAX_TEMPO, d.tempo());
        d.setTempo(0.1F, 400);
        assertEquals(DeckState.MIN_TEMPO, d.tempo());
        d.setTempo(Float.NaN, 400);
        assertEquals(1.0F, d.tempo());
        d.setTempo(1.1F, 400);
        d.setTempo(1.001F, 400);
        // 1.001 is within 0.0015 of 1, so it snaps to 1.0.
        assertEquals(1.0F, d.tempo(), "within 0.0015 of 1 snaps to 1");
        int rev = d.revision();
        d.setTempo(1.0005F, 400);
        // 1.0005 also snaps to 1.0, which matches the current tempo, so the revision stays the
        // same.
        assertEquals(rev, d.revision(), "an unchanged tempo does not re-anchor");

        DeckState radio = new DeckState();
        radio.loadUrl("https://radio.example.org/live", "Radio", 0, true);
        radio.setTempo(1.2F, 0);
        assertEquals(1.0F, radio.tempo(), "a live deck keeps its tempo");
    }

    @Test
    void seekIsClampedAndKeepsThePlayState() {
        DeckState d = playingAt(0);
        d.pause(20);
        // Paused at tick 20 with 1,000 ms; a negative seek is clamped to 0.
        d.seek(-500, 40);
        assertEquals(0, d.positionMs(40));
        d.seek(90_000, 60);
        assertEquals(60_000, d.positionMs(60), "clamped to the duration");
        d.seek(30_000, 60);
        assertEquals(PlayState.PAUSED, d.state());
        // Still paused, so the position is unchanged at any later tick.
        assertEquals(30_000, d.positionMs(1_000));
        d.play(1_000);
        d.seek(10_000, 1_000);
        assertEquals(PlayState.PLAYING, d.state());
        // 10 ticks after the seek: 10,000 + 10 × 50 = 10,500 ms.
        assertEquals(10_500, d.positionMs(1_010));

        DeckState unknownLength = new DeckState();
        unknownLength.loadUrl("https://example.com/a.mp3", "", 0, false);
        unknownLength.seek(5_000_000, 0);
        assertEquals(5_000_000, unknownLength.positionMs(0), "no upper bound without a duration");

        DeckState radio = new DeckState();
        radio.loadUrl("https://radio.example.org/live", "", 0, true);
        radio.play(0);
        radio.seek(5_000, 0);
        assertEquals(0, radio.positionMs(0), "a live deck has no timeline to seek");
        DeckState empty = new DeckState();
        int rev = empty.revision();
        empty.seek(5_000, 0);
        empty.play(0);
        // An empty deck ignores seek and play, so the revision does not change.
        assertEquals(rev, empty.revision(), "nothing loaded: no seek, no play");
        assertEquals(PlayState.STOPPED, empty.state());
    }

    @Test
    void aDeckStopsAtTheEndAndRestartsFromZero() {
        DeckState d = new DeckState();
        d.loadLocal("a.wav", 1_000L);
        d.play(0);
        // Tick 19 gives 950 ms, short of the 1,000 ms track.
        assertFalse(d.tickEnd(19), "950 ms of 1000");
        assertEquals(1_000, d.positionMs(25), "capped at the duration");
        // Tick 20 reaches 1,000 ms, so the deck stops and returns to 0.
        assertTrue(d.tickEnd(20));
        assertEquals(PlayState.STOPPED, d.state());
        assertEquals(0, d.positionMs(30));
        assertFalse(d.tickEnd(40), "a stopped deck does not end again");

        // Paused at the very end, play starts over from 0.
        d.play(100);
        d.pause(200);
        d.play(300);
        // 100 ticks would be 5,000 ms, so the position is held at the 1,000 ms end; play then
        // restarts from 0, and 10 ticks give 500 ms.
        assertEquals(500, d.positionMs(310));

        DeckState radio = new DeckState();
        radio.loadUrl("https://radio.example.org/live", "", 0, true);
        radio.play(0);
        assertFalse(radio.tickEnd(1_000_000), "a live stream never ends");
        assertTrue(radio.isPlaying());
    }

    @Test
    void loadingSavedStateRejectsWhatCouldNotHaveBeenSet() {
        DeckState d = playingAt(0);
        var tag = d.save();
        // Values written directly into the tag that setters would never accept.
        tag.putFloat("Tempo", 7F);
        tag.putFloat("Volume", Float.NaN);
        tag.putBoolean("Live", true);
        DeckState copy = new DeckState();
        copy.load(tag);
        assertEquals("set/a.ogg", copy.trackId());
        assertEquals(DeckState.MAX_TEMPO, copy.tempo());
        // NaN volume falls back to 0.8.
        assertEquals(0.8F, copy.volume());
        assertFalse(copy.isLive(), "only a link can be live");

        // Each pair of source id and track text is rejected on load, leaving the deck empty and
        // stopped.
        for (String[] bad : new String[][] {{"1", "../escape.ogg"}, {"2", "not an id"}, {"3", "ftp://x.org/a.mp3"}}) {
            tag.putInt("Source", Integer.parseInt(bad[0]));
            tag.putString("Track", bad[1]);
            copy.load(tag);
            assertEquals(SourceType.NONE, copy.source(), bad[1]);
            assertEquals(PlayState.STOPPED, copy.state(), bad[1]);
        }
    }
}
