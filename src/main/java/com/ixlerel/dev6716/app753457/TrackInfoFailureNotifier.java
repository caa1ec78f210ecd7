package com.ixlerel.dev6716.app753457;

import android.widget.Toast;

final class TrackInfoFailureNotifier implements Runnable {
	final Audioplayer_1590204568_246cfa4089 _this;

	TrackInfoFailureNotifier(final Audioplayer_1590204568_246cfa4089 _this) {
		this._this = _this;
	}

	@Override
	public final void run() {
		_this.removeDialog(3);
		Toast.makeText(_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
