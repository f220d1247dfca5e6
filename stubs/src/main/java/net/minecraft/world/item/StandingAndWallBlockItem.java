// Stand-in for Minecraft 1.21.1 (not the real game): one item for a standing block and its wall variant.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;
    private final Direction attachmentDirection;

    public StandingAndWallBlockItem(Block block, Block wallBlock, Properties properties, Direction attachmentDirection) {
        super(block, properties);
        this.wallBlock = wallBlock;
        this.attachmentDirection = attachmentDirection;
    }

    /** The first looking direction that gives a state able to stay: the attachment side places the standing block, other sides the wall one. */
    @Nullable @Override protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState wall = wallBlock.getStateForPlacement(context);
        for (Direction d : context.getNearestLookingDirections()) {
            if (d == attachmentDirection.getOpposite()) continue;
            BlockState state = d == attachmentDirection ? getBlock().getStateForPlacement(context) : wall;
            if (state != null && state.canSurvive(context.getLevel(), context.getClickedPos())) return state;
        }
        return null;
    }
}
