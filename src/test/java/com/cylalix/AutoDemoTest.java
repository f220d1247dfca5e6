/*
 * Boots a NeoForge game with the auto-demo property set and checks what the first login did. It
 * checks the DJ table and light desk placed around x 0, z 0 at y 120, at least ten lights in the
 * desk's area, and the player moved to y 120. It also checks the torch and a desk-linked remote in
 * the hotbar and the daylight cycle turned off.
 */
package com.cylalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylalix.block.DJTableBlock;
import com.cylalix.block.LightControllerBlock;
import com.cylalix.item.LightRemoteItem;
import com.cylalix.light.LightGroupService;
import com.cylalix.registry.ModItems;
import host.Launcher;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: with -Ddj_nightclub.autodemo=true the first single-player login builds the demo room. */
class AutoDemoTest {

    @Test
    void firstLoginBuildsTheRoomAndEquipsThePlayer(@TempDir Path dir) throws Exception {
        // Set before booting so the game already sees it when the player first logs in.
        System.setProperty("dj_nightclub.autodemo", "true");
        Launcher launcher = TestHost.boot("neoforge", dir);
        // Two ticks give the login handling time to build the room before anything is checked.
        TestHost.run("tick 2");
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();

        // The room is built around the player's column at y 120: table 4 north, light desk 2 east of it.
        BlockPos center = new BlockPos(0, 120, 0);
        // Negative z is north, so the desk sits 2 east and 4 north of the centre, beside the table
        // at (0, 120, -4).
        BlockPos desk = center.offset(2, 0, -4);
        assertInstanceOf(DJTableBlock.class, level.getBlockState(center.offset(0, 0, -4)).getBlock());
        assertInstanceOf(LightControllerBlock.class, level.getBlockState(desk).getBlock());
        // The count goes through the service's own range, so the threshold follows whatever radius
        // the config gives.
        assertTrue(LightGroupService.findLights(level, desk, LightGroupService.range()).size() >= 10,
                "the room's lights are in the desk's area");
        assertEquals(120, player.blockPosition().getY(), "player moved into the room");

        // Torch in hand, a remote linked to the room's light desk in hotbar slot 1.
        assertEquals(ModItems.RGB_TORCH.get(), player.getMainHandItem().getItem());
        // Selecting hotbar slot 1 makes the main hand return that slot, which is where the remote
        // must be.
        player.getInventory().selected = 1;
        var remote = player.getMainHandItem();
        assertEquals(ModItems.LIGHT_REMOTE.get(), remote.getItem());
        // The link must name both the desk position and the overworld's dimension.
        assertEquals(desk, LightRemoteItem.link(remote).orElseThrow().pos());
        assertEquals(level.dimension().location(), LightRemoteItem.link(remote).orElseThrow().dimension());

        assertFalse(launcher.server().getGameRules().getRule(GameRules.RULE_DAYLIGHT).get(), "daylight cycle off");
    }
}
