/*
 * A Runnable that fills the owner's track-info fields from an AudioItem's own title and
 * description, blanks artist, album, year and shoutcast, rebuilds the now-playing text and
 * replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev6716.app753457;

final class TrackInfoApplier implements Runnable {
	final Audioplayer_1590204568_246cfa4089 owner;
	final AudioItem item;

	TrackInfoApplier(final Audioplayer_1590204568_246cfa4089 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		// The views are refreshed here from the cleared fields, before the new values below are
		// assigned.
		owner.updateTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.buildNowPlayingText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
