package com.rennonor.djopus.fulloffline;

/**
 * Status of the playlist managers' last LOAD, EXPAND or SAVE, kept by name in their preferences
 * and sent by name in their broadcasts.
 */
public enum ErrorStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
