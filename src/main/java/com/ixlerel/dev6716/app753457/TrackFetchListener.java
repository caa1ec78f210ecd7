/*
 * Connects a StreamMetadataTask fetch for one AudioItem back to its
 * Audioplayer_1590204568_246cfa4089 owner: a successful result is passed with the item to
 * onTrackInfoFetched, and two error codes store the failing URL in the owner's lastBadHtml.
 */
package com.ixlerel.dev6716.app753457;

final class TrackFetchListener implements StreamMetadataTask.FetchListener {
	final Audioplayer_1590204568_246cfa4089 owner;
	final AudioItem item;

	TrackFetchListener(final Audioplayer_1590204568_246cfa4089 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onAudioLoaded(final FetchResult itemInfo) {
		owner.onTrackInfoFetched(item, itemInfo);
	}

	@Override
	public final void onAudioError(final String url, final int errorCode) {
		// Only codes -3 and -1 record the URL in lastBadHtml; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				owner.lastBadHtml = url;
			}
		}
	}
}
