/*
 * Wraps File.delete in an AsyncTask so the callback receives the Boolean outcome. Only the first
 * path passed to execute is used, and any further paths are ignored.
 */
package com.ixlerel.dev6716.app753457;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute(path) off the main thread, then tells the callback
 * on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Gives false without touching the file system when there is no path or the first path is
		// null. Otherwise it returns File.delete's answer, which is also false when nothing was
		// there to delete.
		return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null callback lets the task run without reporting its result.
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
