package com.cylalix.client.lighting;

import com.cylalix.block.DiscoSpotlightBlock;
import com.cylalix.block.LaserBlock;
import com.cylalix.block.entity.DiscoSpotlightBlockEntity;
import com.cylalix.block.entity.LaserBlockEntity;
import com.cylalix.client.audio.AudioAnalysis;
import com.cylalix.config.CylaLixConfig;
import com.cylalix.light.MovePattern;
import com.cylalix.light.MovementMode;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Shared orientation + beam math for the spotlight and laser, used by both renderers. */
public final class SpotlightAnimator {
    private SpotlightAnimator() {}

    /** The mount axis of a runtime fixture. */
    public static Direction axis(DiscoSpotlightBlockEntity spot) {
        BlockState state = spot.getBlockState();
        // A laser reads its own FACING property first. A block with neither property is treated as
        // mounted UP.
        if (spot instanceof LaserBlockEntity && state.hasProperty(LaserBlock.FACING)) {
            return state.getValue(LaserBlock.FACING);
        }
        if (state.hasProperty(DiscoSpotlightBlock.FACING)) {
            return state.getValue(DiscoSpotlightBlock.FACING);
        }
        return Direction.UP;
    }

    /** World position of the fixture's pivot, pulled a little off the block centre. */
    public static Vec3 pivot(DiscoSpotlightBlockEntity spot) {
        Vec3 center = Vec3.atCenterOf(spot.getBlockPos());
        if (spot instanceof LaserBlockEntity) {
            // The laser's pivot is offset against the mount axis instead of along it.
            Direction facing = axis(spot);
            return center.add(
                    facing.getStepX() * -0.125, facing.getStepY() * -0.125, facing.getStepZ() * -0.125);
        }
        Direction facing = axis(spot);
        // A spotlight's pivot sits 0.125 blocks out along the mount axis.
        return center.add(facing.getStepX() * 0.125, facing.getStepY() * 0.125, facing.getStepZ() * 0.125);
    }

    /** Current beam direction from the tweened angles around the mount axis. */
    public static Vec3 direction(DiscoSpotlightBlockEntity spot) {
        Direction facing = axis(spot);
        Vec3 mount = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());

        // Two unit vectors spanning the plane perpendicular to the mount axis: pan turns around
        // the axis, tilt leans away from it.
        Vec3 east;
        Vec3 toward;
        // Floor and ceiling mounts use the world X and Z axes. Wall mounts use straight down and
        // the vector perpendicular to both the mount and down.
        if (facing.getAxis() == Direction.Axis.Y) {
            east = new Vec3(1, 0, 0);
            toward = new Vec3(0, 0, 1);
        } else {
            toward = new Vec3(0, -1, 0);
            east = mount.cross(toward);
        }

