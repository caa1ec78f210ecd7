/*
 * Generic AsyncTask base: each subclass picks its own parameter type and computes a FetchResult in
 * doInBackground, and the base hands it over.
 */
package com.ixlerel.dev6716.app753457;

import android.os.AsyncTask;

/**
 * Common base of the metadata tasks: the subclass fetches a FetchResult in the background, and it
 * is handed to the listener on the main thread. A cancelled task delivers nothing, because
 * AsyncTask then calls onCancelled instead of onPostExecute.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, FetchResult> {
	private final TrackInfoCompletionListener listener;

	TrackInfoTask(TrackInfoCompletionListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(FetchResult result) {
		// A null listener is allowed, and the result is then dropped.
		if (listener != null)
			listener.onTrackInfoReady(result);
	}
}
