package com.renvovik.eminemnewsongs;

/**
 * State of the playlist manager's last job (load, save or expand), persisted by
 * {@link Audio232259_PlaylistManager} so other components can read it without binding.
 */
public enum PlaylistStatus {
    /**
     * Each job has its in-progress state followed by its outcomes; saving has no cancelled
     * outcome.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING
}
