// Stand-in for Minecraft 1.21.1 (not the real game): the vanilla blocks the mod names, registered as minecraft:<name>
// with their block items, plus the 16 dye items.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    private Blocks() {}

    /**
     * Every block here takes default properties, so none has the game's hardness, sound or map
     * colour; only air is marked as air.
     */
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of()));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(Properties.of()));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(Properties.of()));
    /** A full-strength redstone signal source on every side. */
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of()) {
        @Override protected int getSignal(BlockState state, Level level, BlockPos pos, Direction direction) { return 15; }
    });

    static {
        for (DyeColor color : DyeColor.values())
            BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(color.getName() + "_dye"),
                    new DyeItem(color, new Item.Properties()));
    }

    private static Block register(String name, Block block) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        BuiltInRegistries.BLOCK.register(id, block);
        if (!block.defaultBlockState().isAir()) BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
