/*
 * Lists the states for loading, expanding and saving a playlist, each phase with its own outcomes,
 * plus UNKNOWN.
 */
package com.fenmeno.songs.ikhits;

/** Where the PlaylistManager's work on a playlist stands. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
