/*
 * Four coarse states the player reports: Preparing, Playing, Paused and Stopped.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Player state. The constants are mixed case because their names travel in the STATE broadcast
 * extra and in preferences, and are read back with valueOf.
 */
public enum PlaybackState {
    Preparing,
    Playing,
    Paused,
    Stopped
}
