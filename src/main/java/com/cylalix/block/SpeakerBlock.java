/*
 * Defines the speaker block, a horizontally facing block with one SpeakerBlockEntity per placed
 * speaker. It declares no ticker and no use handlers, so placement, which turns the cone toward
 * the player, is the only behaviour in this class.
 */
package com.cylalix.block;

import com.cylalix.block.entity.SpeakerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

/** Caixa de som decorativa cujo cone pulsa com os graves (só no cliente). */
public class SpeakerBlock extends Block implements EntityBlock {
    /**
     * Only horizontal facings, so the cone always points sideways.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public SpeakerBlock(BlockBehaviour.Properties props) {
        super(props);
        // North is the default until getStateForPlacement picks the facing.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The cone faces the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block class holds no data; anything a speaker needs per position lives in this
        // entity.
        return new SpeakerBlockEntity(pos, state);
    }
}
