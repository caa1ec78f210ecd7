/*
 * Fetches a remote track's title and bitrate: doInBackground points a MediaMetadataRetriever at
 * the URL, readResult turns its tags into a FetchResult, and release frees the retriever whether
 * or not reading succeeded. Any failure gives FetchResult.empty().
 */
package com.ixlerel.dev6716.app753457;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags with MediaMetadataRetriever from its URL.
 */
class RemoteMetadataTask extends TrackInfoTask<String> {

	RemoteMetadataTask(TrackInfoCompletionListener listener) {
		super(listener);
	}

	@Override
	protected FetchResult doInBackground(String... params) {
		if (params == null || params.length == 0 || params[0] == null)
			return FetchResult.empty();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that takes a web address.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readResult(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return FetchResult.empty();
		} finally {
			release(retriever);
		}
	}

	/**
	 * The song title (METADATA_KEY_TITLE, "" when none) and the bitrate in kbit/s (0 when the
	 * metadata has none) of a retriever whose data source is set.
	 */
	static FetchResult readResult(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		int kbps = 0;
		if (bitrate != null) {
			try {
				// The tag is in bit/s and integer division truncates, so "128000" gives 128 and
				// "999" gives 0.
				kbps = Integer.parseInt(bitrate.trim()) / 1000;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// The status and four listener counts of FetchResult mean nothing for a file and are all
		// 0; only bitrate and title are set.
		return new FetchResult(0, 0, 0, 0, 0, kbps, title != null ? title : "");
	}

	/**
	 * Frees the retriever's native resources; release() declares an IOException on newer SDKs.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
