package com.cylalix.light;

import java.util.Locale;

/**
 * Como obtiene la luz su color.
 */
public enum ColorMode {
    /** Color fijo. */
    FIXED,
    /** Ciclo automatico: el arcoiris completo. */
    CYCLE,
    /** Reacciona a la musica. */
    MUSIC,
    /** Estrobo: encendido y apagado rapido. */
    STROBE,
    /** Encendido/apagado a velocidad ajustable, color fijo. */
    BLINK,
    /** MUSIC + el filtro de estrobo encendido a la vez. */
    MUSIC_STROBE;

    /** Intervalo de parpadeo en ms para una velocidad (minimo 0.05). */
    public static int blinkIntervalMs(float speed) {
        // Speeds below 0.05 count as 0.05, which caps the interval at 20000 ms. For example, speed
        // 2.5 gives 400 ms.
        return Math.round(1000F / Math.max(LightConfig.MIN_SPEED, speed));
    }

    /** Inversa de {@link #blinkIntervalMs}: velocidad para un intervalo en ms. */
    public static float speedForBlinkInterval(int ms) {
        // Intervals below 1 ms count as 1. Because the other direction rounds, a round trip may
        // not return the exact speed.
        return 1000F / Math.max(1, ms);
    }

    /** Clave de traduccion del nombre del modo. */
    public String translationKey() {
        return "dj_nightclub.color_mode." + name().toLowerCase(Locale.ROOT);
    }

    public static ColorMode byId(int id) {
        ColorMode[] v = values();
        return id >= 0 && id < v.length ? v[id] : FIXED;
    }

    /** Siguiente modo ciclicamente. */
    public ColorMode next() {
        ColorMode[] v = values();
        // Wraps around, so MUSIC_STROBE is followed by FIXED.
        return v[(ordinal() + 1) % v.length];
    }
}
