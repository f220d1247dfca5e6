// Stand-in for Mojang's math helpers (not the real library): rotation axes producing JOML quaternions.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis XP = axis(new Vector3f(1, 0, 0));
    Axis YP = axis(new Vector3f(0, 1, 0));
    Axis ZP = axis(new Vector3f(0, 0, 1));

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }

    private static Axis axis(Vector3f v) { return r -> new Quaternionf().rotationAxis(r, v); }
}
