/*
 * Registers the mod's items through the platform's item registrar. Most are plain BlockItems built
 * by blockItem from a ModBlocks supplier; RGB_LED and LIGHT_REMOTE have no block behind them, and
 * the rgb_torch item is a StandingAndWallBlockItem that places the standing or wall torch
 * depending on the clicked face, with Direction.DOWN as the attach direction. Every item factory
 * calls get() on block suppliers, so blocks must be registered first; Services.init must precede
 * loading the class.
 */
package com.cylalix.registry;

import com.cylalix.item.LightRemoteItem;
import com.cylalix.platform.Platform;
import com.cylalix.platform.Services;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.block.Block;

public final class ModItems {

    private ModItems() {}

    /**
     * Declared first: RGB_LED and every blockItem call register on it during static
     * initialization.
     */
    public static final Platform.Registrar<Item> ITEMS =
            Services.platform().registrar(Registries.ITEM);

    // Item sin bloque detrás.
    public static final Supplier<Item> RGB_LED = ITEMS.register("rgb_led",
            () -> new Item(new Item.Properties()));

    /**
     * The block supplier is read inside the factory, not here, so the item does not force the
     * block to exist at class-load time; each call registers a new item under the given name.
     */
    private static Supplier<Item> blockItem(String name, Supplier<? extends Block> block) {
        return ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * Item names mirror the block names, so each placed block yields the item with the same
     * registry name.
     */
    public static final Supplier<Item> DJ_TABLE = blockItem("dj_table", ModBlocks.DJ_TABLE);
    public static final Supplier<Item> RGB_LAMP = blockItem("rgb_lamp", ModBlocks.RGB_LAMP);
    public static final Supplier<Item> LIGHT_PANEL = blockItem("light_panel", ModBlocks.LIGHT_PANEL);
    public static final Supplier<Item> DISCO_SPOTLIGHT = blockItem("disco_spotlight", ModBlocks.DISCO_SPOTLIGHT);
    public static final Supplier<Item> LIGHT_CONTROLLER = blockItem("light_controller", ModBlocks.LIGHT_CONTROLLER);

    // Un solo item para la antorcha de suelo y la de pared.
    public static final Supplier<Item> RGB_TORCH = ITEMS.register("rgb_torch",
            () -> new StandingAndWallBlockItem(ModBlocks.RGB_TORCH.get(), ModBlocks.RGB_WALL_TORCH.get(), new Item.Properties(), Direction.DOWN));

    /**
     * Field order here sets registration order only; ModCreativeTabs decides the display order
     * separately.
     */
    public static final Supplier<Item> LASER = blockItem("laser", ModBlocks.LASER);
    public static final Supplier<Item> FLOOR_PAD = blockItem("floor_pad", ModBlocks.FLOOR_PAD);
    public static final Supplier<Item> DISCO_BALL = blockItem("disco_ball", ModBlocks.DISCO_BALL);
    public static final Supplier<Item> SMOKE_MACHINE = blockItem("smoke_machine", ModBlocks.SMOKE_MACHINE);
    public static final Supplier<Item> FLAME_MACHINE = blockItem("flame_machine", ModBlocks.FLAME_MACHINE);
    public static final Supplier<Item> CONFETTI_MACHINE = blockItem("confetti_machine", ModBlocks.CONFETTI_MACHINE);
    /**
     * The item sits between the machines here but comes before them in the creative tab.
     */
    public static final Supplier<Item> PYRO_CONTROLLER = blockItem("pyro_controller", ModBlocks.PYRO_CONTROLLER);

    public static final Supplier<Item> TRUSS = blockItem("truss", ModBlocks.TRUSS);

    public static final Supplier<Item> DISCO_TILE = blockItem("disco_tile", ModBlocks.DISCO_TILE);
    public static final Supplier<Item> DISCO_TILE_CHECKER = blockItem("disco_tile_checker", ModBlocks.DISCO_TILE_CHECKER);

    // acústica
    public static final Supplier<Item> ACOUSTIC_PANEL = blockItem("acoustic_panel", ModBlocks.ACOUSTIC_PANEL);

    /**
     * Plain BlockItem with default properties, stacking to the default maximum.
     */
    public static final Supplier<Item> SPEAKER = blockItem("speaker", ModBlocks.SPEAKER);

    /**
     * stacksTo(1) keeps each remote in its own slot, so a stack never holds more than one.
     */
    public static final Supplier<Item> LIGHT_REMOTE = ITEMS.register("light_remote",
            () -> new LightRemoteItem(new Item.Properties().stacksTo(1)));
}
