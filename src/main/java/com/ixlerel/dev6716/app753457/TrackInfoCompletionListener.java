/*
 * Single-method listener that receives a finished metadata task's FetchResult.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Told on the main thread when a TrackInfoTask has its result.
 */
public interface TrackInfoCompletionListener {
	void onTrackInfoReady(FetchResult result);
}
