/*
 * Sends the outcome of one metadata fetch back to the owning activity. A loaded result goes to
 * onTrackInfoFetched together with the item captured here. An error of one of two types stores its
 * text in the owner's lastBadHtml field.
 */
package com.ixlerel.dev6716.app753457;

/**
 * Fetch listener bound to one AudioItem. A loaded result is passed to onTrackInfoFetched together
 * with that item.
 */
final class Audioplayer_1590204568_246cfa4089_FetchListener implements StreamMetadataTask.FetchListener {
	
	final Audioplayer_1590204568_246cfa4089 owner;
	/**
	 * Set once in the constructor, so every result is paired with the item this fetch was started
	 * for.
	 */
	final AudioItem item;
	
	Audioplayer_1590204568_246cfa4089_FetchListener(Audioplayer_1590204568_246cfa4089 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onAudioLoaded(FetchResult result) {
		owner.onTrackInfoFetched(item, result);
	}
	
	@Override
	public final void onAudioError(String html, int errorType) {
        // Only error types -3 and -1 keep the HTML in lastBadHtml; all other errors are ignored.
        if ( errorType == -3 
        	|| errorType == -1 )
        {
			owner.lastBadHtml = html;
		}
	}
}
