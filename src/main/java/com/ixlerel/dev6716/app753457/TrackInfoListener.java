package com.ixlerel.dev6716.app753457;

final class TrackInfoListener implements InfoCallback {
	final Audioplayer_1590204572_12b7db447d _this;
	final AudioItem item;

	TrackInfoListener(final Audioplayer_1590204572_12b7db447d _this, final AudioItem item) {
		this._this = _this;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		_this.removeDialog(3);
		_this.cancelSleepTimer();
		_this.trackTitle = item.title;
		if (trackInfo != null) {
			_this.artist = trackInfo.artist;
			_this.album = trackInfo.album;
			_this.genre = trackInfo.genre;
		} else {
			_this.artist = "";
			_this.album = "";
			_this.genre = "";
		}
		_this.trackComment = "";
		_this.trackPath = item.path;
		_this.setLoadedTrack();
		_this.infoReady = true;
		_this.playAfterPrepared();
		_this.showDialog(2);
	}
}
