/*
 * Checks the server-side guards on client packets against one forge host booted once for the class
 * in a shared temp folder: PacketValidation.blockEntity and finite, RateLimiter, and the handle
 * methods of DeckActionPacket and MixerPacket. The player, its context and the table at 2 0 2 are
 * static and shared by all test methods, so deck and mixer state set by one method stays for the
 * others. ctx is a PacketContext that always reports that player as the sender.
 */
package com.cylalix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalix.TestHost;
import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.dj.DeckAction;
import com.cylalix.dj.SourceType;
import host.Launcher;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the server accepts from a client packet before it touches the world. */
class PacketRulesTest {
    /**
     * Both blocks sit within reach of the player's spot at 0.5 0 0.5; the lamp is the wrong type
     * for a DJTableBlockEntity lookup.
     */
    private static final BlockPos TABLE = new BlockPos(2, 0, 2);
    private static final BlockPos LAMP = new BlockPos(3, 0, 3);
    @TempDir
    static Path dir;
    private static Launcher launcher;
    private static ServerPlayer player;
    private static PacketContext ctx;

    @BeforeAll
    static void boot() throws Exception {
        launcher = TestHost.boot("forge", dir);
        // The player stands at 0.5 0 0.5; the default reach (interactDistance) is 12 blocks.
        TestHost.run("place dj_nightclub:dj_table 2 0 2", "place dj_nightclub:rgb_lamp 3 0 3",
                "place dj_nightclub:dj_table 11 0 0", "place dj_nightclub:dj_table 12 0 0", "tick 1");
        player = launcher.player();
        // PacketContext is used as a lambda that yields the sending player; the lambda yielding
        // null further down gives a packet with no player.
        ctx = () -> player;
    }

    private static DJTableBlockEntity table() {
        return (DJTableBlockEntity) launcher.server().overworld().getBlockEntity(TABLE);
    }

    @Test
    void blockEntityNeedsALivingSenderInReachAndTheRightType() {
        assertTrue(PacketValidation.blockEntity(ctx, TABLE, DJTableBlockEntity.class).isPresent());
        // With the player at x 0.5, the table at x 11 lies inside the 12-block reach and the one
        // at x 12 lies just past it.
        assertTrue(PacketValidation.blockEntity(ctx, new BlockPos(11, 0, 0), DJTableBlockEntity.class).isPresent(),
                "11 blocks away");
        assertFalse(PacketValidation.blockEntity(ctx, new BlockPos(12, 0, 0), DJTableBlockEntity.class).isPresent(),
                "just over 12 blocks away");
        assertFalse(PacketValidation.blockEntity(ctx, LAMP, DJTableBlockEntity.class).isPresent(), "wrong type");
        assertTrue(PacketValidation.blockEntity(ctx, LAMP, ColoredLightBlockEntity.class).isPresent());
        assertFalse(PacketValidation.blockEntity(ctx, new BlockPos(1, 0, 1), DJTableBlockEntity.class).isPresent(),
                "nothing there");
        assertFalse(PacketValidation.blockEntity(ctx, new BlockPos(2, 100_000, 2), DJTableBlockEntity.class)
                .isPresent(), "not loaded");
        assertFalse(PacketValidation.blockEntity(() -> null, TABLE, DJTableBlockEntity.class).isPresent());

        // A dead player is refused before the rate limit, so the refusal uses none of its quota.
        player.setHealth(0);
        // The four-argument form also charges the player's rate-limit bucket with the given
        // interval in ms; the three-argument form skips that bucket.
        assertFalse(PacketValidation.blockEntity(ctx, TABLE, DJTableBlockEntity.class, 60_000).isPresent());
        player.setHealth(player.getMaxHealth());
        assertTrue(PacketValidation.blockEntity(ctx, TABLE, DJTableBlockEntity.class, 60_000).isPresent());
        assertFalse(PacketValidation.blockEntity(ctx, TABLE, DJTableBlockEntity.class, 60_000).isPresent(),
                "second request within the interval");
        assertTrue(PacketValidation.blockEntity(ctx, TABLE, DJTableBlockEntity.class).isPresent(),
                "no interval, no limit");

        // finite gives the fallback for NaN or either infinity and returns any finite value,
        // negatives included, unchanged.
        assertEquals(0.5F, PacketValidation.finite(Float.NaN, 0.5F));
        assertEquals(0.5F, PacketValidation.finite(Float.NEGATIVE_INFINITY, 0.5F));
        assertEquals(-3F, PacketValidation.finite(-3F, 0.5F));
    }

