package com.cylalix.dj;

/** Effect type of a deck's FX send. */
public enum DeckFx {
    NONE,
    ECHO,
    FLANGER,
    REVERB,
    GATE,
    CRUSH;

    /** Translation key for the effect's label, e.g. "dj_nightclub.fx.echo". */
    public String translationKey() {
        return "dj_nightclub.fx." + name().toLowerCase();
    }

    /**
     * An out-of-range id becomes NONE.
     */
    public static DeckFx byId(int id) {
        DeckFx[] v = values();
        return id >= 0 && id < v.length ? v[id] : NONE;
    }

    /**
     * Cycles through the effects, so CRUSH wraps back to NONE.
     */
    public DeckFx next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
