/*
 * Defines the DJ table block: a horizontally facing block with a PLAYING flag in its state and one
 * DJTableBlockEntity per placed table. Only the server gets a ticker, which runs
 * DJTableBlockEntity.serverTick each tick; clients get none and rely on synced data. Using the
 * table with an empty hand opens its screen on the client, and both sides report the click as
 * handled.
 */
package com.cylalix.block;

import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.client.ClientScreens;
import com.cylalix.registry.ModBlockEntities;
import com.cylalix.util.Sides;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Mesa de DJ: dois decks e mixer em {@link DJTableBlockEntity}; usar abre a tela da mesa. */
public class DJTableBlock extends Block implements EntityBlock {
    /**
     * Only the four horizontal directions are allowed, so the table can never face up or down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Algum deck tocando; mantido por {@link DJTableBlockEntity#commit()}. */
    public static final BooleanProperty PLAYING = BooleanProperty.create("playing");

    public DJTableBlock(BlockBehaviour.Properties props) {
        super(props);
        // Both properties must also be listed in createBlockStateDefinition, because setValue on a
        // property the state lacks throws.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(PLAYING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Runs inside the Block constructor, before this class's constructor body, so it cannot
        // rely on instance fields.
        builder.add(FACING, PLAYING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DJTableBlockEntity(pos, state);
    }

    /**
     * The type comparison is what makes the unchecked cast hold: a ticker is handed out only for
     * the DJ table entity type, and returning null leaves the entity unticked.
     */
    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Only the server ends finished tracks; clients follow through sync.
        return level.isClientSide || type != ModBlockEntities.DJ_TABLE.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<DJTableBlockEntity>) DJTableBlockEntity::serverTick;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            // The inner lambda keeps ClientScreens unreferenced until runOnClient invokes it.
            Sides.runOnClient(() -> () -> ClientScreens.openDJTable(pos));
        }
        // Yields SUCCESS on the client, which swings the hand, and CONSUME on the server, so the
        // click counts as used on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
