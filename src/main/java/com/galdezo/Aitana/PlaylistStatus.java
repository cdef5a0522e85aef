/*
 * A plain enum with no fields or methods: in-progress states, results, errors and cancellations
 * for the load, expand and save steps, plus UNKNOWN.
 */
package com.galdezo.Aitana;

/**
 * The outcome of the last load, expand or save that a playlist manager ran. The managers keep its
 * name in their shared preferences, so the screens can read it from any context.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    EXPANDED,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
