/*
 * Has a single constant, so every playlist uses automatic expansion.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * How a playlist's entries are expanded. Passed to PlaylistBuilder.setSource; nothing reads it back.
 */
public enum ExpandMode {
    AUTOMATIC
}
