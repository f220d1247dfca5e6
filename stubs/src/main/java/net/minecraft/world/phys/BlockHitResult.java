// Stand-in for Minecraft 1.21.1 (not the real game): a ray trace that hit (or missed) a block face.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    /** inside (the ray started inside the block) is not kept: nothing here asks for it. */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        this(true, location, direction, pos);
    }
    private BlockHitResult(boolean hit, Vec3 location, Direction direction, BlockPos pos) {
        super(location);
        this.miss = !hit; this.direction = direction; this.blockPos = pos;
    }
    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(false, location, direction, pos);
    }

    public BlockPos getBlockPos() { return blockPos; }
    public Direction getDirection() { return direction; }
    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
