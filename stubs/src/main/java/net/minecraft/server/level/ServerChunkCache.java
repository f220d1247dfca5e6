// Stand-in for Minecraft 1.21.1 (not the real game): the server level's chunks and their player tracking.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;

    ServerChunkCache(ServerLevel level) { chunkMap = new ChunkMap(level); }
}
