/*
 * Mutable record for one cached track. A new item starts with status NONE, empty file and temp
 * names, zero progress and saved false.
 */
package com.ixlerel.dev6716.app753457;

/**
 * One entry of the download cache: the state of one track's download and of its playback.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Every caller of empty() receives this same object rather than a fresh one.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * True while the downloaded file is there to play.
	 */
	public boolean saved;
	/**
	 * The file's name in the cache folder.
	 */
	public String fileName = "";
	public Status status = Status.NONE;
	public int progress;
	public String tempPath = "";

	static CacheItem empty() {
		return EMPTY;
	}
}
