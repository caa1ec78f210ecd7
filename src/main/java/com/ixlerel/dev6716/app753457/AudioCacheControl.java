/*
 * Lets clients change the download cache's per-URI availability, status and progress, switch to
 * another cache by filename, and hear status changes through StatusListener.
 */
package com.ixlerel.dev6716.app753457;

/**
 * What a client may change in the download cache.
 */
public interface AudioCacheControl {

	interface StatusListener {
		void onChanged(String fromUri, CacheItem.Status status);
	}

	void setItemAvailable(String fromUri, boolean available);

	void setItemStatus(String fromUri, CacheItem.Status status);

	void setItemProgress(String fromUri, int progress);

	void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status);

	void switchCache(String filename);
}
