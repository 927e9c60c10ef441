/*
 * Names the states a playlist manager reports while loading, expanding and saving, including each
 * failed or cancelled end.
 */
package com.elvovex.sholawat_merdu_offline;

/**
 * The step a PlaylistManager is at, or how its last step ended.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_LOADING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
