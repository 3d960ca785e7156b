/*
 * Names the states a playlist passes through while it is loaded, expanded and saved, each with its
 * own success, failure and cancel state.
 */
package com.cyrevik.abuali_anasheeds;

/**
 * The playlist manager's persisted status, stored by name.
 */
public enum PlaylistStatus {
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
