// Stand-in for Minecraft 1.21.1 (not the real game): a level's chunks; every chunk is loaded (made on first use).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

public class ChunkSource {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public LevelChunk getChunkNow(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), k -> new LevelChunk());
    }
}
