package com.ixlerel.dev6716.app753457;

/**
 * Fills the track-info fields for one item, removes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1590204568_246cfa4089$17 implements TrackInfoCallback {
	
	final com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089 this$0;
	final com.ixlerel.dev6716.app753457.AudioItem val$item;
	
	Audioplayer_1590204568_246cfa4089$17(com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089 audioplayer1590204568246cfa4089, com.ixlerel.dev6716.app753457.AudioItem audioitem) {
		this$0 = audioplayer1590204568246cfa4089;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(com.ixlerel.dev6716.app753457.TrackInfo trackinfo) {
		this$0.removeDialog(3);
		
		this$0.clearTrackInfoViews();
		this$0.trackInfoTitle = val$item.title;
		// A null trackinfo still shows the dialog, with artist, album and year empty. Title and
		// description always come from the item.
		if ( trackinfo != null )
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.buildNowPlayingText();
		// The fields and the now-playing text are set before the views are updated and the dialog
		// is shown.
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoViews();
		this$0.showDialog(2);
	}
}
