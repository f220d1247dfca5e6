/*
 * Runs once per client tick to bring the audio engine in line with the replicated state of each DJ
 * table in range. For each table it copies mixer levels and distance attenuation into that table's
 * channel, then lets syncDeck decide per deck whether to load, fail, unload, reposition or leave
 * it alone. syncDeck compares a key derived from the deck state with requestedTrack; on a mismatch
 * it makes a single unload, load or failure call and resets appliedRevision. Once the engine
 * reports the track loaded, a changed revision forces engine.apply, and on every 20th tick a
 * playing deck is re-seeked if it has drifted. Channels for tables not visited this tick are
 * released.
 */
package com.cylalix.client.audio;

import com.cylalix.block.entity.ClientTrackedBlockEntities;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.client.external.TrustedHosts;
import com.cylalix.client.external.UrlAudio;
import com.cylalix.client.library.MusicLibrary;
import com.cylalix.client.share.ShareClient;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.dj.AudioUrls;
import com.cylalix.dj.DeckState;
import com.cylalix.dj.PlayState;
import com.cylalix.dj.SourceType;
import com.cylalix.share.SharedTracks;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Reads synced DJ table state each client tick and reconciles the per-table {@link AudioEngine}
 * channels toward it: loads and unloads tracks, applies play state and position, and corrects drift.
 */
public final class ClientAudioSync {
    /**
     * A playing deck more than 1.5 s from the server position is re-seeked.
     */
    private static final long DRIFT_TOLERANCE_MS = 1500L;

    // Track-key prefix and deck status error codes.
    public static final String URL_PREFIX = "url:";
    /**
     * These codes are stored as a deck's status error and compared again on later ticks; UNTRUSTED
     * is followed by the host name.
     */
    public static final String SHARE_WAITING = "share-waiting";
    public static final String SHARE_DOWNLOADING = "share-downloading";
    public static final String UNTRUSTED = "untrusted:";

    /**
     * Shared across all tables, so the drift check runs for every table on the same ticks.
     */
    private static int driftCheckCounter;

    private ClientAudioSync() {
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        AudioEngine engine = AudioEngine.get();
        // Without a world or a player, every channel is dropped.
        if (mc.level == null || mc.player == null) {
            engine.releaseAll();
            return;
        }
        engine.setGamePaused(mc.isPaused());
        long gameTime = mc.level.getGameTime();
        Vec3 ear = mc.player.getEyePosition();
        double full = CylaLixConfig.AUDIO_FULL_VOLUME_RADIUS.get();
        // Forcing max to be at least full + 1 keeps the divisor of the falloff calculation at 1 or
        // more.
        double max = Math.max(full + 1.0, CylaLixConfig.AUDIO_MAX_DISTANCE.get());
        // The master and records slider levels are multiplied together.
        float gameVolume = mc.options.getSoundSourceVolume(SoundSource.MASTER) * mc.options.getSoundSourceVolume(SoundSource.RECORDS);
        boolean checkDrift = (++driftCheckCounter % 20) == 0;

        Set<BlockPos> alive = new HashSet<>();
        for (DJTableBlockEntity table : ClientTrackedBlockEntities.tables()) {
            if (table.isRemoved() || table.getLevel() != mc.level) continue;
            BlockPos pos = table.getBlockPos();
            double dist = Math.sqrt(ear.distanceToSqr(Vec3.atCenterOf(pos)));
            // Tables beyond hearing range or without a playable track get no channel.
            boolean anyTrack = table.deck(0).isPlayable() || table.deck(1).isPlayable();
            // The extra 8 blocks keep a channel alive at distance gain 0 just past max, so walking
            // near the edge does not repeatedly release and reload it.
            if (dist > max + 8.0 || !anyTrack) continue;

            alive.add(pos);
            TableChannel ch = engine.channel(pos);
            ch.volumeA = table.deck(0).volume();
            ch.volumeB = table.deck(1).volume();
            ch.crossfader = table.getCrossfader();
            ch.master = table.getMaster();
            ch.gameVolume = gameVolume;
            ch.cueGain = 0.9f * gameVolume;
            // Example: with full 8, max 40 and distance 24, t is 0.5 and the gain is 0.25; the
            // squared curve falls off faster near the source.
            float t = (float) Mth.clamp((dist - full) / (max - full), 0.0, 1.0);
            ch.distanceGain = (1f - t) * (1f - t);
            for (int d = 0; d < 2; d++) {
                ch.decks[d].dsp.setSettings(table.deck(d).channel());
                // Live inputs always play at normal speed.
                ch.decks[d].tempo = table.deck(d).isLive() ? 1f : table.deck(d).tempo();
                syncDeck(engine, ch, d, table.deck(d), gameTime, checkDrift);
            }
        }

        for (TableChannel ch : engine.channels()) {
            if (!alive.contains(ch.pos())) {
                engine.release(ch.pos());
            }
        }
    }

