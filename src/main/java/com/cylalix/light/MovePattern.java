package com.cylalix.light;

import java.util.Locale;

import net.minecraft.util.Mth;

public enum MovePattern {
    SWEEP,
    CIRCLE,
    FIGURE_EIGHT,
    WAVE,
    RANDOM,
    SCAN;

    private static final double SCAN_DOWN = 10.0;

    public String translationKey() {
        return "dj_nightclub.pattern." + name().toLowerCase(Locale.ROOT);
    }

    public static MovePattern byId(int id) {
        MovePattern[] values = values();
        // Unknown ids fall back to SWEEP instead of throwing.
        return id >= 0 && id < values.length ? values[id] : SWEEP;
    }

    public MovePattern next() {
        // Wraps around, so SCAN.next() is SWEEP.
        return values()[(ordinal() + 1) % values().length];
    }

    /**
     * @param phase progreso en ciclos completos
     * @param seed  semilla por luz (desfase del patron y valores del patron RANDOM)
     * @param out   [0]=yaw en grados, [1]=tilt en grados
     */
    public void evaluate(double phase, long seed, float maxTilt, float[] out) {
        double t = phase * Math.PI * 2.0;
        // The phase offset comes from the seed's low 8 bits and spans 0 to 2π, so lights sharing a
        // pattern fall out of step. A low byte of 0 or 255 gives the same offset.
        double off = (seed & 0xFFL) / 255.0 * Math.PI * 2.0;
        switch (this) {
            case SWEEP:
                out[0] = (float) (Math.sin(t + off) * 70.0);
                out[1] = maxTilt * 0.75f;
                break;
            case CIRCLE:
                out[0] = (float) Math.toDegrees(t + off);
                out[1] = maxTilt * 0.6f;
                break;
            case FIGURE_EIGHT:
                out[0] = (float) (Math.sin(t + off) * 60.0);
                out[1] = (float) (maxTilt * (0.45 + 0.4 * Math.sin(2.0 * (t + off))));
                break;
            case WAVE:
                out[0] = (float) Math.toDegrees(t * 0.5 + off);
                out[1] = (float) (maxTilt * (0.5 + 0.45 * Math.sin(t * 3.0 + off)));
                break;
            case RANDOM: {
                // Dos objetivos aleatorios por ciclo; se interpola entre ellos con smoothstep.
                long step = (long) Math.floor(phase * 2.0);
                double frac = phase * 2.0 - step;
                double s = frac * frac * (3.0 - 2.0 * frac);
                float yawA = hash(seed, step) * 360.0f;
                float yawB = hash(seed, step + 1L) * 360.0f;
                // XOR with a constant gives tilt a hash stream separate from yaw. Tilt stays
                // within 0.2 to 1.0 times maxTilt.
                float tiltA = (0.2f + 0.8f * hash(seed ^ 0x5DEECE66DL, step)) * maxTilt;
                float tiltB = (0.2f + 0.8f * hash(seed ^ 0x5DEECE66DL, step + 1L)) * maxTilt;
                // wrapDegrees takes the short way round. From 350 to 10 this turns +20 rather than
                // -340, so yaw can leave 0..360.
                out[0] = yawA + Mth.wrapDegrees(yawB - yawA) * (float) s;
                out[1] = Mth.lerp((float) s, tiltA, tiltB);
                break;
            }
            case SCAN: {
                // Barrido lateral con una inclinacion minima fija hacia abajo; la amplitud se
                // calcula para que la inclinacion total no supere maxTilt.
                double halfArc = Math.toRadians(Math.min(SCAN_DOWN, maxTilt));
                // Chosen so tilt at full swing equals maxTilt. For maxTilt 45: 0.7071 / 0.9848 =
                // 0.718, and amp is about 44.1 degrees. If maxTilt is 10 or less, amp is 0 and the
                // head holds still.
                double maxX = Math.cos(Math.toRadians(maxTilt)) / Math.cos(halfArc);
                double amp = Math.acos(Math.max(-1.0, Math.min(1.0, maxX)));
                // Eight sweeps per cycle.
                double scanPhase = t * 8.0;
                double theta = amp * Math.sin(scanPhase);
                double x = Math.sin(theta) * Math.cos(halfArc);
                double y = Math.sin(halfArc);
                out[0] = (float) Math.toDegrees(Math.atan2(x, y));
                out[1] = (float) Math.toDegrees(
                        Math.acos(Math.max(-1.0, Math.min(1.0, Math.cos(theta) * Math.cos(halfArc)))));
                break;
            }
        }
    }

    /** Hash pseudo-aleatorio en [0, 1) a partir de semilla y paso. */
    private static float hash(long seed, long step) {
        long h = seed * 0x9E3779B97F4A7C15L + step * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        // The top 24 bits divided by 2^24 give a float in [0, 1) that never rounds up to 1.
        return (h >>> 40) / 16777216f;
    }
}
