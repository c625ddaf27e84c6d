package com.gallenix.pjmilenia;

/**
 * The state of a playlist manager service, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant strands any state already saved under the old name.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVED,
    ERROR_SAVING
}
