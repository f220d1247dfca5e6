package com.cylalix.dj;

import com.cylalix.share.SharedTracks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * Synced state of one deck. Position is not sent continuously: the state holds
 * (play state, position at an anchor tick, anchor tick), and the current position is
 * position + (currentTick - tick) * 50ms * tempo. Every re-anchoring bumps {@link #revision}.
 *
 * <p>{@link #live} marks a live source (radio) with no timeline: it is playable and pausable but not
 * seeked and cannot change tempo.
 */
public final class DeckState {
    /**
     * 50 ms per tick is 20 ticks per second.
     */
    public static final long MS_PER_TICK = 50L;

    /** Tempo is limited to this band. */
    public static final float MIN_TEMPO = 0.75F;

    /**
     * MIN_TEMPO and MAX_TEMPO bound setTempo() and load(). A stored tempo is always inside this
     * band.
     */
    public static final float MAX_TEMPO = 1.25F;

    private SourceType source = SourceType.NONE;
    private String trackId = "";
    private String title = "";
    private long durationMs;
    private PlayState state = PlayState.STOPPED;
    private long anchorPositionMs;
    private long anchorTick;
    private float volume = 0.8F;
    /**
     * Incremented by every resetTo() and overwritten by load(). Volume, channel and shared changes
     * leave it unchanged.
     */
    private int revision;
    private boolean live;
    private float tempo = 1.0F;

    /** Hash of a LOCAL_FILE track's bytes, or empty when unknown or for other sources. */
    private String hash = "";

    /** Trim/EQ, filter and FX send settings of this deck. */
    private ChannelSettings channel = ChannelSettings.DEFAULT;

    public SourceType source() {
        return source;
    }

    public String trackId() {
        return trackId;
    }

    public String title() {
        return title;
    }

    public long durationMs() {
        return durationMs;
    }

    public PlayState state() {
        return state;
    }

    public float volume() {
        return volume;
    }

    public int revision() {
        return revision;
    }

    /** A live source (radio stream): playable and pausable, but with no timeline - not seeked, no tempo. */
    public boolean isLive() {
        return live;
    }

    public float tempo() {
        return tempo;
    }

    /**
     * Sets the playback tempo of a seekable deck. Changing it re-anchors the timeline at the current
     * position, so that position never jumps.
     */
    public void setTempo(float requested, long gameTime) {
        // A non-finite request falls back to 1.0. A value within 0.0015 of 1.0 snaps to exactly
        // 1.0, so 1.001 becomes 1.0.
        float t = Float.isFinite(requested) ? Mth.clamp(requested, MIN_TEMPO, MAX_TEMPO) : 1.0F;
        if (Math.abs(t - 1.0F) < 0.0015F) {
            t = 1.0F;
        }
        // A live deck keeps its tempo. An unchanged tempo does not re-anchor, so revision is not
        // bumped.
        if (t == tempo || live) {
            return;
        }
        // The position must be read before the tempo changes. Example: 200 ticks at 1.0 is 10000
        // ms, but reading it after switching to 1.2 would give 12000 ms, a jump.
        long pos = positionMs(gameTime);
        tempo = t;
        resetTo(state, pos, gameTime);
    }

    /** Hash of a LOCAL_FILE's bytes, or empty. See {@link #hash}. */
    public String hash() {
        return hash;
    }

    public boolean isShared() {
        return shared;
    }

    /**
     * A deck is marked shared only if the hash is valid. Every load method resets shared to false.
     */
    public void setShared(boolean sharedByDj) {
        shared = sharedByDj && SharedTracks.isValidHash(hash);
    }

    /** Whether the loaded local file is marked as shared; only possible with a valid hash. */
    private boolean shared;

    /** Whether this source can actually be played back: a local file or a link. */
    public boolean isPlayable() {
        return source == SourceType.LOCAL_FILE || source == SourceType.URL;
    }

    public ChannelSettings channel() {
        return channel;
    }

    public void setChannel(ChannelSettings settings) {
        this.channel = settings == null ? ChannelSettings.DEFAULT : settings;
    }

    public boolean hasTrack() {
        return source != SourceType.NONE;
    }

    public boolean isPlaying() {
        return state == PlayState.PLAYING;
    }

    /** Estimated playback position at {@code gameTime}, capped at the duration. */
    public long positionMs(long gameTime) {
        long pos = anchorPositionMs;
        if (state == PlayState.PLAYING) {
            // Real elapsed time times tempo: a faster deck's position runs ahead at the same rate it plays.
            pos += Math.round((double) (Math.max(0L, gameTime - anchorTick) * MS_PER_TICK) * tempo);
        }
        // durationMs 0 means the length is unknown (YouTube, live stream or unreported), so the
        // position is not capped.
        if (durationMs > 0L) {
            pos = Math.min(pos, durationMs);
        }
        return Math.max(0L, pos);
    }

    /** Human-readable name of the loaded track, or empty if there is none. */
    public String displayName() {
        return switch (source) {
            case LOCAL_FILE -> TrackIds.displayName(trackId);
            case YOUTUBE -> title.isEmpty() ? trackId : title;
            case URL -> title.isEmpty() ? AudioUrls.defaultTitle(trackId) : title;
            case NONE -> "";
        };
    }

    // --- state mutations ---

    public void loadLocal(String id, long durationMs) {
        loadLocal(id, durationMs, "");
    }

    /** Loads a track keeping its {@code fileHash} (may be empty; an invalid hash is dropped). */
    public void loadLocal(String id, long durationMs, String fileHash) {
        source = SourceType.LOCAL_FILE;
        trackId = id;
        title = "";
        live = false;
        hash = SharedTracks.isValidHash(fileHash) ? fileHash : "";
        shared = false;
        this.durationMs = Math.max(0L, durationMs);
        // Volume, tempo and channel settings carry over to the new track. Only the source fields
        // and the timeline are reset.
        resetTo(PlayState.STOPPED, 0L, 0L);
    }

    public void loadYouTube(String videoId, String trackTitle) {
        source = SourceType.YOUTUBE;
        trackId = videoId;
        title = YouTubeLinks.sanitizeTitle(trackTitle);
        live = false;
        hash = "";
        shared = false;
        durationMs = 0L;
        resetTo(PlayState.STOPPED, 0L, 0L);
    }

    /**
     * Loads a remote track. {@code isLive = true} means a live stream (no duration, cannot be
     * seeked or tempo-shifted).
     */
    public void loadUrl(String url, String trackTitle, long durationMs, boolean isLive) {
        source = SourceType.URL;
        trackId = url;
        title = YouTubeLinks.sanitizeTitle(trackTitle);
        live = isLive;
        hash = "";
        shared = false;
        // A live stream always has duration 0, so positionMs never caps it and tickEnd never ends
        // it.
        this.durationMs = isLive ? 0L : Math.max(0L, durationMs);
        resetTo(PlayState.STOPPED, 0L, 0L);
    }

    public void eject() {
        source = SourceType.NONE;
        trackId = "";
        title = "";
        live = false;
        hash = "";
        shared = false;
        durationMs = 0L;
        resetTo(PlayState.STOPPED, 0L, 0L);
    }

    public void play(long gameTime) {
        if (!isPlayable() || state == PlayState.PLAYING) {
            return;
        }
        // A live stream replays from "now" rather than from a cursor (there is no timeline to resume).
        if (live) {
            resetTo(PlayState.PLAYING, 0L, gameTime);
            return;
        }
        long pos = positionMs(gameTime);
        // Pressing play on a finished track restarts it from 0.
        if (durationMs > 0L && pos >= durationMs) {
            pos = 0L;
        }
        resetTo(PlayState.PLAYING, pos, gameTime);
    }

    public void pause(long gameTime) {
        if (state != PlayState.PLAYING) {
            return;
        }
        resetTo(PlayState.PAUSED, positionMs(gameTime), gameTime);
    }

    public void stop() {
        resetTo(PlayState.STOPPED, 0L, 0L);
    }

    public void seek(long positionMs, long gameTime) {
        if (!isPlayable() || live) {
            return;
        }
        // With an unknown duration only the lower bound of 0 applies.
        long max = durationMs > 0L ? durationMs : Long.MAX_VALUE;
        // The play state is kept, so a paused deck stays paused at the new position.
        resetTo(state, Mth.clamp(positionMs, 0L, max), gameTime);
    }

    /** Moves the level without resynchronizing: does not force a re-seek on every change. */
    public void setVolume(float value) {
        // NaN becomes 0.8. Positive infinity clamps to 1.0 and negative infinity to 0.0.
        volume = Float.isNaN(value) ? 0.8F : Mth.clamp(value, 0.0F, 1.0F);
    }

    /**
     * Stops a PLAYING deck that has reached the end of the track. Returns {@code true} if it ended.
     */
    public boolean tickEnd(long gameTime) {
        // Only decks with a known duration can end here. YouTube and live decks keep playing until
        // they are stopped.
        if (state == PlayState.PLAYING && durationMs > 0L && positionMs(gameTime) >= durationMs) {
            stop();
            return true;
        }
        return false;
    }

    /**
     * This is the only place the anchor changes, and it always bumps revision.
     */
    private void resetTo(PlayState newState, long pos, long tick) {
        state = newState;
        anchorPositionMs = pos;
        anchorTick = tick;
        revision++;
    }

    // --- persistence ---

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // Source and State are stored as ordinals, so reordering SourceType or PlayState changes
        // how saved decks load.
        t.putInt("Source", source.ordinal());
        t.putString("Track", trackId);
        t.putString("Title", title);
        t.putLong("Duration", durationMs);
        t.putInt("State", state.ordinal());
        t.putLong("AnchorPos", anchorPositionMs);
        t.putLong("AnchorTick", anchorTick);
        t.putFloat("Volume", volume);
        t.putInt("Rev", revision);
        t.put("Channel", channel.save());
        t.putBoolean("Live", live);
        t.putFloat("Tempo", tempo);
        t.putString("Hash", hash);
        t.putBoolean("Shared", shared);
        return t;
    }

    public void load(CompoundTag t) {
        source = SourceType.byId(t.getInt("Source"));
        trackId = t.getString("Track");
        title = YouTubeLinks.sanitizeTitle(t.getString("Title"));
        durationMs = Math.max(0L, t.getLong("Duration"));
        state = PlayState.byId(t.getInt("State"));
        anchorPositionMs = Math.max(0L, t.getLong("AnchorPos"));
        // anchorTick is taken as stored. positionMs ignores any part of it that lies in the
        // future.
        anchorTick = t.getLong("AnchorTick");
        // Sanitize the volume on load: a NaN is replaced by the default level.
        setVolume(t.contains("Volume") ? t.getFloat("Volume") : 0.8F);
        // revision is restored as stored. Any eject() below bumps it once more.
        revision = t.getInt("Rev");
        channel = ChannelSettings.load(t.getCompound("Channel"));
        // Only a URL source can be live.
        live = source == SourceType.URL && t.getBoolean("Live");
        // Never trust a loaded tempo to be inside the allowed band.
        float storedTempo = t.contains("Tempo") ? t.getFloat("Tempo") : 1.0F;
        tempo = Float.isFinite(storedTempo) ? Mth.clamp(storedTempo, MIN_TEMPO, MAX_TEMPO) : 1.0F;
        // The hash survives only for LOCAL_FILE with a valid hash, and shared survives only when a
        // hash is kept.
        hash = source == SourceType.LOCAL_FILE && SharedTracks.isValidHash(t.getString("Hash"))
                ? t.getString("Hash")
                : "";
        shared = !hash.isEmpty() && t.getBoolean("Shared");
        // Validate the loaded id; an invalid one ejects the deck.
        if (source == SourceType.LOCAL_FILE && !TrackIds.isValid(trackId)) {
            eject();
        }
        if (source == SourceType.YOUTUBE && !YouTubeLinks.isValidVideoId(trackId)) {
            eject();
        }
        if (source == SourceType.URL && !AudioUrls.isValid(trackId)) {
            eject();
        }
    }

    /** Copies another state. */
    public void copyFrom(DeckState other) {
        // Copying through save() and load() applies the same checks as loading, so a copied deck
        // with an invalid track id is ejected.
        load(other.save());
    }
}
