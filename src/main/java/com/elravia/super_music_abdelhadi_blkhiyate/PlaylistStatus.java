package com.elravia.super_music_abdelhadi_blkhiyate;

/**
 * What a playlist manager last did with its playlist; the name is kept in preferences and sent in
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The names are stored in preferences, so renaming a constant leaves stored values that no
     * longer match any constant.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING;

    /** True while a load, an expansion or a save is under way. */
    boolean isBusy() {
        return this == LOADING || this == EXPANDING || this == SAVING;
    }
}
