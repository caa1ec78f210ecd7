/*
 * Holds the track list, the current index and the repeat and shuffle modes. next() and previous()
 * move through the tracks in play order. PlaylistBuilder collects tracks from string arrays,
 * expands remote .m3u entries over HTTP, and can be cancelled from another thread. build() copies
 * the collected items into a new Playlist. PlaylistStorage writes a playlist with its modes and
 * current index to a JSON file; to read it back, call load() first and then readPlaylist().
 */
package com.ixlerel.dev6716.app753457;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player's list of tracks with its current track and play modes. The play order is a
 * permutation of the track indices, reshuffled by shuffle() and followed in SHUFFLE mode.
 */
public class Playlist {

	private static final String TAG = "Playlist";

	public enum RepeatMode {OFF, ALL_TRACKS, ONE_TRACK}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RefreshMode {AUTOMATIC}

	/**
	 * Why the player moves on: the user asked for it, or the track came to its end.
	 */
	public enum AdvanceReason {MANUAL, TRACK_ENDED}

	/**
	 * Counts playlists constructed in this process; it is read only by logState.
	 */
	private static int builtCount;

	public String id;
	public String title;
	public String author;
	public String description;
	public String category;
	public String artwork;
	public String folder;
	public String ownerClassName;
	public RefreshMode refreshMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * Copied from the builder, so later changes to the builder do not reach this playlist. No
	 * method of this class adds or removes items, so order stays a permutation of 0 to size-1.
	 */
	private final List<AudioItem> items;
	/**
	 * Each index appears exactly once. In SEQUENTIAL mode this list is not consulted, and a
	 * track's position equals its index.
	 */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * -1 means no current track. In both modes positionOf(-1) is -1, so next() starts at position
	 * 0, and previous() computes -2, which then wraps or clamps.
	 */
	private int currentIndex = -1;

	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		author = builder.author;
		description = builder.description;
		category = builder.category;
		artwork = builder.artwork;
		folder = builder.folder;
		ownerClassName = builder.ownerClassName;
		refreshMode = builder.refreshMode;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		items = new ArrayList<>(builder.items);
		// The order starts as the identity, so tracks 0, 1, 2 give [0, 1, 2]. It is shuffled only
		// when the builder asked for SHUFFLE.
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		if (shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
		builtCount++;
	}

	static void logState() {
		Log.d(TAG, "playlists built: " + builtCount);
	}

	/**
	 * True when the types array names a remote playlist, which EXPAND replaces with its tracks.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Pairs are checked only up to the shorter array, so a type with no matching file entry is
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST)
				return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		// Out-of-range indices, including -1, give null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match, so when a track appears twice the later copies are never
			// found.
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Exact, case-sensitive comparison; the first track with that uri wins.
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// No range check is made. An invalid value is stored as given, and getCurrentItem then
		// returns null.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order and returns its index, or returns -1 and stays when
	 * there is none. A track that ends under ONE_TRACK plays again; ALL_TRACKS wraps to the start.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty())
			return -1;
		// ONE_TRACK repeats only when the track ended; a MANUAL next still advances. An invalid
		// current index skips the repeat and advances normally.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK &&
				isValidIndex(currentIndex))
			return currentIndex;
		// Example, SHUFFLE with order [2, 0, 1] and current index 0: positionOf gives 1, so
		// position is 2 and the new current index is order[2] = 1. Past the end, OFF and ONE_TRACK
		// return -1 and leave currentIndex unchanged.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order; before the first one it wraps under ALL_TRACKS
	 * and otherwise stays on the first.
	 */
	public int previous() {
		if (items.isEmpty())
			return -1;
		// Example, SEQUENTIAL with current index 0: position -1 becomes size-1 under ALL_TRACKS
		// and 0 otherwise. So on a non-empty list previous never returns -1.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		currentIndex = indexAt(position);
		return currentIndex;
	}

	private int positionOf(int index) {
		// In SHUFFLE this is a linear search, and an index missing from order, such as -1, gives
		// -1.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	public void shuffle() {
		// Only the order changes. currentIndex still points at the same track, which now sits at a
		// new position in play order.
		Collections.shuffle(order);
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the play orders element by element; playlists of different sizes never match.
		return other != null && order.equals(other.order);
	}

