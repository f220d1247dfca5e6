/*
 * Gives the pyro controller block a synced block entity of its own registered type, with no extra
 * state or behavior.
 */
package com.cylalix.block.entity;

import com.cylalix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Synced block entity of the pyro controller. */
public class PyroControllerBlockEntity extends SyncedBlockEntity {
    public PyroControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PYRO_CONTROLLER.get(), pos, state);
    }
}
