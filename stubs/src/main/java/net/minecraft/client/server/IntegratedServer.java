// Stand-in for Minecraft 1.21.1 (not the real game): the single-player server, its level with a 64x64 stone floor
// at y=-1 around 0,0.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path gameDir) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        for (int x = -32; x < 32; x++) {
            for (int z = -32; z < 32; z++) overworld().setBlock(new BlockPos(x, -1, z), stone, Block.UPDATE_CLIENTS);
        }
    }

    @Override public boolean isSingleplayer() { return true; }

    /** The stand-in has no network, so the world cannot be opened to LAN. */
    public boolean publishServer(GameType mode, boolean cheats, int port) { return false; }
}
