/*
 * Two play orders; renaming a constant makes stored preference values unreadable.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Order in which a playlist plays: list order, or the playlist's shuffled order. Stored by name()
 * under the PLAYLIST_MODE preference.
 */
public enum PlayMode {
    SEQUENTIAL,
    SHUFFLE
}
