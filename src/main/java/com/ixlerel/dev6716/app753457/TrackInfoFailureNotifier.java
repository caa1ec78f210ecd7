/*
 * A Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text; the owner must be a Context because Toast.makeText is given it.
 */
package com.ixlerel.dev6716.app753457;

import android.widget.Toast;

final class TrackInfoFailureNotifier implements Runnable {
	final Audioplayer_1590204568_246cfa4089 owner;

	TrackInfoFailureNotifier(final Audioplayer_1590204568_246cfa4089 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
