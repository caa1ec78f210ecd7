/*
 * Holds one track's address, text tags and Type, with helpers that decide whether a track may be
 * shared or downloaded and when two items count as the same track. writeToParcel and CREATOR
 * handle the seven fields in one fixed order, so the two must change together.
 */
package com.ixlerel.dev6716.app753457;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so the screen can keep it in its saved state and hand it
 * to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types named in the playlist's types array: an asset shipped with the app, a remote
	 * file, a live stream, or a remote .m3u playlist that expands into tracks.
	 */
	public enum Type {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Type parse(String name) {
			// Trimmed and uppercased with Locale.US, so " stream " parses as STREAM; an unknown
			// name throws IllegalArgumentException from valueOf.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Returned by empty(), so every caller gets this one object.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Only a web address means something to whoever the text is shared with.
	 */
	public boolean isUriShareable() {
		return !isAsset() && isWebUri();
	}

	public boolean isDownloadable() {
		// Only FILE tracks at an http or https address qualify; assets, streams and playlists
		// never do.
		return type == Type.FILE && isWebUri();
	}

	private boolean isWebUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * The same track: the same address and title.
	 */
	public boolean isSameAs(AudioItem other) {
		// Description, artist, album, year and type play no part in the comparison.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same, but null and an item do not.
		return a == b || (a != null && a.isSameAs(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The three strings are read in writeToParcel's order, and the type given here is
			// replaced by the stored one below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// The type is read back by its enum name, as written in writeToParcel.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
