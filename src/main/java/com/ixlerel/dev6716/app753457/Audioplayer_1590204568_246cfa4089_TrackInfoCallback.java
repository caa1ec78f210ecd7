/*
 * Copies a fetched TrackInfo into the owner's six track-info fields for the captured item, then
 * swaps dialog 3 for dialog 2. Every field the callback writes is given a value here, so none
 * keeps a value from an earlier item.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Fills the track-info fields for one item, removes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1590204568_246cfa4089_TrackInfoCallback implements TrackInfoCallback {
	
	final Audioplayer_1590204568_246cfa4089 owner;
	final AudioItem item;
	
	Audioplayer_1590204568_246cfa4089_TrackInfoCallback(Audioplayer_1590204568_246cfa4089 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Removing dialog 3 first means it is already gone when dialog 2 opens at the end.
		owner.removeDialog(3);
		
		owner.clearTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// A null trackinfo still shows the dialog, with artist, album and year empty. Title and
		// description always come from the item.
		if ( trackinfo != null )
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is emptied whatever trackinfo holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after all six fields are assigned, so the text is built from this item's values.
		owner.buildNowPlayingText();
		// The fields and the now-playing text are set before the views are updated and the dialog
		// is shown.
		owner.showingTrackInfo = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}
