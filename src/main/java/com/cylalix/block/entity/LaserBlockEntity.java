package com.cylalix.block.entity;

import com.cylalix.light.LightType;
import com.cylalix.light.MovePattern;
import com.cylalix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Disco Laser: a multi-beamed disco spotlight. Inherits the moving-head
 * movement from {@link DiscoSpotlightBlockEntity} and has {@link #rays()} beams.
 */
public class LaserBlockEntity extends DiscoSpotlightBlockEntity {
    public static final int DEFAULT_RAYS = 6;

    /** Client-side per-ray beam lengths. */
    public float[] clientRayLengths = new float[0];

    public LaserBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LASER.get(), pos, state);
        setVariant(DEFAULT_RAYS);       // variant field repurposed as the ray count
        setPattern(MovePattern.SWEEP);
        // Laser defaults override the spotlight defaults but still pass through its clamps. Width
        // 14 lies inside 2..25.
        setTilt(25f);
        setBeamWidth(14f);
        setIntensity(100);
    }

    @Override
    public LightType lightType() { return LightType.LASER; }

    /**
     * The ray count is read from the variant and always held to 1..16. A variant of 0 gives 1 ray
     * and 20 gives 16.
     */
    public int rays() { return Math.max(1, Math.min(16, getVariant())); }

    @Override public float colorRadius() { return 2.0f; }

    @Override
    public AABB getRenderBoundingBox() {
        // Cull to the block's own region, independent of beam length.
        return new AABB(worldPosition).inflate(0.6);
    }
}
