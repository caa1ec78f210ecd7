package com.ixlerel.dev6716.app753457;

/**
 * Forwards loader callbacks for one item to the player.
 */
final class TrackFetchListener implements AudioLoader.AudioLoadListener {
	final Audioplayer_1590204572_12b7db447d _this;
	final AudioItem item;

	TrackFetchListener(final Audioplayer_1590204572_12b7db447d _this, final AudioItem item) {
		this._this = _this;
		this.item = item;
	}

	@Override
	public final void onItemInfo(final ItemInfo itemInfo) {
		_this.handleItemFetched(item, itemInfo);
	}

	@Override
	public final void onItemError(final String url, final int errorCode) {
		// Only codes -3 and -1 record the URL in fetchError; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				_this.fetchError = url;
			}
		}
	}
}
