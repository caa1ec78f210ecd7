/*
 * Opens dialog 2 for the captured item without consulting any TrackInfo. It clears the owner's
 * fields, refreshes the views and fills the title and description from the item. The remaining
 * fields get empty strings.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Shows the track-info dialog with only the item's title and description, leaving every other
 * field empty.
 */
final class Audioplayer_1590204568_246cfa4089_TrackInfoFallback implements Runnable {
	
	final Audioplayer_1590204568_246cfa4089 owner;
	final AudioItem item;
	
	Audioplayer_1590204568_246cfa4089_TrackInfoFallback(Audioplayer_1590204568_246cfa4089 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.clearTrackInfoFields();
		// The views are refreshed right after clearing, before the fields below are assigned.
		owner.updateTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The text is built from the values just assigned, so artist, album and year come out
		// empty.
		owner.buildNowPlayingText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
