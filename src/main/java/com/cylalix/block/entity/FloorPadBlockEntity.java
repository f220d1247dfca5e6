/*
 * Sets up a floor pad colored light that starts as magenta, cycling, checker-patterned and at
 * intensity 85. Its pattern lives in the base class's variant integer as a PadPattern ordinal and
 * is read back through PadPattern.byId.
 */
package com.cylalix.block.entity;

import com.cylalix.light.ColorMode;
import com.cylalix.light.LightColors;
import com.cylalix.light.LightType;
import com.cylalix.light.PadPattern;
import com.cylalix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class FloorPadBlockEntity extends ColoredLightBlockEntity {
    public FloorPadBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FLOOR_PAD.get(), pos, state);
        setColor(LightColors.MAGENTA);
        setColorMode(ColorMode.CYCLE);
        setVariant(PadPattern.CHECKER.ordinal());
        setIntensity(85);
    }

    @Override
    public LightType lightType() { return LightType.FLOOR_PAD; }

    public PadPattern pattern() { return PadPattern.byId(getVariant()); }

    /**
     * Fixed radius, independent of intensity.
     */
    @Override
    public float colorRadius() { return 3.5f; }
}
