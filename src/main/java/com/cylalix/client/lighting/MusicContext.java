package com.cylalix.client.lighting;

import com.cylalix.client.audio.AudioAnalysis;
import com.cylalix.client.audio.AudioEngine;
import com.cylalix.client.audio.TableChannel;

import net.minecraft.core.BlockPos;

/**
 * Finds the most relevant music analysis near an effect, if any deck is playing close enough for
 * the lights to react. Shared by every music-reactive renderer so they all listen to the same
 * table.
 */
public final class MusicContext {
    private MusicContext() {}

    /**
     * The range is 40 blocks, squared so it compares directly with distSqr without a square root.
     */
    private static final double RANGE_SQ = 40.0 * 40.0;

    public static AudioAnalysis near(BlockPos pos) {
        // Starting from SILENT means callers never receive null.
        AudioAnalysis best = AudioAnalysis.SILENT;
        double bestDist = Double.MAX_VALUE;
        for (TableChannel channel : AudioEngine.get().channels()) {
            double dist = channel.pos().distSqr(pos);
            // Only a strictly nearer channel replaces the current best, so on equal distance the
            // earlier channel in iteration order wins.
            if (dist > RANGE_SQ || dist >= bestDist) continue;
            AudioAnalysis analysis = channel.analysis();
            // A channel that is silent right now but has already beaten stays a candidate. Only
            // skip a channel that is both silent-now and has never beaten.
            if (analysis.isSilent() && analysis.beatCount() == 0) continue;
            best = analysis;
            bestDist = dist;
        }
        return best;
    }
}
