// Stand-in for Minecraft 1.21.1 (not the real game): an entity with position, rotation, box, fire ticks and UUID.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private static int nextId;

    private final EntityType<?> type;
    private final Level level;
    private final int id = ++nextId;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public Level level() { return level; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    protected float getEyeHeight() { return type.getHeight() * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    /**
     * The partial tick is ignored, so this is always the current eye position; the game
     * interpolates between the previous and current tick's position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    /** Unit vector of the look direction from the rotations (yaw 0 = south, pitch 90 = down). */
    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored; the game builds this vector from rotations interpolated by
        // it.
        float pitch = xRot * Mth.DEG_TO_RAD, yaw = -yRot * Mth.DEG_TO_RAD;
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }

    public AABB getBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    /**
     * The movement left after the box hits colliding blocks (full cubes) and the given shapes: Y first, then the larger of
     * X and Z, then the other.
     */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape s : shapes) boxes.addAll(s.toAabbs());
        // Each block that blocks motion counts as a full cube and the entity argument goes unused;
        // the game collides with each block's own collision shape, and with the world border for
        // an entity near it.
        int x0 = Mth.floor(Math.min(box.minX, box.minX + movement.x)), x1 = Mth.floor(Math.max(box.maxX, box.maxX + movement.x));
        int y0 = Mth.floor(Math.min(box.minY, box.minY + movement.y)), y1 = Mth.floor(Math.max(box.maxY, box.maxY + movement.y));
        int z0 = Mth.floor(Math.min(box.minZ, box.minZ + movement.z)), z1 = Mth.floor(Math.max(box.maxZ, box.maxZ + movement.z));
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.getBlockState(p).blocksMotion()) boxes.add(new AABB(p));
                }
        double dx = movement.x, dy = movement.y, dz = movement.z;
        dy = clip(boxes, box, 1, dy);
        box = box.move(0, dy, 0);
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst) { dz = clip(boxes, box, 2, dz); box = box.move(0, 0, dz); }
        dx = clip(boxes, box, 0, dx);
        box = box.move(dx, 0, 0);
        if (!zFirst) dz = clip(boxes, box, 2, dz);
        return new Vec3(dx, dy, dz);
    }

    private static double clip(List<AABB> boxes, AABB box, int axis, double d) {
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        for (AABB b : boxes) {
            double[] blo = {b.minX, b.minY, b.minZ}, bhi = {b.maxX, b.maxY, b.maxZ};
            boolean overlaps = true;
            for (int a = 0; a < 3; a++)
                if (a != axis && (bhi[a] <= lo[a] + 1e-7 || blo[a] >= hi[a] - 1e-7)) overlaps = false;
            if (!overlaps) continue;
            if (d > 0 && blo[axis] >= hi[axis] - 1e-7) d = Math.min(d, blo[axis] - hi[axis]);
            else if (d < 0 && bhi[axis] <= lo[axis] + 1e-7) d = Math.max(d, bhi[axis] - lo[axis]);
        }
        return d;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public boolean isOnFire() { return remainingFireTicks > 0; }

    /** Plain entities take no damage. */
    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }

    /** One game tick: while burning, 1 damage each second (every 20th fire tick). */
    public void tick() {
        // Only the fire countdown runs here; the game's tick also moves the entity and does its
        // other per-tick work.
        if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0) hurt(level.damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
    }
}
