/*
 * Lists the load, expand and save phases. Each phase has a running step and its end states: done,
 * error or cancelled, plus FRESH, STALE and NOT_FOUND for loading.
 */
package com.tormeren.ozuna_piano_music;

/**
 * The steps a playlist manager stores in its preferences and sends in its STATUS extras.
 */
public enum LoadStatus {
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