        float pan = spot.clientYaw * Mth.DEG_TO_RAD;
        float tilt = spot.clientTilt * Mth.DEG_TO_RAD;
        // Tilt 0 points along the mount axis. At tilt 90, pan 0 points along toward and pan 90
        // along east. The three basis vectors are orthonormal, so the result has unit length.
        return mount
                .scale(Mth.cos(tilt))
                .add(east.scale(Mth.sin(pan) * Mth.sin(tilt)))
                .add(toward.scale(Mth.cos(pan) * Mth.sin(tilt)));
    }

    /**
     * Unit directions for every ray of a laser, in world space. The rays fan out around the beam
     * direction; a scan fans them horizontally, other patterns across the mount axis plane.
     */
    public static Vec3[] laserRays(LaserBlockEntity laser) {
        Vec3 dir = direction(laser);
        Direction facing = axis(laser);
        Vec3 mount = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());

        int count = laser.rays();
        // A scan crosses with world up, so its rays fan out horizontally. Other patterns cross
        // with the mount axis.
        Vec3 spread = laser.getPattern() == MovePattern.SCAN
                ? dir.cross(new Vec3(0, 1, 0))
                : dir.cross(mount);
        // Degenerate cross product (beam parallel to the reference): pick a fixed fallback.
        if (spread.lengthSqr() < 1.0e-4) spread = facing.getAxis() == Direction.Axis.Y ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        spread = spread.normalize();

        // The half-angle is beam width × 2.4 degrees, capped at 60. Width 10 gives 24 degrees, and
        // width 30 is capped.
        float maxHalfAngle = Math.min(60f, laser.getBeamWidth() * 2.4f) * Mth.DEG_TO_RAD;
        Vec3[] out = new Vec3[count];
        for (int i = 0; i < count; i++) {
            // Spread evenly across -angle..+angle around the central direction.
            float t = count == 1 ? 0f : (((float) i) / (count - 1) * 2f - 1f);
            float angle = maxHalfAngle * t;
            out[i] = dir.scale(Mth.cos(angle)).add(spread.scale(Mth.sin(angle))).normalize();
        }
        return out;
    }

    /**
     * Advances head motion and re-raycasts each beam at most once per game tick.
     */
    public static void update(DiscoSpotlightBlockEntity spot, double seconds, Level level) {
        long now = System.nanoTime();
        // Elapsed time is capped at 0.25 s so a stall does not jump the phase. The first call
        // counts as 0.
        double elapsed = spot.clientLastNanos == 0 ? 0 : Math.min(0.25, (now - spot.clientLastNanos) / 1.0e9);
        spot.clientLastNanos = now;

        // The pattern is never given less than 10 degrees of tilt.
        float beamTilt = Math.max(10f, spot.getTilt());
        // A fixture that is off returns to its stored pan and tilt.
        MovementMode mode = spot.isOn() ? spot.getMovementMode() : MovementMode.STATIC;
        switch (mode) {
            case STATIC -> {
                // A held angle: no phase to advance, the head just sits where it is aimed.
                spot.clientYaw = spot.getPan();
                spot.clientTilt = spot.getTilt();
            }
            case AUTO -> {
                // The AUTO phase comes from the absolute clock, while MUSIC accumulates it,
                // because there the rate varies each frame.
                spot.clientPhase = seconds * spot.getSpeed() * 0.12;
                spot.getPattern().evaluate(spot.clientPhase, spot.seed(), beamTilt, TMP);
                spot.clientYaw = TMP[0] + spot.getPan();
                spot.clientTilt = TMP[1];
            }
            case MUSIC -> {
                // Advance by the playing music's energy: louder passages and beats sweep the
                // beams faster. Without music the head falls back to a slow drift.
                AudioAnalysis music = MusicContext.near(spot.getBlockPos());
                // Silence drives at 0.25. Level 0.5 with pulse 0.4 gives 0.3 + 0.6 + 0.6 = 1.5.
                double drive = music.isSilent() ? 0.25 : 0.3 + music.level() * 1.2 + music.beatPulse() * 1.5;
                spot.clientPhase += elapsed * spot.getSpeed() * 0.12 * drive;
                spot.getPattern().evaluate(spot.clientPhase, spot.seed(), beamTilt, TMP);
                spot.clientYaw = TMP[0] + spot.getPan();
                spot.clientTilt = TMP[1];
            }
            default -> {}
        }

        long tick = level.getGameTime();
        // A negative length means the beam has never been measured, which forces the first cast
        // even within the same tick.
        if (spot.clientBeamLength >= 0 && tick == spot.clientLastRaycast) return;
        spot.clientLastRaycast = tick;

        int maxRange = CylaLixConfig.MAX_BEAM_LENGTH.get();
        Vec3 origin = pivot(spot);
        if (spot instanceof LaserBlockEntity laser) {
            Vec3[] rays = laserRays(laser);
            // The length array is reallocated only when the ray count changes.
            if (laser.clientRayLengths.length != rays.length) laser.clientRayLengths = new float[rays.length];
            for (int i = 0; i < rays.length; i++) {
                // Start a little way out along each ray, so the cast doesn't start inside
                // the emitter block.
                laser.clientRayLengths[i] = clip(level, origin.add(rays[i].scale(0.2)), rays[i], maxRange);
            }
            // The middle ray's length serves as the representative value.
            spot.clientBeamLength = rays.length > 0 ? laser.clientRayLengths[rays.length / 2] : 0f;
        } else {
            Vec3 dir = direction(spot);
            float len = clip(level, origin.add(dir.scale(0.45)), dir, maxRange);
            // Each tick halves the gap to the new hit, so going from 10 to 20 reads 15, then 17.5.
            spot.clientBeamLength = spot.clientBeamLength < 0 ? len : Mth.lerp(0.5f, spot.clientBeamLength, len);
        }
    }

    /** Shared, allocation-free scratch for angle evaluation. */
    private static final float[] TMP = new float[2];

    /** Distance to the first solid block along the ray, or {@code max} for a clear line. */
    public static float clip(Level level, Vec3 from, Vec3 dir, float max) {
        // dir is expected to be unit length so that max is measured in blocks.
        Vec3 to = from.add(dir.scale(max));
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.MISS) return max;
        // Distance is measured from the offset start point, not from the pivot.
        return (float) hit.getLocation().distanceTo(from);
    }
}
