package com.mivorio.dev230101.app298732;

/**
 * What the playlist manager last did with the playlist. The names are stored in
 * SharedPreferences and sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * The names are stored and sent, so renaming or removing a constant breaks names already
     * saved; add new constants instead.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
