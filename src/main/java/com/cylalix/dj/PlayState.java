/*
 * Playback states of a deck; byId falls back to STOPPED.
 */
package com.cylalix.dj;

public enum PlayState {
    STOPPED,
    PLAYING,
    PAUSED;

    public static PlayState byId(int id) {
        PlayState[] v = values();
        return id >= 0 && id < v.length ? v[id] : STOPPED;
    }
}
