package com.cylalix.dj;

/** An order a player sends to a deck. */
public enum DeckAction {
    PLAY,
    PAUSE,
    STOP,
    SEEK,
    LOAD_LOCAL,
    LOAD_YOUTUBE,
    EJECT,
    LOAD_URL,
    SET_TEMPO;

    /**
     * Ids are ordinals, so the constant order is the id mapping. An out-of-range id becomes STOP.
     */
    public static DeckAction byId(int id) {
        DeckAction[] v = values();
        return id >= 0 && id < v.length ? v[id] : STOP;
    }
}
