/*
 * Lists the statuses a playlist manager can report; since stored values are read back by name,
 * renaming a constant makes earlier saved values unreadable.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Status of a playlist manager. The name is stored in the manager's preferences under "STATUS" and
 * sent in the STATUS broadcast extra, and read back with valueOf.
 */
public enum CacheError {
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
