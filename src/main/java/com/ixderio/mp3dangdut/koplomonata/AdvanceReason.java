/*
 * Passed to Playlist.advance; Audio99622's next button passes MANUAL.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Why a playlist moves to its next track: a user's skip, or the end of the current track.
 */
public enum AdvanceReason {
    MANUAL,
    COMPLETED
}
