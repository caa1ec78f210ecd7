/*
 * Copies a TrackInfo result for one AudioItem into the owner's track-info fields, taking title and
 * description from the item and artist, album and year from the result, then rebuilds the
 * now-playing text, refreshes the views and shows dialog 2 in place of dialog 3.
 */
package com.ixlerel.dev6716.app753457;

final class TrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1590204568_246cfa4089 owner;
	final AudioItem item;

	TrackInfoListener(final Audioplayer_1590204568_246cfa4089 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.buildNowPlayingText();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}
