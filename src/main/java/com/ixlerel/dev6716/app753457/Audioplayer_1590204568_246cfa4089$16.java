package com.ixlerel.dev6716.app753457;

/**
 * Fetch listener bound to one AudioItem. A loaded result is passed to fetchTrackInfo together with
 * that item.
 */
final class Audioplayer_1590204568_246cfa4089$16 implements StreamMetadataTask.FetchListener {
	
	final com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089 this$0;
	final com.ixlerel.dev6716.app753457.AudioItem val$item;
	
	Audioplayer_1590204568_246cfa4089$16(com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089 audioplayer1590204568246cfa4089, com.ixlerel.dev6716.app753457.AudioItem audioitem) {
		this$0 = audioplayer1590204568246cfa4089;
		val$item = audioitem;
	}
	
	@Override
	public final void onAudioLoaded(FetchResult result) {
		this$0.fetchTrackInfo(val$item, result);
	}
	
	@Override
	public final void onAudioError(String html, int errorType) {
        // Only error types -3 and -1 keep the HTML in lastBadHtml; all other errors are ignored.
        if ( errorType == -3 
        	|| errorType == -1 )
        {
			this$0.lastBadHtml = html;
		}
	}
}
