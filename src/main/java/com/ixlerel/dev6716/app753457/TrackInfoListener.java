package com.ixlerel.dev6716.app753457;

final class TrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1590204568_246cfa4089 _this;
	final AudioItem item;

	TrackInfoListener(final Audioplayer_1590204568_246cfa4089 _this, final AudioItem item) {
		this._this = _this;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		_this.removeDialog(3);
		_this.clearTrackInfoViews();
		_this.trackInfoTitle = item.title;
		if (trackInfo != null) {
			_this.trackInfoArtist = trackInfo.artist;
			_this.trackInfoAlbum = trackInfo.album;
			_this.trackInfoYear = trackInfo.year;
		} else {
			_this.trackInfoArtist = "";
			_this.trackInfoAlbum = "";
			_this.trackInfoYear = "";
		}
		_this.trackInfoShoutcast = "";
		_this.trackInfoDescription = item.description;
		_this.buildNowPlayingText();
		_this.showingTrackInfo = true;
		_this.updateTrackInfoViews();
		_this.showDialog(2);
	}
}
