package com.cylalix.light;

import java.util.Locale;

/**
 * Familia de la luz. Cada familia tiene su propia numeracion y puede controlarse
 * por separado; define ademas si se mueve y que variante extra admite.
 */
public enum LightType {
    /**
     * Constant order gives the byId ids and the order types are processed in ensureNumbers.
     * Reordering changes what stored ids mean.
     */
    SPOTLIGHT(true, VariantKind.NONE),
    LASER(true, VariantKind.LASER_RAYS),
    LAMP(false, VariantKind.NONE),
    TORCH(false, VariantKind.NONE),
    PANEL(false, VariantKind.NONE),
    FLOOR_PAD(false, VariantKind.PAD_PATTERN),
    DISCO_BALL(false, VariantKind.BALL_SPOTS);

    /** Clase de variante extra que admite una familia. */
    public enum VariantKind {
        /** Sin variante extra. */
        NONE,
        /** Variante de rayos del laser. */
        LASER_RAYS,
        /** Patron de la baldosa. */
        PAD_PATTERN,
        /** Variante de los spots de la bola. */
        BALL_SPOTS
    }

    private final boolean moving;
    private final VariantKind variantKind;

    LightType(boolean moving, VariantKind variantKind) {
        this.moving = moving;
        this.variantKind = variantKind;
    }

    /** Si la familia tiene giro/inclinacion (heads). */
    public boolean isMoving() {
        // True only for SPOTLIGHT and LASER.
        return moving;
    }

    /** Clase de variante extra de esta familia. */
    public VariantKind variantKind() {
        return variantKind;
    }

    /** Clave de traduccion del nombre del tipo. */
    public String translationKey() {
        return "dj_nightclub.light_type." + name().toLowerCase(Locale.ROOT);
    }

    public static LightType byId(int id) {
        LightType[] v = values();
        // Unknown ids fall back to LAMP.
        return id >= 0 && id < v.length ? v[id] : LAMP;
    }
}
