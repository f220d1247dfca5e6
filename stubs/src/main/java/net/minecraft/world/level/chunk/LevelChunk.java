// Stand-in for Minecraft 1.21.1 (not the real game): a chunk; holds the block entities of its 16x16 columns.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    LevelChunk() {}

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