    /**
     * Returns right after any load or failure call, so that deck's play state is applied on a
     * later tick once the load completes.
     */
    private static void syncDeck(AudioEngine engine, TableChannel ch, int d, DeckState state,
            long gameTime, boolean checkDrift) {
        // Track key for the deck's source; URL tracks are prefixed so they never match a local file id.
        String desired = switch (state.source()) {
            case LOCAL_FILE -> state.trackId();
            case URL -> URL_PREFIX + state.trackId();
            default -> "";
        };
        // Reload once the shared file has arrived or a waiting track became shared; keep requesting while downloading.
        if (desired.equals(ch.requestedTrack[d]) && state.source() == SourceType.LOCAL_FILE) {
            // Clearing requestedTrack makes the mismatch branch below run again on this tick,
            // where it now finds the shared file or sends a request.
            String err = ch.status(d).error();
            if ((err.equals(SHARE_DOWNLOADING) || err.equals(SHARE_WAITING))
                    && (SharedTracks.find(state.hash()).isPresent()
                            || (err.equals(SHARE_WAITING) && state.isShared()))) ch.requestedTrack[d] = "";
            else if (err.equals(SHARE_DOWNLOADING)) ShareClient.request(state.hash());
        }
        // Retry a blocked URL once its host has been trusted.
        if (desired.equals(ch.requestedTrack[d]) && state.source() == SourceType.URL
                && ch.status(d).error().startsWith(UNTRUSTED)
                && TrustedHosts.isTrusted(AudioUrls.host(state.trackId()))) ch.requestedTrack[d] = "";
        // The requested key differs from the engine's, so the deck's source has changed or needs a
        // retry.
        if (!desired.equals(ch.requestedTrack[d])) {
            if (desired.isEmpty()) {
                engine.unload(ch, d);
            } else if (state.source() == SourceType.URL) {
                String url = state.trackId();
                String host = AudioUrls.host(url);
                // The config switch is checked before trust, so disabled URL audio is reported as
                // disabled even for trusted hosts.
                if (!CylaLixConfig.URL_AUDIO.get()) {
                    engine.fail(ch, d, desired, "disabled");
                } else if (!TrustedHosts.isTrusted(host)) {
                    engine.fail(ch, d, desired, UNTRUSTED + host);
                    TrustedHosts.notifyUntrusted(host);
                } else {
                    // Open the stream on the URL audio executor.
                    engine.load(ch, d, desired, () -> UrlAudio.open(url), UrlAudio.executor());
                }
            } else {
                // The local library is searched by id first, then the shared-track cache by hash.
                Optional<Path> file = MusicLibrary.get().resolve(desired);
                if (file.isEmpty()) file = SharedTracks.find(state.hash());
                if (file.isPresent()) {
                    engine.load(ch, d, desired, file.get());
                } else if (SharedTracks.isValidHash(state.hash())) {
                    // Only a track marked as shared is requested from the server.
                    if (state.isShared()) {
                        ShareClient.request(state.hash());
                        engine.fail(ch, d, desired, SHARE_DOWNLOADING);
                    } else {
                        engine.fail(ch, d, desired, SHARE_WAITING);
                    }
                } else {
                    engine.fail(ch, d, desired, "missing");
                }
            }
            // Resets to a sentinel so the revision check re-applies play state once the new track
            // is loaded.
            ch.appliedRevision[d] = Integer.MIN_VALUE;
            return;
        }
        // Keys match but are empty, so nothing is loaded and there is nothing to position.
        if (desired.isEmpty()) return;

        TableChannel.DeckStatus status = ch.status(d);
        CueMonitor.Cue cue = CueMonitor.get(ch.pos(), d);
        // Preview applies only while the cue is on and the synced deck is not playing; cueMode is
        // 0 when off, 1 for cueing a playing deck and 2 for preview.
        boolean preview = cue.active && !state.isPlaying();
        ch.cueMode[d] = !cue.active ? 0 : (preview ? 2 : 1);

        // Playback control waits until the engine reports this exact track loaded.
        if (!status.loaded() || !desired.equals(status.track())) return; // still loading

        if (ch.scratching[d]) {
            // A scratch with no update for over 2 s is ended; until then, syncing stays paused for
            // this deck.
            if (System.currentTimeMillis() - ch.scratchUpdated[d] > 2_000L) engine.scratchEnd(ch, d);
            return;
        }
        if (preview) {
            // Headphone preview of a stopped deck runs on its own local play head.
            if (!desired.equals(cue.track)) {
                // Preview just engaged for this track: start from the synced deck position.
                cue.track = desired;
                cue.positionMs = state.positionMs(gameTime);
                cue.dirty = true;
            }
            if (cue.dirty) {
                cue.dirty = false;
                engine.apply(ch, d, cue.playing, cue.positionMs, true);
            } else if (cue.playing) {
                // Follow the engine's position while the preview plays.
                cue.positionMs = status.positionMs();
                // Stop the preview at the end of the track.
                boolean ended = status.lengthMs() > 0 && status.positionMs() >= status.lengthMs() - 50;
                if (ended) cue.playing = false;
            }
            // The sentinel makes the synced state apply again as soon as preview ends.
            ch.appliedRevision[d] = Integer.MIN_VALUE;
            return;
        }

        boolean shouldPlay = state.state() == PlayState.PLAYING;
        long serverPos = state.positionMs(gameTime);
        // A new revision means the server changed play state or position, so it is applied once,
        // even if drift is small.
        if (ch.appliedRevision[d] != state.revision()) {
            ch.appliedRevision[d] = state.revision();
            engine.apply(ch, d, shouldPlay, serverPos, true);
        } else if (checkDrift && shouldPlay && !state.isLive()) {
            // A position within 50 ms of the end counts as finished, so a track that has run out
            // is not restarted.
            boolean ended = status.lengthMs() > 0 && status.positionMs() >= status.lengthMs() - 50;
            // Re-seeks when the engine has stopped or is more than 1500 ms off; for example,
            // engine at 10000 ms and server at 12000 ms triggers it.
            if (!ended && (!status.playing() || Math.abs(status.positionMs() - serverPos) > DRIFT_TOLERANCE_MS)) {
                engine.apply(ch, d, true, serverPos, true);
            }
        }
    }
}
