/*
 * Registers every block of the mod through the platform's block registrar, each as a lazily built
 * instance behind a Supplier. Lighting blocks share lightProps, whose light level is computed per
 * block state by LightBlockHelper, while the two controllers give a constant level and the DJ
 * table derives its level from its PLAYING property. The three pyrotechnic machines share one
 * class and differ only in the PyroType passed to the constructor. ModItems and ModBlockEntities
 * read these suppliers, so the blocks must be registered before their factories run, and
 * Services.init must precede loading this class.
 */
package com.cylalix.registry;

import com.cylalix.block.DJTableBlock;
import com.cylalix.block.DiscoBallBlock;
import com.cylalix.block.DiscoSpotlightBlock;
import com.cylalix.block.FloorPadBlock;
import com.cylalix.block.LaserBlock;
import com.cylalix.block.LightBlockHelper;
import com.cylalix.block.LightControllerBlock;
import com.cylalix.block.LightPanelBlock;
import com.cylalix.block.PyroControllerBlock;
import com.cylalix.block.PyroMachineBlock;
import com.cylalix.block.RgbLampBlock;
import com.cylalix.block.RgbTorchBlock;
import com.cylalix.block.RgbWallTorchBlock;
import com.cylalix.block.SpeakerBlock;
import com.cylalix.platform.Platform;
import com.cylalix.platform.Services;
import com.cylalix.pyro.PyroType;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModBlocks {

    private ModBlocks() {}

    /**
     * Declared before every register call because static initializers run top to bottom; the
     * helper methods further down are not fields and can sit anywhere.
     */
    public static final Platform.Registrar<Block> BLOCKS =
            Services.platform().registrar(Registries.BLOCK);

    /**
     * strength(2.5F, 6.0F) sets hardness 2.5 and blast resistance 6.0; the light function requires
     * PLAYING to be one of DJTableBlock's state properties, giving level 2 while playing and 0
     * otherwise.
     */
    public static final Supplier<DJTableBlock> DJ_TABLE = BLOCKS.register("dj_table", () -> new DJTableBlock(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    // Emite luz al estar PLAYING.
                    .lightLevel(state -> state.getValue(DJTableBlock.PLAYING) ? 2 : 0)));

    /**
     * Single-argument strength sets hardness and blast resistance to the same value, 0.6 here;
     * noOcclusion stops the lamp from hiding neighbouring faces.
     */
    public static final Supplier<RgbLampBlock> RGB_LAMP = BLOCKS.register("rgb_lamp", () -> new RgbLampBlock(
            lightProps(SoundType.GLASS)
                    .strength(0.6F)
                    .noOcclusion()));

    /**
     * No strength call: instabreak gives zero hardness, noCollission lets entities pass through,
     * and PushReaction.DESTROY makes a piston break the torch instead of moving it.
     */
    public static final Supplier<RgbTorchBlock> RGB_TORCH = BLOCKS.register("rgb_torch", () -> new RgbTorchBlock(
            lightProps(SoundType.LANTERN)
                    .noCollission()
                    .instabreak()
                    .pushReaction(PushReaction.DESTROY)));

    // Usa la tabla de loot de la antorcha de suelo.
    public static final Supplier<RgbWallTorchBlock> RGB_WALL_TORCH = BLOCKS.register("rgb_wall_torch", () -> new RgbWallTorchBlock(
            lightProps(SoundType.LANTERN)
                    .noCollission()
                    .instabreak()
                    .pushReaction(PushReaction.DESTROY)
                    .lootFrom(RGB_TORCH)));

    /**
     * Same properties as RGB_LAMP; only the block class and registry name differ.
     */
    public static final Supplier<LightPanelBlock> LIGHT_PANEL = BLOCKS.register("light_panel", () -> new LightPanelBlock(
            lightProps(SoundType.GLASS)
                    .strength(0.6F)
                    .noOcclusion()));

    /**
     * Hardness and resistance 1.5; metal sound and state-driven light come from lightProps.
     */
    public static final Supplier<DiscoSpotlightBlock> DISCO_SPOTLIGHT = BLOCKS.register("disco_spotlight", () -> new DiscoSpotlightBlock(
            lightProps(SoundType.METAL)
                    .strength(1.5F)
                    .noOcclusion()));

    /**
     * Unlike the lightProps blocks, emits level 1 in every state, since the lambda ignores its
     * argument.
     */
    public static final Supplier<LightControllerBlock> LIGHT_CONTROLLER = BLOCKS.register("light_controller", () -> new LightControllerBlock(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> 1)));

    /**
     * Hardness and resistance 1.2; noOcclusion lets surrounding faces render behind the emitter.
     */
    public static final Supplier<LaserBlock> LASER = BLOCKS.register("laser", () -> new LaserBlock(
            lightProps(SoundType.METAL)
                    .strength(1.2F)
                    .noOcclusion()));

    /**
     * The only lightProps block without noOcclusion, so it occludes neighbouring faces like a full
     * block.
     */
    public static final Supplier<FloorPadBlock> FLOOR_PAD = BLOCKS.register("floor_pad", () -> new FloorPadBlock(
            lightProps(SoundType.GLASS)
                    .strength(1.0F)));

    /**
     * Hardness and resistance 0.8, the lowest of the breakable lighting blocks.
     */
    public static final Supplier<DiscoBallBlock> DISCO_BALL = BLOCKS.register("disco_ball", () -> new DiscoBallBlock(
            lightProps(SoundType.GLASS)
                    .strength(0.8F)
                    .noOcclusion()));

    // Tres máquinas, una clase: el tipo vive en cada instancia.
    public static final Supplier<PyroMachineBlock> SMOKE_MACHINE = BLOCKS.register("smoke_machine", () -> new PyroMachineBlock(PyroType.SMOKE, machineProps()));
    /**
     * Each register lambda calls machineProps anew, so the three machines never share one
     * Properties instance; the PyroType argument is what tells them apart.
     */
    public static final Supplier<PyroMachineBlock> FLAME_MACHINE = BLOCKS.register("flame_machine", () -> new PyroMachineBlock(PyroType.FLAME, machineProps()));
    public static final Supplier<PyroMachineBlock> CONFETTI_MACHINE = BLOCKS.register("confetti_machine", () -> new PyroMachineBlock(PyroType.CONFETTI, machineProps()));

    /**
     * Carries no light level and no noOcclusion, so machines neither glow nor let neighbouring
     * faces show through.
     */
    private static BlockBehaviour.Properties machineProps() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.5F, 6.0F).sound(SoundType.METAL);
    }

    /**
     * Same properties as LIGHT_CONTROLLER, including the constant light level 1.
     */
    public static final Supplier<PyroControllerBlock> PYRO_CONTROLLER = BLOCKS.register("pyro_controller", () -> new PyroControllerBlock(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> 1)));

    // ─── Estructura de escenario ────────────────────────────────────
    public static final Supplier<RotatedPillarBlock> TRUSS = BLOCKS.register("truss", () -> new RotatedPillarBlock(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()));

    // ─── Suelo de baile ─────────────────────────────────────────────
    public static final Supplier<Block> DISCO_TILE = BLOCKS.register("disco_tile", () -> new Block(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.5F, 6.0F)
                    .sound(SoundType.STONE)
                    .requiresCorrectToolForDrops()));

    /**
     * Identical properties to DISCO_TILE; requiresCorrectToolForDrops means neither tile drops
     * anything unless mined with the correct tool, and only the registry name distinguishes them.
     */
    public static final Supplier<Block> DISCO_TILE_CHECKER = BLOCKS.register("disco_tile_checker", () -> new Block(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.5F, 6.0F)
                    .sound(SoundType.STONE)
                    .requiresCorrectToolForDrops()));

    // ─── Acústica ───────────────────────────────────────────────────
    public static final Supplier<Block> ACOUSTIC_PANEL = BLOCKS.register("acoustic_panel", () -> new Block(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(0.8F)
                    .sound(SoundType.WOOL)));

    /**
     * Uses wood sound and, without noOcclusion, occludes like a full block.
     */
    public static final Supplier<SpeakerBlock> SPEAKER = BLOCKS.register("speaker", () -> new SpeakerBlock(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.WOOD)));

    // Propiedades comunes de los bloques de luz; la emisión depende del estado.
    private static BlockBehaviour.Properties lightProps(SoundType sound) {
        // Builds a fresh Properties on every call; lightLevel receives a method reference that the
        // game applies to each block state, so emission changes with state.
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).sound(sound)
                .lightLevel(LightBlockHelper::lightEmission);
    }
}
