/*
 * STREAM is the only mode the player has.
 */
package com.ixlerel.dev6716.app753457;

/**
 * How the player gets its tracks: STREAM plays them from their addresses.
 */
public enum PlayerType {
	STREAM
}
