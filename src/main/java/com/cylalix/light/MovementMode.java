package com.cylalix.light;

import java.util.Locale;

public enum MovementMode {
    /** Sin movimiento. */
    STATIC,
    /** Auto: la luz se mueve siguiendo su patron. */
    AUTO,
    /** Musica: el movimiento sigue la musica. */
    MUSIC;

    public String translationKey() {
        return "dj_nightclub.movement." + name().toLowerCase(Locale.ROOT);
    }

    public static MovementMode byId(int id) {
        MovementMode[] values = values();
        // Unknown ids fall back to AUTO instead of throwing.
        return id >= 0 && id < values.length ? values[id] : AUTO;
    }

    public MovementMode next() {
        // Wraps around, so MUSIC.next() is STATIC.
        return values()[(ordinal() + 1) % values().length];
    }
}
