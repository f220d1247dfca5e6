/*
 * Enumerates the three pyrotechnic effects, each with a default pulse length in ticks (SMOKE 60 =
 * 3 s, FLAME 20 = 1 s, CONFETTI 40 = 2 s), a translation key built from the lowercased constant
 * name, and lookup by ordinal.
 */
package com.cylalix.pyro;

import java.util.Locale;

public enum PyroType {
    SMOKE(60),
    FLAME(20),
    CONFETTI(40);

    private final int defaultPulseTicks;

    PyroType(int defaultPulseTicks) {
        this.defaultPulseTicks = defaultPulseTicks;
    }

    /**
     * Duración por defecto del pulso, en ticks (20 ticks = 1 s).
     */
    public int defaultPulseTicks() {
        return defaultPulseTicks;
    }

    public String translationKey() {
        return "dj_nightclub.pyro_type." + name().toLowerCase(Locale.ROOT);
    }

    public static PyroType byId(int id) {
        PyroType[] values = values();
        // Ids are ordinals, so reordering the constants changes them; byId(1) gives FLAME, while 3
        // or -1 fall back to SMOKE instead of throwing.
        return id >= 0 && id < values.length ? values[id] : SMOKE;
    }
}
