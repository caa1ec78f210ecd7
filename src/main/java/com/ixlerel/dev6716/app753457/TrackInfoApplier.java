package com.ixlerel.dev6716.app753457;

final class TrackInfoApplier implements Runnable {
	final Audioplayer_1590204572_12b7db447d _this;
	final AudioItem item;

	TrackInfoApplier(final Audioplayer_1590204572_12b7db447d _this, final AudioItem item) {
		this._this = _this;
		this.item = item;
	}

	@Override
	public final void run() {
		_this.removeDialog(3);
		_this.cancelSleepTimer();
		_this.playAfterPrepared();
		_this.trackTitle = item.title;
		_this.artist = "";
		_this.album = "";
		_this.genre = "";
		_this.trackComment = "";
		_this.trackPath = item.path;
		_this.setLoadedTrack();
		_this.infoReady = true;
		_this.showDialog(2);
	}
}
