package com.ixlerel.dev6716.app753457;

/**
 * Passes fetch results for one item to the owner, and records the URL for two status codes.
 */
final class ItemFetchListener implements FetchService.FetchListener {

    ItemFetchListener(final Audioplayer_1590204573_f815069fd4 owner, final AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final FetchResult result) {
        outer.onFetchResult(item, result);
    }

    @Override
    public final void onStatus(final String url, final int status) {
        // Only statuses -3 and -1 store the URL on the owner. All other statuses are ignored.
        if (status == -3 || status == -1) {
            outer.fetchUrl = url;
        }
    }

    final Audioplayer_1590204573_f815069fd4 outer;
    private final AudioItem item;
}
