package com.cylalix.block.entity;

import com.cylalix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Holds transient client state that drives the speaker's "pump" animation. */
public class SpeakerBlockEntity extends BlockEntity {
    /** Client-side pump amount. Not persisted. */
    public float clientPump;

    /**
     * Nothing is saved or synced. clientPump starts at 0 each time the entity is created.
     */
    public SpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPEAKER.get(), pos, state);
    }
}
