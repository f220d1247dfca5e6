/*
 * Defines the light controller block, a horizontally facing block with one
 * LightControllerBlockEntity per placed controller. It has no light level of its own. Using it
 * with an empty hand opens the controller screen on the client, and both sides report the click as
 * handled.
 */
package com.cylalix.block;

import com.cylalix.block.entity.LightControllerBlockEntity;
import com.cylalix.client.ClientScreens;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Mesa de luzes: controla as luzes na sua área; usar abre a tela do controlador. */
public class LightControllerBlock extends Block implements EntityBlock {
    /**
     * Horizontal only, so the controller always stands upright.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public LightControllerBlock(BlockBehaviour.Properties props) {
        super(props);
        // Only FACING is set, since unlike the light blocks this one has no LIGHT property.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // getHorizontalDirection is the way the placing player looks; its opposite turns the front
        // toward them, so a player looking north gets a controller facing south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The screen opened on use looks for this entity at the clicked position.
        return new LightControllerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Only the client opens a screen; ClientScreens.openLightController also checks that a
        // controller entity is at pos before showing anything.
        if (level.isClientSide) {
            Sides.runOnClient(() -> () -> ClientScreens.openLightController(pos));
        }
        // SUCCESS on the client and CONSUME on the server, so neither side lets the click fall
        // through.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
