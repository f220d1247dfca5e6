package com.cylalix.dj;

public enum SourceType {
    NONE,
    LOCAL_FILE,
    YOUTUBE,
    /** A direct audio URL (audio file or live stream). */
    URL;

    /**
     * Saved by ordinal, so the constant order matters. An unknown id becomes NONE.
     */
    public static SourceType byId(int id) {
        SourceType[] v = values();
        return id >= 0 && id < v.length ? v[id] : NONE;
    }
}
