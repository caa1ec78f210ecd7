/*
 * Names each stage of loading, expanding and saving a playlist, with UNKNOWN before any request.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Where a playlist manager's last request stands. The managers keep the name in their
 * preferences, so a constant must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