    @Test
    void rateLimiterKeepsOneBucketPerPlayerAndKey() throws Exception {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // A bucket is keyed by player id and key, and a call passes once at least the given
        // interval has gone by since that bucket's last accepted call.
        assertTrue(RateLimiter.allow(a, "scratch", 60_000));
        assertFalse(RateLimiter.allow(a, "scratch", 60_000));
        assertTrue(RateLimiter.allow(a, "pyro", 60_000), "another key");
        assertTrue(RateLimiter.allow(b, "scratch", 60_000), "another player");
        assertFalse(RateLimiter.allow(a, "scratch", 60_000), "a refused call does not restart the interval");
        // Each call brings its own interval: a shorter one lets the same bucket through.
        Thread.sleep(20);
        // The last accepted call was at least 20 ms ago, so a 10 ms interval passes and restarts
        // the bucket; the 10000 ms check right after is then refused.
        assertTrue(RateLimiter.allow(a, "scratch", 10));
        assertFalse(RateLimiter.allow(a, "scratch", 10_000));
        RateLimiter.onLogout(a);
        assertTrue(RateLimiter.allow(a, "scratch", 60_000), "logout drops the buckets");
        assertFalse(RateLimiter.allow(b, "scratch", 60_000), "only that player's");
    }

    @Test
    void handlersDropBadFieldsAndReplaceNonFiniteValues() {
        // Each of these is dropped whole: deck indexes 2 and -1 are refused, ../a.ogg is no valid
        // track id, an ftp link is no valid audio URL and short is no 11-character video id.
        new DeckActionPacket(TABLE, 2, DeckAction.LOAD_LOCAL, "a.ogg", "", 1000).handle(ctx);
        new DeckActionPacket(TABLE, -1, DeckAction.LOAD_LOCAL, "a.ogg", "", 1000).handle(ctx);
        new DeckActionPacket(TABLE, 0, DeckAction.LOAD_LOCAL, "../a.ogg", "", 1000).handle(ctx);
        new DeckActionPacket(TABLE, 1, DeckAction.LOAD_URL, "ftp://example.com/a.mp3", "", 1000).handle(ctx);
        new DeckActionPacket(TABLE, 1, DeckAction.LOAD_YOUTUBE, "short", "", 0).handle(ctx);
        assertEquals(SourceType.NONE, table().deck(0).source());
        assertEquals(SourceType.NONE, table().deck(1).source());

        new DeckActionPacket(TABLE, 0, DeckAction.LOAD_LOCAL, "set/a.ogg", "", 999_999_999_999L).handle(ctx);
        assertEquals(86_400_000L, table().deck(0).durationMs(), "duration capped at 24 h");
        // A negative seek is clamped to the start, so the position reads 0 at the current game
        // time.
        new DeckActionPacket(TABLE, 0, DeckAction.SEEK, "", "", -5_000).handle(ctx);
        assertEquals(0, table().deck(0).positionMs(launcher.server().overworld().getGameTime()));
        // The long field carries the tempo in ten-thousandths: 9500 / 10000 gives 0.95.
        new DeckActionPacket(TABLE, 0, DeckAction.SET_TEMPO, "", "", 9_500).handle(ctx);
        assertEquals(0.95F, table().deck(0).tempo(), 1e-6);
        new DeckActionPacket(TABLE, 1, DeckAction.LOAD_URL, "https://radio.example.org/live", "Radio", -1).handle(ctx);
        assertTrue(table().deck(1).isLive(), "a negative length marks a live stream");

        // Per the assertions, the NaN and infinite values end as 0.8, 0.5 and 0.8, and the volume
        // of 5 is held to 1.0.
        new MixerPacket(TABLE, Float.NaN, 5F, Float.POSITIVE_INFINITY, Float.NaN).handle(ctx);
        assertEquals(0.8F, table().deck(0).volume());
        assertEquals(1.0F, table().deck(1).volume());
        assertEquals(0.5F, table().getCrossfader());
        assertEquals(0.8F, table().getMaster());
    }
}
