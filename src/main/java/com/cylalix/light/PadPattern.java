package com.cylalix.light;

import java.util.Locale;

import net.minecraft.util.Mth;

/**
 * Patrones de coreografia de las baldosas: para una posicion (x,z) y una fase animada
 * devuelven un corrimiento de color (hue) y un brillo.
 */
public enum PadPattern {
    /** Tablero de ajedrez que alterna al ritmo de la fase. */
    CHECKER,
    /** Onda que recorre el piso a lo largo del eje x. */
    WAVE,
    /** Anillos desde la esquina de cada celda de 16x16. */
    RIPPLE,
    /** Persecucion: franjas diagonales encendidas que avanzan. */
    CHASE,
    /** Destellos al azar. */
    SPARKLE,
    /** Color plano, sin coreografia. */
    SOLID;

    public String translationKey() {
        return "dj_nightclub.pad_pattern." + name().toLowerCase(Locale.ROOT);
    }

    public static PadPattern byId(int id) {
        PadPattern[] values = values();
        return id >= 0 && id < values.length ? values[id] : CHECKER;
    }

    /**
     * Evalua la intensidad en una baldosa. {@code phase} = ciclos acumulados.
     * @param out [0]=corrimiento de hue, [1]=brillo (0..1)
     */
    public void evaluate(int x, int z, double phase, float[] out) {
        switch (this) {
            case CHECKER: {
                // Tile parity XOR cycle parity. floor keeps negative phases alternating correctly,
                // and & 1 gives the right parity for negative coordinates.
                boolean on = (((x + z) & 1) == 1) ^ (((long) Math.floor(phase)) & 1L) == 1L;
                out[0] = on ? 0.5f : 0.0f;
                out[1] = 1.0f;
                break;
            }
            case WAVE: {
                double w = Math.sin(x * 0.7 - phase * Math.PI);
                out[0] = (float) (x * 0.05 + phase * 0.05);
                out[1] = (float) (0.25 + 0.75 * (w * 0.5 + 0.5));
                break;
            }
            case RIPPLE: {
                // x & 15 maps negative coordinates into 0..15 too, so the rings repeat per 16x16
                // cell. d ranges from 0 to about 21.2.
                double d = Math.sqrt((double) (x & 15) * (x & 15) + (double) (z & 15) * (z & 15));
                double w = Math.sin(d * 0.9 - phase * Math.PI * 1.5);
                out[0] = (float) (d * 0.04);
                out[1] = (float) (0.20 + 0.80 * Math.max(0.0, w));
                break;
            }
            case CHASE: {
                // Java % keeps the dividend's sign, so a negative remainder is shifted into [0,
                // 2). Stripes are lit for the first quarter of each period.
                double p = ((x + z) * 0.25 - phase) % 2.0;
                if (p < 0.0) {
                    p += 2.0;
                }
                out[0] = (float) ((x + z) * 0.03);
                out[1] = p < 0.5 ? 1.0f : 0.12f;
                break;
            }
            case SPARKLE: {
                long step = (long) Math.floor(phase * 2.0);
                // The same tile and step always give the same sparkle, and it changes twice per
                // cycle.
                long h = x * 73856093L ^ z * 19349663L ^ step * 83492791L;
                h ^= h >>> 17;
                h *= 0xED5AD4BBL;
                h ^= h >>> 11;
                float r = (h & 0xFFFFL) / 65535.0f;
                out[0] = r;
                // About 40% of tiles are lit at a time.
                out[1] = r > 0.6f ? 1.0f : 0.08f;
                break;
            }
            case SOLID:
            default:
                out[0] = 0.0f;
                out[1] = 1.0f;
                break;
        }
        // The final clamp covers every pattern, including future ones.
        out[1] = Mth.clamp(out[1], 0.0f, 1.0f);
    }
}
