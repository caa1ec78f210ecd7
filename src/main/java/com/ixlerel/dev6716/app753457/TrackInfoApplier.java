package com.ixlerel.dev6716.app753457;

final class TrackInfoApplier implements Runnable {
	final Audioplayer_1590204568_246cfa4089 _this;
	final AudioItem item;

	TrackInfoApplier(final Audioplayer_1590204568_246cfa4089 _this, final AudioItem item) {
		this._this = _this;
		this.item = item;
	}

	@Override
	public final void run() {
		_this.removeDialog(3);
		_this.clearTrackInfoViews();
		_this.updateTrackInfoViews();
		_this.trackInfoTitle = item.title;
		_this.trackInfoArtist = "";
		_this.trackInfoAlbum = "";
		_this.trackInfoYear = "";
		_this.trackInfoShoutcast = "";
		_this.trackInfoDescription = item.description;
		_this.buildNowPlayingText();
		_this.showingTrackInfo = true;
		_this.showDialog(2);
	}
}
