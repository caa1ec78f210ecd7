/*
 * Background task that reads the tags of one asset track by pointing a MediaMetadataRetriever at
 * the asset's byte range and delegating the reading itself to RemoteMetadataTask.readResult.
 */
package com.ixlerel.dev6716.app753457;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags with MediaMetadataRetriever from its AssetFileDescriptor, which the
 * task closes when done.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetMetadataTask(TrackInfoCompletionListener listener) {
		super(listener);
	}

	@Override
	protected FetchResult doInBackground(AssetFileDescriptor... params) {
		// No descriptor gives an empty result without creating a retriever.
		if (params == null || params.length == 0 || params[0] == null)
			return FetchResult.empty();
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the asset's range inside the package file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return RemoteMetadataTask.readResult(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return FetchResult.empty();
		} finally {
			// Runs on success and failure alike, so the retriever is always released.
			RemoteMetadataTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
