package com.cylalix.block;

import com.cylalix.block.entity.DiscoSpotlightBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Foco móvel de discoteca; {@link #FACING} é o eixo em torno do qual o feixe se move. */
public class DiscoSpotlightBlock extends Block implements EntityBlock {
    /** Direção para onde a luz aponta (6 lados). */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public DiscoSpotlightBlock(BlockBehaviour.Properties props) {
        super(props);
        // Starts dark; the entity's commit() or onLoad check sets the real level.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.UP)
                .setValue(LightBlockHelper.LIGHT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LightBlockHelper.LIGHT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Points away from the face it was placed on: up from a floor, down from a ceiling.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DiscoSpotlightBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        return LightBlockHelper.useItemOn(stack, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        return LightBlockHelper.useWithoutItem(level, pos, player);
    }
}
