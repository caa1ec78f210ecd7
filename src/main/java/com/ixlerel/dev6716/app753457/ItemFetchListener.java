/*
 * Passes a metadata fetch result for one AudioItem to the owner's onTrackInfoFetched; on an error
 * with status -3 or -1 it stores the URL in the owner's lastBadHtml, and other error statuses are
 * ignored.
 */
package com.ixlerel.dev6716.app753457;

final class ItemFetchListener implements StreamMetadataTask.FetchListener {

    ItemFetchListener(final Audioplayer_1590204568_246cfa4089 owner, final AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onAudioLoaded(final FetchResult result) {
        outer.onTrackInfoFetched(item, result);
    }

    @Override
    public final void onAudioError(final String url, final int status) {
        if (status == -3 || status == -1) {
            outer.lastBadHtml = url;
        }
    }

    final Audioplayer_1590204568_246cfa4089 outer;
    private final AudioItem item;
}
