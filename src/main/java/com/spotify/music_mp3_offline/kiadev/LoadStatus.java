package com.spotify.music_mp3_offline.kiadev;

/**
 * What a playlist manager is doing, or how its last request ended. The managers store its name
 * in shared preferences and broadcast it.
 */
enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
