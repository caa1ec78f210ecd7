/*
 * Failure path of the track-info request. It drops dialog 3 and shows a long toast, and leaves the
 * owner's track-info fields as they were.
 */
package com.ixlerel.dev6716.app753457;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1590204568_246cfa4089_TrackInfoFailure implements Runnable {
	
	final Audioplayer_1590204568_246cfa4089 owner;
	
	Audioplayer_1590204568_246cfa4089_TrackInfoFailure(Audioplayer_1590204568_246cfa4089 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
