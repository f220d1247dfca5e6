/*
 * Defines the pyrotechnic machine block, one class shared by several machine kinds that differ
 * only in the PyroType given at construction. The machine faces any of six directions, set from
 * the clicked face on placement, and owns a PyroMachineBlockEntity. Each tick the server runs
 * PyroMachineBlockEntity.serverTick while the client runs PyroEffects.tick, and every neighbour
 * update on the server passes the current redstone power to the entity.
 */
package com.cylalix.block;

import com.cylalix.block.entity.PyroMachineBlockEntity;
import com.cylalix.client.pyro.PyroEffects;
import com.cylalix.pyro.PyroType;
import com.cylalix.registry.ModBlockEntities;
import com.cylalix.util.Sides;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Máquina pirotécnica (fumaça, chamas ou confete, conforme {@link PyroType}); dispara para
 * {@link #FACING} com um pulso de redstone ou pela mesa de pirotecnia.
 */
public class PyroMachineBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * Fixed per block instance and kept outside the block state, so every state and every placed
     * copy of one registered block share the same type.
     */
    private final PyroType pyroType;

    public PyroMachineBlock(PyroType pyroType, BlockBehaviour.Properties props) {
        super(props);
        // Assigned after super(props), which has already run createBlockStateDefinition, so state
        // setup cannot depend on the type.
        this.pyroType = pyroType;
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.UP));
    }

    public PyroType pyroType() {
        return pyroType;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only FACING is declared; the machine kind is not a state property.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Fires away from the face it was placed on.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity is the same class for every PyroType; the type is read from this block.
        return new PyroMachineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Any other entity type gets no ticker, which keeps the unchecked cast below valid.
        if (type != ModBlockEntities.PYRO_MACHINE.get()) return null;
        // Server: flame damage. Client: smoke, confetti and flame effects.
        BlockEntityTicker<PyroMachineBlockEntity> ticker = level.isClientSide
                ? (l, p, s, be) -> Sides.runOnClient(() -> () -> PyroEffects.tick(be))
                : PyroMachineBlockEntity::serverTick;
        // The lambda and the method reference are both typed for PyroMachineBlockEntity before the
        // cast to T.
        return (BlockEntityTicker<T>) ticker;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            BlockPos neighborPos, boolean movedByPiston) {
        // The base behaviour runs first, then the redstone check.
        super.neighborChanged(state, level, pos, neighbor, neighborPos, movedByPiston);
        // The entity fires only on a rising edge, so repeated updates while powered do nothing.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PyroMachineBlockEntity be) {
            // Sends true or false on every neighbour update, so the entity sees both power
            // arriving and power going away.
            be.onRedstone(level.hasNeighborSignal(pos));
        }
    }
}
