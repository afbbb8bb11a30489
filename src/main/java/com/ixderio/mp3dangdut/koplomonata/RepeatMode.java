/*
 * Three repeat behaviours. PlaylistFileTask saves them by name, so renaming a constant makes
 * existing saved playlists fail to load.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * What happens at the end of a track or of the list: stop at the end, replay the track, or wrap
 * around. Stored by name() under the REPEAT_MODE preference.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
