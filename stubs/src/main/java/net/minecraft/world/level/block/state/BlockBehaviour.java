// Stand-in for Minecraft 1.21.1 (not the real game): block behaviour defaults and the block Properties (light level, replaceable, air kept).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/**
 * In this stub simpleCodec ignores its factory and gives an empty codec, where Minecraft's codec
 * builds the block from its properties; onRemove does nothing, where Minecraft's removes a changed
 * block's block entity; Properties.air() also sets replaceable and no collision, where Minecraft's
 * only marks air; and mapColor through requiresCorrectToolForDrops ignore their arguments.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    protected abstract MapCodec<? extends Block> codec();

    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return new MapCodec<B>() {};
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {}

    protected int getSignal(BlockState state, Level level, BlockPos pos, Direction direction) { return 0; }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {}

    /** The level itself drops the block entity of a replaced block. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {}

    protected boolean canSurvive(BlockState state, Level level, BlockPos pos) { return true; }

    public static class Properties {
        ToIntFunction<BlockState> lightEmission = s -> 0;
        boolean replaceable;
        boolean air;
        boolean hasCollision = true;

        public static Properties of() { return new Properties(); }

        public Properties noCollission() { hasCollision = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties air() { air = true; replaceable = true; hasCollision = false; return this; }
        // No breaking, sounds, occlusion, maps, pistons or loot here: these only describe the block.
        public Properties mapColor(MapColor color) { return this; }
        public Properties strength(float destroyTime, float explosionResistance) { return this; }
        public Properties strength(float strength) { return this; }
        public Properties sound(SoundType sound) { return this; }
        public Properties noOcclusion() { return this; }
        public Properties instabreak() { return this; }
        public Properties pushReaction(PushReaction reaction) { return this; }
        public Properties lootFrom(Supplier<? extends Block> block) { return this; }
        public Properties requiresCorrectToolForDrops() { return this; }
    }
}
