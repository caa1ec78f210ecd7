package com.ixlerel.dev6716.app753457;

/**
 * Shows the track-info dialog with only the item's title and description, leaving every other
 * field empty.
 */
final class Audioplayer_1590204568_246cfa4089$18 implements Runnable {
	
	final com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089 this$0;
	final com.ixlerel.dev6716.app753457.AudioItem val$item;
	
	Audioplayer_1590204568_246cfa4089$18(com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089 audioplayer1590204568246cfa4089, com.ixlerel.dev6716.app753457.AudioItem audioitem) {
		this$0 = audioplayer1590204568246cfa4089;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		
		this$0.clearTrackInfoViews();
		// The views are refreshed right after clearing, before the fields below are assigned.
		this$0.updateTrackInfoViews();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.buildNowPlayingText();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
