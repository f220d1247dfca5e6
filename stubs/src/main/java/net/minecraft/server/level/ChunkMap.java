// Stand-in for Minecraft 1.21.1 (not the real game): which players see a chunk (those within the view distance).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            int d = Math.max(Math.abs((p.blockPosition().getX() >> 4) - pos.x), Math.abs((p.blockPosition().getZ() >> 4) - pos.z));
            if (boundaryOnly ? d == VIEW_DISTANCE : d <= VIEW_DISTANCE) out.add(p);
        }
        return out;
    }
}
