/*
 * Registers one block entity type per machine family through the registrar the platform supplies
 * for the block-entity registry. Each entry's factory lambda calls a ModBlocks supplier's get(),
 * so the factory must only run after those blocks are registered, and the lambdas defer that until
 * the loader invokes them. Loading this class runs Services.platform() in its static initializer,
 * so Services.init must already have been called or class loading fails with the
 * IllegalStateException it throws. Every builder ends with build(null), passing no data-fixer
 * type.
 */
package com.cylalix.registry;

import com.cylalix.block.entity.ColoredLightBlockEntity;
import com.cylalix.block.entity.DJTableBlockEntity;
import com.cylalix.block.entity.DiscoBallBlockEntity;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;
import com.cylalix.block.entity.FloorPadBlockEntity;
import com.cylalix.block.entity.LaserBlockEntity;
import com.cylalix.block.entity.LightControllerBlockEntity;
import com.cylalix.block.entity.PyroControllerBlockEntity;
import com.cylalix.block.entity.PyroMachineBlockEntity;
import com.cylalix.block.entity.SpeakerBlockEntity;
import com.cylalix.platform.Platform;
import com.cylalix.platform.Services;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ModBlockEntities {

    private ModBlockEntities() {}

    /**
     * Must stay above the other fields: static fields initialize in textual order, so a register
     * call placed before this line would see a null registrar.
     */
    public static final Platform.Registrar<BlockEntityType<?>> BLOCK_ENTITIES =
            Services.platform().registrar(Registries.BLOCK_ENTITY_TYPE);

    /**
     * The blocks given to Builder.of are the only blocks this type may be attached to; a new block
     * that uses DJTableBlockEntity has to be added to this list.
     */
    public static final Supplier<BlockEntityType<DJTableBlockEntity>> DJ_TABLE =
            BLOCK_ENTITIES.register("dj_table", () -> BlockEntityType.Builder
                    .of(DJTableBlockEntity::new, ModBlocks.DJ_TABLE.get())
                    .build(null));

    // Compartido por las cuatro variantes de luz de color.
    public static final Supplier<BlockEntityType<ColoredLightBlockEntity>> COLORED_LIGHT =
            BLOCK_ENTITIES.register("colored_light", () -> BlockEntityType.Builder
                    .of(ColoredLightBlockEntity::new, ModBlocks.RGB_LAMP.get(), ModBlocks.RGB_TORCH.get(), ModBlocks.RGB_WALL_TORCH.get(), ModBlocks.LIGHT_PANEL.get())
                    .build(null));

    public static final Supplier<BlockEntityType<DiscoSpotlightBlockEntity>> DISCO_SPOTLIGHT =
            BLOCK_ENTITIES.register("disco_spotlight", () -> BlockEntityType.Builder
                    .of(DiscoSpotlightBlockEntity::new, ModBlocks.DISCO_SPOTLIGHT.get())
                    .build(null));

    public static final Supplier<BlockEntityType<LaserBlockEntity>> LASER =
            BLOCK_ENTITIES.register("laser", () -> BlockEntityType.Builder
                    .of(LaserBlockEntity::new, ModBlocks.LASER.get())
                    .build(null));

    public static final Supplier<BlockEntityType<FloorPadBlockEntity>> FLOOR_PAD =
            BLOCK_ENTITIES.register("floor_pad", () -> BlockEntityType.Builder
                    .of(FloorPadBlockEntity::new, ModBlocks.FLOOR_PAD.get())
                    .build(null));

    public static final Supplier<BlockEntityType<DiscoBallBlockEntity>> DISCO_BALL =
            BLOCK_ENTITIES.register("disco_ball", () -> BlockEntityType.Builder
                    .of(DiscoBallBlockEntity::new, ModBlocks.DISCO_BALL.get())
                    .build(null));

    // Un solo tipo para las tres máquinas pirotécnicas.
    public static final Supplier<BlockEntityType<PyroMachineBlockEntity>> PYRO_MACHINE =
            BLOCK_ENTITIES.register("pyro_machine", () -> BlockEntityType.Builder
                    .of(PyroMachineBlockEntity::new,
                            ModBlocks.SMOKE_MACHINE.get(),
                            ModBlocks.FLAME_MACHINE.get(),
                            ModBlocks.CONFETTI_MACHINE.get())
                    .build(null));

    /**
     * Like the other single-block entries: one constructor reference, one owning block, and the
     * registry name here must be unique within the block-entity registry.
     */
    public static final Supplier<BlockEntityType<PyroControllerBlockEntity>> PYRO_CONTROLLER =
            BLOCK_ENTITIES.register("pyro_controller", () -> BlockEntityType.Builder
                    .of(PyroControllerBlockEntity::new, ModBlocks.PYRO_CONTROLLER.get())
                    .build(null));

    public static final Supplier<BlockEntityType<SpeakerBlockEntity>> SPEAKER =
            BLOCK_ENTITIES.register("speaker", () -> BlockEntityType.Builder
                    .of(SpeakerBlockEntity::new, ModBlocks.SPEAKER.get())
                    .build(null));

    /**
     * Added last, but field order only fixes the order of register calls, not any dependency; each
     * entry stands alone apart from its ModBlocks supplier.
     */
    public static final Supplier<BlockEntityType<LightControllerBlockEntity>> LIGHT_CONTROLLER =
            BLOCK_ENTITIES.register("light_controller", () -> BlockEntityType.Builder
                    .of(LightControllerBlockEntity::new, ModBlocks.LIGHT_CONTROLLER.get())
                    .build(null));
}
