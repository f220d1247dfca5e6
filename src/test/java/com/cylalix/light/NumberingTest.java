/*
 * Boots the neoforge test host in a temporary folder, places a light desk with six spotlights and
 * two lamps by command, seeds their numbers, then drives LightGroupService.ensureNumbers and
 * renumber against them. Each renumber starts from the numbers the previous step left, so the
 * assertions only hold in this order.
 */
package com.cylalix.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cylalix.TestHost;
import com.cylalix.block.entity.ColoredLightBlockEntity;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Light numbers: unique per type inside the desk's area, gaps filled first, renumbering swaps. */
class NumberingTest {

    @Test
    void numbersArePerTypeFillGapsAndSwap(@TempDir Path dir) throws Exception {
        ServerLevel level = TestHost.boot("neoforge", dir).server().overworld();
        // Desk at 20 0 20, default range 25: x 45 is on the edge of the area, x 46 outside.
        TestHost.run("place dj_nightclub:light_controller 20 0 20",
                "place dj_nightclub:disco_spotlight 16 0 20", "place dj_nightclub:disco_spotlight 17 0 20",
                "place dj_nightclub:disco_spotlight 18 0 20", "place dj_nightclub:disco_spotlight 19 0 20",
                "place dj_nightclub:disco_spotlight 45 0 20", "place dj_nightclub:disco_spotlight 46 0 20",
                "place dj_nightclub:rgb_lamp 16 0 22", "place dj_nightclub:rgb_lamp 17 0 22", "tick 1");
        BlockPos desk = new BlockPos(20, 0, 20);
        ColoredLightBlockEntity s1 = light(level, 16, 20), s2 = light(level, 17, 20), s3 = light(level, 18, 20),
                s4 = light(level, 19, 20), edge = light(level, 45, 20), outside = light(level, 46, 20),
                lamp1 = light(level, 16, 22), lamp2 = light(level, 17, 22);
        // Index i of start seeds all[i]: the spotlights at x 16 to 19 get 3, 3, 1 and 0, so number
        // 3 is held twice and 2 is a gap.
        int[] start = {3, 3, 1, 0, 0, 0, 0, 0};
        ColoredLightBlockEntity[] all = {s1, s2, s3, s4, edge, outside, lamp1, lamp2};
        for (int i = 0; i < all.length; i++) all[i].setNumber(start[i]);

        // Kept: 1 and the first 3 (lowest position); the repeated 3 and the unnumbered take the gaps 2, 4, 5.
        assertEquals(5, LightGroupService.ensureNumbers(level, desk));
        // The count 5 is the lights given a new number: s2, s4 and edge among the spotlights, plus
        // both lamps; s1 and s3 keep theirs.
        assertEquals(3, s1.getNumber());
        assertEquals(2, s2.getNumber());
        assertEquals(1, s3.getNumber());
        assertEquals(4, s4.getNumber());
        assertEquals(5, edge.getNumber());
        assertEquals(0, outside.getNumber(), "outside the area");
        assertEquals(1, lamp1.getNumber(), "lamps count on their own");
        assertEquals(2, lamp2.getNumber());
        assertEquals(0, LightGroupService.ensureNumbers(level, desk), "nothing left to number");

        // renumber returns the light that held the wanted number, now moved onto the mover's old
        // number, or null when nothing was swapped.
        assertSame(s2, LightGroupService.renumber(level, desk, s4, 2));
        assertEquals(2, s4.getNumber());
        assertEquals(4, s2.getNumber(), "the holder takes the old number");
        assertNull(LightGroupService.renumber(level, desk, s4, 2), "already that number");
        // 0 is treated as 1, which s3 held, so s3 takes s4's 2.
        assertSame(s3, LightGroupService.renumber(level, desk, s4, 0), "0 means 1");
        assertEquals(2, s3.getNumber());
        // 1500 is cut to 999, which no spotlight holds, so s4 just moves and the null result means
        // no swap.
        assertNull(LightGroupService.renumber(level, desk, s4, 1500), "a free number, capped at 999");
        assertEquals(999, s4.getNumber());
        // A lamp taking 2 swaps with the other lamp, never with spotlight 2.
        assertSame(lamp2, LightGroupService.renumber(level, desk, lamp1, 2));
        assertEquals(1, lamp2.getNumber());
        assertEquals(2, s3.getNumber());

        // An unnumbered light taking a used number: the holder gets the first free one instead.
        edge.setNumber(0);
        // Spotlights now hold 3, 4, 2 and 999 with edge at 0, so s1 gives up 3 and takes 1, the
        // lowest free number.
        assertSame(s1, LightGroupService.renumber(level, desk, edge, 3));
        assertEquals(3, edge.getNumber());
        assertEquals(1, s1.getNumber());
    }

    /**
     * Gives null where there is no block entity; the cast fails on a block entity of any other
     * type.
     */
    private static ColoredLightBlockEntity light(ServerLevel level, int x, int z) {
        return (ColoredLightBlockEntity) level.getBlockEntity(new BlockPos(x, 0, z));
    }
}
