/*
 * Has one constant, so every player streams its audio.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * How the player gets its audio. Its ordinal travels as the PLAYER_TYPE extra and preference, so
 * STREAM, the default, stays first.
 */
public enum PlayerType {
	STREAM
}
