// Stand-in for Minecraft 1.21.1 (not the real game): a block state; what the level asks of a block goes through here.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/**
 * In this stub blocksMotion reads only the block's collision flag, where Minecraft's depends on
 * the state being solid, and the light level is computed on each call rather than cached per
 * state.
 */
public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean isAir() { return owner.properties.air; }
    public boolean canBeReplaced() { return owner.properties.replaceable; }
    /** Whether entities and particles collide with it (a full cube here). */
    public boolean blocksMotion() { return owner.properties.hasCollision; }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(this); }
    public int getSignal(Level level, BlockPos pos, Direction direction) { return owner.getSignal(this, level, pos, direction); }
    public boolean canSurvive(Level level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moving) { owner.onPlace(this, level, pos, oldState, moving); }
    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moving) { owner.onRemove(this, level, pos, newState, moving); }

    public void handleNeighborChanged(Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        owner.neighborChanged(this, level, pos, block, fromPos, moving);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
}
