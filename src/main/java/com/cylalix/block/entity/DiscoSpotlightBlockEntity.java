/*
 * Keeps the saved aim and motion settings of a moving spotlight (movement mode, pattern, pan,
 * tilt, beam width) on top of the colored light base, plus public client-side fields for animation
 * and beam length. Each setter normalizes its input: null enums and NaN floats reset to the field
 * defaults, pan is wrapped and tilt and width are clamped. Loading goes through these setters, so
 * saved values pass the same checks. Saving writes them into a nested "Spot" compound, with enums
 * stored by ordinal.
 */
package com.cylalix.block.entity;

import com.cylalix.light.LightConfig;
import com.cylalix.light.LightType;
import com.cylalix.light.MovePattern;
import com.cylalix.light.MovementMode;
import com.cylalix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class DiscoSpotlightBlockEntity extends ColoredLightBlockEntity {
    /**
     * These defaults match the fallbacks the setters use for null or NaN input.
     */
    private MovementMode movementMode = MovementMode.AUTO;
    private MovePattern pattern = MovePattern.SWEEP;
    private float pan = 0f;
    private float tilt = 30f;
    private float beamWidth = 8f;

    /**
     * Client-side animation state is not written by saveAdditional, so it starts over whenever the
     * entity is created again.
     */
    public double clientPhase;
    /** Last client animation step time, in nanos. */
    public long clientLastNanos;
    public float clientYaw;
    public float clientTilt;
    /** Cached beam length for client rendering; -1 until computed. */
    public float clientBeamLength = -1f;
    public long clientLastRaycast;

    public DiscoSpotlightBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.DISCO_SPOTLIGHT.get(), pos, state);
    }

    protected DiscoSpotlightBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public LightType lightType() { return LightType.SPOTLIGHT; }

    public MovementMode getMovementMode() { return movementMode; }
    public MovePattern getPattern() { return pattern; }
    public float getPan() { return pan; }
    public float getTilt() { return tilt; }
    public float getBeamWidth() { return beamWidth; }

    public void setMovementMode(MovementMode m) { this.movementMode = m == null ? MovementMode.AUTO : m; }
    public void setPattern(MovePattern p) { this.pattern = p == null ? MovePattern.SWEEP : p; }
    /**
     * Mth.wrapDegrees folds the angle into the range -180 to 180, so 270 is stored as -90.
     */
    public void setPan(float v) { this.pan = Float.isNaN(v) ? 0f : Mth.wrapDegrees(v); }
    /**
     * NaN is checked first because clamping alone would let NaN through; a tilt of 120 becomes
     * LightConfig.MAX_TILT if that is lower.
     */
    public void setTilt(float v) { this.tilt = Float.isNaN(v) ? 30f : Mth.clamp(v, 0f, LightConfig.MAX_TILT); }
    public void setBeamWidth(float v) { this.beamWidth = Float.isNaN(v) ? 8f : Mth.clamp(v, LightConfig.MIN_BEAM_WIDTH, LightConfig.MAX_BEAM_WIDTH); }

    /**
     * A fixed value per block position, so the same block always gets the same seed. Its low bits,
     * which set the pattern's phase, come from x, y and z alike.
     */
    public long seed() { return worldPosition.hashCode() * 31L + 17L; }

    /**
     * Radius grows linearly with intensity: 0 gives 2.0, 50 gives 4.0 and 100 gives 6.0.
     */
    @Override public float colorRadius() { return 2.0f + (getIntensity() / 100f) * 4f; }

    public AABB getRenderBoundingBox() {
        // Inflating the one-block box by 1.0 on every side gives a 3x3x3 region around the block.
        return new AABB(worldPosition).inflate(1.0);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        CompoundTag s = new CompoundTag();
        // Enums are saved by ordinal, so reordering MovementMode or MovePattern constants changes
        // what existing saves load as.
        s.putInt("Movement", movementMode.ordinal());
        s.putInt("Pattern", pattern.ordinal());
        s.putFloat("Pan", pan);
        s.putFloat("Tilt", tilt);
        s.putFloat("BeamWidth", beamWidth);
        tag.put("Spot", s);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without a "Spot" compound the fields keep their constructor defaults.
        if (tag.contains("Spot")) {
            CompoundTag s = tag.getCompound("Spot");
            // If byId yields null, the setter falls back to AUTO, and likewise to SWEEP for the
            // pattern.
            setMovementMode(MovementMode.byId(s.getInt("Movement")));
            setPattern(MovePattern.byId(s.getInt("Pattern")));
            setPan(s.getFloat("Pan"));
            setTilt(s.getFloat("Tilt"));
            setBeamWidth(s.getFloat("BeamWidth"));
        }
    }
}
