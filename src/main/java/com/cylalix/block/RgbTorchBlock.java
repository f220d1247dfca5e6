/*
 * Defines a standing torch block that adds the shared LIGHT level to the vanilla torch state and
 * attaches a ColoredLightBlockEntity to every placement. The block holds no colour logic itself:
 * clicks with or without an item go to LightBlockHelper, which edits the block entity, and the
 * entity's commit writes the resulting level back into the LIGHT property.
 */
package com.cylalix.block;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Tocha RGB — tocha de cor ajustável, com o nível de luz guardado na propriedade
 * {@link LightBlockHelper#LIGHT} e controlado por {@link ColoredLightBlockEntity}.
 */
public class RgbTorchBlock extends TorchBlock implements EntityBlock {
    public static final MapCodec<RgbTorchBlock> CODEC = simpleCodec(RgbTorchBlock::new);

    public RgbTorchBlock(BlockBehaviour.Properties props) {
        super(ParticleTypes.END_ROD, props);
        // Light starts at 0, so a newly placed torch is dark until its block entity commits a
        // level. This setValue works because the Block constructor already ran
        // createBlockStateDefinition, which added LIGHT.
        registerDefaultState(this.stateDefinition.any().setValue(LightBlockHelper.LIGHT, 0));
    }

    @Override
    public MapCodec<? extends TorchBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Without this line the constructor's setValue would throw, and
        // LightBlockHelper.updateLightState, which checks hasProperty first, would silently skip
        // this block.
        builder.add(LightBlockHelper.LIGHT);
    }

    /**
     * Left empty so the END_ROD particle passed to the super constructor is never spawned.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Sem partículas vanilla de tocha.
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placement gets its own light entity holding colour, intensity, mode and on/off
        // state.
        return new ColoredLightBlockEntity(pos, state);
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
