/*
 * Holds what a metadata fetch found: status, four listener counts, bitrate and song title. Every
 * field is final and set once in the constructor. empty() hands out a single shared all-zero
 * instance with an empty title.
 */
package com.ixlerel.dev6716.app753457;

/**
 * What a metadata task found for one track: the song title, and for a live stream the figures of
 * its SHOUTcast status page. A task that could not reach its source gives the one shared empty()
 * result, which the screen tells apart by identity.
 */
public class FetchResult {
	/**
	 * Created once, so empty() always returns the same reference. A separately constructed
	 * all-zero result is a different object and would not match.
	 */
	private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

	/** The stream's status: 0 when its source is offline, 1 when it is online. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	public FetchResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The result of a task that found nothing.
	 */
	public static FetchResult empty() {
		return EMPTY;
	}

	/**
	 * The song title the metadata gives, "" when none.
	 */
	public String getSongTitle() {
		// A null title given to the constructor is turned into "" here, so callers never receive
		// null.
		return songTitle != null ? songTitle : "";
	}
}
