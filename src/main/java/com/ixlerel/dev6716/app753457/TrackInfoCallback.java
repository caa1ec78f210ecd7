/*
 * Single-method callback through which a track's tags are delivered.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Told a track's tags; a null info still shows the info dialog, with the tags empty.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
