/*
 * Stores one group lighting config and an ambient mode for a controller block. remember replaces
 * both and then calls sync. Saving flattens the LightConfig record into a nested "Group" compound
 * plus a top-level "Ambient" int, with enums stored by ordinal. Loading rebuilds the record from
 * those keys through each enum's byId.
 */
package com.cylalix.block.entity;

import com.cylalix.light.AmbientMode;
import com.cylalix.light.ColorMode;
import com.cylalix.light.LightColors;
import com.cylalix.light.LightConfig;
import com.cylalix.light.MovePattern;
import com.cylalix.light.MovementMode;
import com.cylalix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Master controller. Holds one shared {@link LightConfig} plus an ambient mode,
 * synced to clients.
 */
public class LightControllerBlockEntity extends SyncedBlockEntity {
    /**
     * Default group: on, magenta, intensity 80, cycling color, speed 1.0, AUTO movement, CIRCLE
     * pattern, pan 0, tilt 30 and beam width 8.
     */
    private LightConfig groupConfig = new LightConfig(
            true, LightColors.MAGENTA, 80, ColorMode.CYCLE, 1.0f, MovementMode.AUTO, MovePattern.CIRCLE, 0f, 30f, 8f);
    private AmbientMode ambient = AmbientMode.CUSTOM;

    public LightControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LIGHT_CONTROLLER.get(), pos, state);
    }

    public LightConfig getGroupConfig() { return groupConfig; }
    public AmbientMode getAmbient() { return ambient; }

    /** Stores the master config/ambient and pushes it to clients. */
    public void remember(LightConfig config, AmbientMode mode) {
        this.groupConfig = config;
        this.ambient = mode;
        // sync runs after both fields are assigned, so the pushed state has the new config and the
        // new ambient mode together.
        sync();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        CompoundTag g = new CompoundTag();
        g.putBoolean("On", groupConfig.on());
        g.putInt("Color", groupConfig.color());
        g.putInt("Intensity", groupConfig.intensity());
        // Ordinals tie saved data to enum declaration order, so reordering constants changes how
        // old saves load.
        g.putInt("ColorMode", groupConfig.colorMode().ordinal());
        g.putFloat("Speed", groupConfig.speed());
        g.putInt("Movement", groupConfig.movement().ordinal());
        g.putInt("Pattern", groupConfig.pattern().ordinal());
        g.putFloat("Pan", groupConfig.pan());
        g.putFloat("Tilt", groupConfig.tilt());
        g.putFloat("BeamWidth", groupConfig.beamWidth());
        tag.put("Group", g);
        tag.putInt("Ambient", ambient.ordinal());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without a "Group" compound the default config from the field initializer stays in place.
        if (tag.contains("Group")) {
            CompoundTag g = tag.getCompound("Group");
            groupConfig = new LightConfig(
                    g.getBoolean("On"), g.getInt("Color"), g.getInt("Intensity"),
                    ColorMode.byId(g.getInt("ColorMode")), g.getFloat("Speed"),
                    MovementMode.byId(g.getInt("Movement")), MovePattern.byId(g.getInt("Pattern")),
                    g.getFloat("Pan"), g.getFloat("Tilt"), g.getFloat("BeamWidth"));
        }
        // Ambient is read even when the key is absent; getInt then returns 0, so byId(0) decides
        // the mode.
        ambient = AmbientMode.byId(tag.getInt("Ambient"));
    }
}
