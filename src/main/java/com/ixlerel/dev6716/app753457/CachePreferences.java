/*
 * Static switches for the download cache. Each getter returns a constant true, so no caller's
 * check ever turns a feature off.
 */
package com.ixlerel.dev6716.app753457;

/**
 * The download cache's settings. The app has no settings screen for them, so they are all on:
 * tracks may be downloaded, downloads are kept, and queued tracks are downloaded automatically.
 */
public class CachePreferences {

	/**
	 * The private constructor keeps the class from being instantiated outside itself.
	 */
	private CachePreferences() {
	}

	static boolean isDownloadAllowed() {
		return true;
	}

	static boolean isKeepDownloadsEnabled() {
		return true;
	}

	static boolean isAutoDownloadEnabled() {
		return true;
	}
}
