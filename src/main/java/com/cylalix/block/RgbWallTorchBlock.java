/*
 * Wall-mounted counterpart of the standing RGB torch: it extends the vanilla wall torch, keeps its
 * FACING property, adds the shared LIGHT level and gives each placement a ColoredLightBlockEntity.
 * Clicks with or without an item go to LightBlockHelper, so dyeing, toggling and opening the
 * config screen behave as they do for the free-standing torch.
 */
package com.cylalix.block;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Variante de tocha RGB fixada na parede — mesmo comportamento que a versão livre. */
public class RgbWallTorchBlock extends WallTorchBlock implements EntityBlock {
    public static final MapCodec<RgbWallTorchBlock> CODEC = simpleCodec(RgbWallTorchBlock::new);

    public RgbWallTorchBlock(BlockBehaviour.Properties props) {
        super(ParticleTypes.END_ROD, props);
        // Both properties get a default, FACING NORTH and light 0, so a fresh state stays dark
        // until the block entity commits a level.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(LightBlockHelper.LIGHT, 0));
    }

    @SuppressWarnings("unchecked")
    @Override
    public MapCodec<WallTorchBlock> codec() {
        // Casting through MapCodec<?> lets this subclass's codec fit the MapCodec<WallTorchBlock>
        // return type inherited from WallTorchBlock; the cast is unchecked, hence the suppression.
        return (MapCodec<WallTorchBlock>) (MapCodec<?>) CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super adds FACING first; LIGHT must also be added here or setting it in the
        // constructor's default state would fail.
        super.createBlockStateDefinition(builder);
        builder.add(LightBlockHelper.LIGHT);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Sem partículas vanilla de tocha.
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Same entity class as the standing torch, so the entity's lightType() maps either block
        // to TORCH.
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
