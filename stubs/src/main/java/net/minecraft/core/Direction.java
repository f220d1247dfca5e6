// Stand-in for Minecraft 1.21.1 (not the real game): the six block faces with their steps, axes and horizontal helpers.
package net.minecraft.core;

import net.minecraft.util.Mth;
import org.joml.Quaternionf;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int stepX, stepY, stepZ, data2d;

    Direction(int x, int y, int z, int data2d) { stepX = x; stepY = y; stepZ = z; this.data2d = data2d; }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }
    public float toYRot() { return (data2d & 3) * 90f; }
    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }
    /** The rotation taking +Y (UP) onto this direction; horizontal ones are SOUTH's turned about Y. */
    public Quaternionf getRotation() {
        float half = (float) Math.PI / 2;
        return switch (this) {
            case UP -> new Quaternionf();
            case DOWN -> new Quaternionf().rotationX((float) Math.PI);
            default -> new Quaternionf().rotationY((float) Math.toRadians(stepX * 90 + (stepZ < 0 ? 180 : 0))).rotateX(half);
        };
    }
    public static Direction fromYRot(double yRot) { return BY_2D[Mth.floor(yRot / 90.0 + 0.5) & 3]; }

    @Override public String toString() { return getName(); }

    public enum Axis {
        X, Y, Z;
        public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
        public boolean isHorizontal() { return this != Y; }
        @Override public String toString() { return getName(); }
    }
}