	/**
	 * The same playlist: the same id, whatever its tracks.
	 */
	public boolean isSameAs(Playlist other) {
		// A playlist with a null id is not the same as any other, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks in the same places.
	 */
	public boolean isEqualTo(Playlist other) {
		// Checking id and size first lets the loop index other.items without going out of range.
		if (!isSameAs(other) || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Builds a playlist from the track arrays. An expandable entry, a remote .m3u file, is fetched
	 * and replaced by the entries it lists. cancel() may come from another thread while
	 * addTracks runs.
	 */
	public static class PlaylistBuilder {
		private enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		public String id = "";
		public String title = "";
		public String author = "";
		public String description = "";
		public String category = "";
		public String artwork = "";
		public String folder = "";
		public String ownerClassName;
		public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so that a cancel() from another thread is seen by the loops in addTracks and
		 * readM3u at their next check.
		 */
		private volatile State state = State.PENDING;

		public PlaylistBuilder(Context context) {
			// The id defaults to "" and the title comes from the activity-title string resource.
			this("", context.getString(R.string.Audioplayer_1590204568_246cfa4089_activity_title));
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// Only the first call moves PENDING to RUNNING; a FAILED or CANCELLED state is left as
			// it is.
			if (state == State.PENDING)
				state = State.RUNNING;
			// All four arrays are read at index i, so titles, descriptions and types must each be
			// at least as long as files. Cancellation is checked before every entry.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.parse(types[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					// Example: an entry titled "Radio" whose .m3u lists three addresses adds
					// "Radio 1", "Radio 2" and "Radio 3" as FILE tracks. All three share that
					// entry's description.
					List<String> entries = readM3u(files[i]);
					for (int k = 0; k < entries.size(); k++) {
						items.add(new AudioItem(entries.get(k), titles[i] + " " + (k + 1),
								descriptions[i], AudioItem.Type.FILE));
					}
				} catch (IOException e) {
					Log.w(TAG, "Unable to expand " + files[i], e);
					// A failure that comes after a cancel keeps CANCELLED. Otherwise the state
					// becomes FAILED and the remaining entries are still added, but build() will
					// then return null.
					if (!isCancelled())
						state = State.FAILED;
				}
			}
			return this;
		}

		/**
		 * One entry a line; blank lines and lines starting with '#' are skipped, and a relative
		 * entry is taken against the playlist's own address.
		 */
		private List<String> readM3u(String address) throws IOException {
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			List<String> entries = new ArrayList<>();
			try {
				// Only 200 counts as success; any other code throws an IOException.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				// Cancellation is checked on every line, and a cancel returns the entries read so
				// far.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#"))
						entries.add(new URL(url, line).toString());
				}
				reader.close();
			} finally {
				connection.disconnect();
			}
			return entries;
		}

		/**
		 * Returns null when the builder was cancelled or an expandable entry could not be read.
		 */
		public Playlist build() {
			// An empty item list still builds. Each call makes a new Playlist from the same items,
			// so build() may be called more than once.
			if (state == State.CANCELLED || state == State.FAILED)
				return null;
			state = State.DONE;
			return new Playlist(this);
		}

		public void cancel() {
			// This overrides any state, including DONE. A playlist already built is not affected.
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Keeps a playlist in a JSON file in the app's files folder. load reads the file and its
	 * timestamp, readPlaylist then makes the playlist. The state may be set to CANCELLED from
	 * another thread while a load runs.
	 */
	public static class PlaylistStorage {
		public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		/**
		 * Public and volatile so another thread can set CANCELLED directly; load checks it after
		 * every buffer.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * Filled by load from the file's "timestamp" field, the milliseconds-since-epoch value
		 * that save wrote.
		 */
		public long timestamp;

		/**
		 * Only save reads this field. A storage made with the no-argument constructor is for load
		 * and readPlaylist.
		 */
		private final Playlist playlist;
		/**
		 * Set by load, so readPlaylist requires a successful load before it.
		 */
		private JSONObject json;

		public PlaylistStorage() {
			this(null);
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that is no playlist throws an
		 * IOException and leaves the storage FAILED.
		 */
		public void load(Context context, String name) throws IOException {
			state = LoadState.RUNNING;
			InputStream in = context.openFileInput(name);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled())
					text.write(buffer, 0, count);
			} finally {
				in.close();
			}
			// On cancel the partial text is discarded and json keeps its previous value.
			if (isCancelled())
				return;
			try {
				json = new JSONObject(text.toString("UTF-8"));
				// getLong throws when "timestamp" is missing, so valid JSON without that field is
				// still rejected as not a playlist.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Not a playlist: " + name, e);
			}
		}

		public Playlist readPlaylist(Context context) throws IOException {
			try {
				PlaylistBuilder builder = new PlaylistBuilder(context);
				builder.id = json.getString("id");
				builder.title = json.getString("title");
				builder.author = json.getString("author");
				builder.description = json.getString("description");
				builder.category = json.getString("category");
				builder.artwork = json.getString("artwork");
				builder.folder = json.getString("folder");
				// ownerClassName is optional and may come back null. Every other field is
				// required, and a missing one fails the whole read.
				builder.ownerClassName = json.optString("ownerClassName", null);
				// valueOf throws IllegalArgumentException for an unknown name, which is caught
				// below as not a playlist.
				builder.refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
							track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.getString("artist");
					item.album = track.getString("album");
					item.year = track.getString("year");
					builder.items.add(item);
				}
				// build() cannot return null here, because this builder never ran addTracks and is
				// still PENDING. The play order is not stored, so a SHUFFLE playlist comes back
				// with a fresh random order.
				Playlist result = builder.build();
				// The saved index is restored as written, without checking it against the number
				// of tracks.
				result.setCurrentIndex(json.getInt("currentIndex"));
				// A cancel during the read keeps the state CANCELLED, but the playlist is still
				// returned.
				if (!isCancelled())
					state = LoadState.DONE;
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Not a playlist", e);
			}
		}

		public void save(Context context, String name) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONObject out = new JSONObject();
				// Every save stamps the current time, which load later exposes as timestamp.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("author", playlist.author);
				out.put("description", playlist.description);
				out.put("category", playlist.category);
				out.put("artwork", playlist.artwork);
				out.put("folder", playlist.folder);
				// A null ownerClassName leaves the key out, and readPlaylist's optString then
				// reads it back as null.
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("refreshMode", playlist.refreshMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				// The private currentIndex field can be read directly because PlaylistStorage is
				// nested in Playlist.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("type", item.type.name());
					tracks.put(track);
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces the contents of any existing file of that name in the
				// app's files folder.
				FileOutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					file.write(out.toString().getBytes("UTF-8"));
				} finally {
					file.close();
				}
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unable to write the playlist", e);
			}
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}
	}
}
