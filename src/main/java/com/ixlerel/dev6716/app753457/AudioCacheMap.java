/*
 * Keeps per-URL download records in an insertion-ordered LinkedHashMap bounded by capacity, saves
 * them as JSON and derives stable file names for downloads. Every mutator follows one pattern:
 * under the lock it fetches or creates the item through obtainItem, which may evict the oldest
 * entries into a local list, and after leaving the lock deleteDropped removes their files and
 * notifyStatus calls the listener, so disk work and listener code never run while the lock is
 * held. Readers get copies rather than live items.
 */
package com.ixlerel.dev6716.app753457;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's index: one CacheItem per track URL, kept in the order the URLs were first
 * added, so that when the capacity is reached the oldest entry is dropped together with its
 * downloaded file. The downloaded files of all maps live in one cache folder. The index is saved
 * to and loaded from a JSON file in the app's files folder. Every access is synchronized, because
 * a saver or loader works on a worker thread while the main thread changes the map.
 */
public class AudioCacheMap {

	/**
	 * Told when dropping an entry deleted (or failed to delete) its downloaded file.
	 */
	public interface CacheDeleteListener {
		void onDelete(String fromUri, String toPath, boolean success);
	}

	/**
	 * A map with nothing in it, for callers that need a map before a real one exists.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * The folder downloads go to. Static because maps are built before any Context is at hand;
	 * set by AudioCacheService.onCreate, or by load/save when still unset.
	 */
	private static volatile File cacheDirectory;

	/**
	 * Called with (fromUri, status) whenever an item's status changes.
	 */
	public volatile AudioCacheControl.StatusListener statusListener;
	/**
	 * Read once into a local before each use, since another thread may replace it.
	 */
	public volatile CacheDeleteListener deleteListener;

	/**
	 * addItem evicts once the count reaches this value; a capacity of 0 or less still lets one
	 * entry in, because eviction stops when the map is empty.
	 */
	private final int capacity;
	/**
	 * Insertion-ordered, so iteration starts at the oldest URL, and put on an existing key keeps
	 * its place.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap() {
		this(AudioCacheService.getDefaultCapacity(), null);
	}

	public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Sets the shared cache folder to "audio" in the app's cache folder.
	 */
	static void setCacheDirectory(Context context) {
		cacheDirectory = new File(context.getCacheDir(), "audio");
	}

	/**
	 * The cache folder's path, or "" while it is not known yet.
	 */
	public String getCacheDirectory() {
		// Read into a local because the static field can change between the check and the use.
		File dir = cacheDirectory;
		return dir != null ? dir.getAbsolutePath() : "";
	}

	// ITEMS

	public synchronized boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * A copy of the item of fromUri, so the caller reads a consistent state; CacheItem.empty()
	 * when there is none.
	 */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A copy, so later changes to the stored item never show through the returned one.
		return item != null ? copyOf(item) : CacheItem.empty();
	}

	/**
	 * True when the item's downloaded file is marked as there to play.
	 */
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.saved;
	}

	/**
	 * Where the download of fromUri is (or will be) kept: the cache folder and the item's file
	 * name, or the name made from the URL when the item has none yet. "" while the folder is not
	 * known.
	 */
	public synchronized String getCachedPath(String fromUri) {
		if (fromUri == null || cacheDirectory == null) {
			return "";
		}
		// A stored fileName wins; otherwise getFileNameFor derives one from the URL, so the path
		// is the same before and after setAvailable records the name.
		return new File(cacheDirectory, fileNameOf(fromUri, items.get(fromUri))).getAbsolutePath();
	}

	public synchronized CacheItem.Status getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	public void setStatus(String fromUri, CacheItem.Status status) {
		if (fromUri == null) {
			return;
		}
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		boolean changed;
		synchronized (this) {
			CacheItem item = obtainItem(fromUri, dropped);
			// Compared before assignment so the listener hears only real changes; setting the same
			// status twice notifies once.
			changed = item.status != status;
			item.status = status;
		}
		// Called after the lock is released, so file deletes and the delete listener do not block
		// other threads on this map.
		deleteDropped(dropped);
		if (changed) {
			notifyStatus(fromUri, status);
		}
	}

	/**
	 * Marks the downloaded file as there (or not). When it becomes available, the item keeps the
	 * file name its path is known by.
	 */
	public void setAvailable(String fromUri, boolean available) {
		if (fromUri == null) {
			return;
		}
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		synchronized (this) {
			CacheItem item = obtainItem(fromUri, dropped);
			item.saved = available;
			// A name already set, for instance by setPath, is kept.
			if (available && (item.fileName == null || item.fileName.length() == 0)) {
				item.fileName = getFileNameFor(fromUri);
			}
		}
		deleteDropped(dropped);
	}

	public void setProgress(String fromUri, int progress) {
		if (fromUri == null) {
			return;
		}
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		synchronized (this) {
			// Even a progress update creates a missing item, which can evict the oldest entry.
			obtainItem(fromUri, dropped).progress = progress;
		}
		deleteDropped(dropped);
	}

	public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
		// Two separately locked steps, so another thread can see the new progress before the new
		// status.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	/**
	 * Records the file name of path as the item's file in the cache folder.
	 */
	public void setPath(String fromUri, String path) {
		if (fromUri == null) {
			return;
		}
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		synchronized (this) {
			// Only the last path segment is stored, the folder always coming from cacheDirectory;
			// a null path stores an empty name, which makes fileNameOf fall back to the derived
			// name.
			obtainItem(fromUri, dropped).fileName = path != null ? new File(path).getName() : "";
		}
		deleteDropped(dropped);
	}

	public synchronized String getTempPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.tempPath != null ? item.tempPath : "";
	}

	/**
	 * The path a download of fromUri is written to until it is complete: its cached path with
	 * ".tmp" added, as Downloader names it. Nothing is created.
	 */
	public String createTempPath(String fromUri) {
		String path = getCachedPath(fromUri);
		// An empty cached path, from a null URI or an unknown folder, gives an empty temp path
		// rather than a bare ".tmp".
		return path.length() > 0 ? path + ".tmp" : "";
	}

	public void setTempPath(String fromUri, String path) {
		if (fromUri == null) {
			return;
		}
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		synchronized (this) {
			obtainItem(fromUri, dropped).tempPath = path;
		}
		deleteDropped(dropped);
	}

	/**
	 * Puts copies of all the other map's entries into this map: a URI this map lacks is added, and
	 * the record of a URI it already holds is replaced by the other map's.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		// Taken before locking this map, so the two maps' locks are never held at once, even when
		// two maps merge into each other.
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (items.containsKey(entry.getKey())) {
					// Replacing an existing key neither moves it nor evicts anything.
					items.put(entry.getKey(), entry.getValue());
				} else {
					// New keys go through addItem, so merging into a full map evicts this map's
					// oldest entries.
					addItem(entry.getKey(), entry.getValue(), dropped);
				}
			}
		}
		deleteDropped(dropped);
	}

	// STORAGE

	/**
	 * Writes the index as a JSON array to filename in the app's files folder. Returns early,
	 * leaving the file as it was, when the task is cancelled.
	 */
	public void save(Context context, String filename, CancelableTask task) throws IOException {
		if (cacheDirectory == null) {
			setCacheDirectory(context);
		}
		// The snapshot lets the JSON be built and the file written without holding the lock.
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (task != null && task.isCancelled()) {
					return;
				}
				CacheItem item = entry.getValue();
				JSONObject json = new JSONObject();
				json.put("uri", entry.getKey());
				json.put("saved", item.saved);
				json.put("fileName", item.fileName);
				// Stored by enum name, which parseStatus reads back.
				json.put("status", String.valueOf(item.status));
				json.put("progress", item.progress);
				json.put("tempPath", item.tempPath);
				array.put(json);
			}
		} catch (JSONException e) {
			throw new IOException("Unable to write the cache index " + filename, e);
		}
		// Checked again right before opening, since openFileOutput in MODE_PRIVATE replaces the
		// old file's contents.
		if (task != null && task.isCancelled()) {
			return;
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Replaces the entries with the index read from filename in the app's files folder. Throws
	 * FileNotFoundException when there is no such file; returns early, leaving the map as it was,
	 * when the task is cancelled.
	 */
	public void load(Context context, String filename, CancelableTask task) throws IOException {
		if (cacheDirectory == null) {
			setCacheDirectory(context);
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
		// reports apart from other failures.
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked between reads, so a cancel leaves the current entries untouched.
				if (task != null && task.isCancelled()) {
					return;
				}
				text.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// Parsed into a separate map first, so a JSON error or a cancel leaves this map as it was.
		LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
		try {
			JSONArray array = new JSONArray(text.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				if (task != null && task.isCancelled()) {
					return;
				}
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.saved = json.optBoolean("saved", false);
				item.fileName = json.optString("fileName", "");
				item.status = parseStatus(json.optString("status", ""));
				item.progress = json.optInt("progress", 0);
				item.tempPath = json.optString("tempPath", "");
				// A record without "uri" throws JSONException and fails the whole load, while
				// other missing fields take defaults; a repeated uri keeps the later record.
				loaded.put(json.getString("uri"), item);
			}
		} catch (JSONException e) {
			throw new IOException("Unable to read the cache index " + filename, e);
		}
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		synchronized (this) {
			// Cleared entries are not passed to deleteDropped, so only entries evicted while
			// reinserting beyond capacity lose their files.
			items.clear();
			for (Map.Entry<String, CacheItem> entry : loaded.entrySet()) {
				addItem(entry.getKey(), entry.getValue(), dropped);
			}
		}
		deleteDropped(dropped);
	}

	// HELPERS

	/**
	 * The item of fromUri, added when missing. Called with the lock held.
	 */
	private CacheItem obtainItem(String fromUri, List<Map.Entry<String, CacheItem>> dropped) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			addItem(fromUri, item, dropped);
		}
		return item;
	}

	/**
	 * Adds an entry, first dropping the oldest ones into dropped while the map is full. Called
	 * with the lock held.
	 */
	private void addItem(String fromUri, CacheItem item,
						 List<Map.Entry<String, CacheItem>> dropped) {
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// With capacity 3 holding A, B, C, adding D removes A and leaves B, C, D; removal goes
		// through the iterator, so the map is never changed behind it.
		while (items.size() >= capacity && iterator.hasNext()) {
			Map.Entry<String, CacheItem> oldest = iterator.next();
			iterator.remove();
			dropped.add(oldest);
		}
		items.put(fromUri, item);
	}

	/**
	 * Deletes the downloaded files of dropped entries and tells deleteListener. Runs outside the
	 * lock.
	 */
	private void deleteDropped(List<Map.Entry<String, CacheItem>> dropped) {
		File dir = cacheDirectory;
		for (Map.Entry<String, CacheItem> entry : dropped) {
			CacheItem item = entry.getValue();
			// Only items marked saved have a file to delete, and an unknown folder skips every
			// delete.
			if (item.saved && dir != null) {
				File file = new File(dir, fileNameOf(entry.getKey(), item));
				if (file.exists()) {
					// The listener hears only about files that existed, with the outcome of
					// delete.
					boolean success = file.delete();
					CacheDeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDelete(entry.getKey(), file.getAbsolutePath(), success);
					}
				}
			}
		}
	}

	/**
	 * The item's file name in the cache folder, or the name made from the URL when it has none.
	 */
	private static String fileNameOf(String fromUri, CacheItem item) {
		return item != null && item.fileName != null && item.fileName.length() > 0
			? item.fileName : getFileNameFor(fromUri);
	}

	private void notifyStatus(String fromUri, CacheItem.Status status) {
		AudioCacheControl.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onChanged(fromUri, status);
		}
	}

	/**
	 * Copies of the entries in order, taken under the lock.
	 */
	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(),
				copyOf(entry.getValue())));
		}
		return entries;
	}

	private static CacheItem copyOf(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.saved = item.saved;
		copy.fileName = item.fileName;
		copy.status = item.status;
		copy.progress = item.progress;
		copy.tempPath = item.tempPath;
		return copy;
	}

	private static CacheItem.Status parseStatus(String name) {
		for (CacheItem.Status status : CacheItem.Status.values()) {
			// Unknown or empty names map to NONE instead of throwing as valueOf would.
			if (status.name().equals(name)) {
				return status;
			}
		}
		return CacheItem.Status.NONE;
	}

	/**
	 * The file name a URL's download gets when its item has none: the last path segment's name
	 * (letters, digits, '-' and '_' kept, at most 40 characters), '_' and 16 hex digits of the
	 * URL's SHA-1 so that different URLs get different names, then the URL's file extension.
	 */
	static String getFileNameFor(String fromUri) {
		String path = fromUri;
		// The fragment and query are cut from the name part only; the hash below is taken over the
		// whole fromUri, so URLs differing only in their query still get different names.
		int cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		int scheme = path.indexOf("://");
		if (scheme >= 0) {
			int start = path.indexOf('/', scheme + 3);
			path = start >= 0 ? path.substring(start) : "";
		}
		String segment = path.substring(path.lastIndexOf('/') + 1);
		String base = segment;
		String extension = "";
		int dot = segment.lastIndexOf('.');
		if (dot >= 0) {
			base = segment.substring(0, dot);
			extension = segment.substring(dot + 1);
			// "track.mp3" keeps "mp3", but an extension with other characters or longer than 10,
			// such as the one in "a.b-c", is dropped.
			if (!extension.matches("[A-Za-z0-9]{1,10}")) {
				extension = "";
			}
		}
		// A segment "my song!.mp3" gives the base "my_song_".
		base = base.replaceAll("[^A-Za-z0-9_-]", "_");
		if (base.length() > 40) {
			base = base.substring(0, 40);
		}
		StringBuilder name = new StringBuilder();
		if (base.length() > 0) {
			// With no usable base, the name is only the hash digits and the extension.
			name.append(base).append('_');
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes("UTF-8"));
			// 8 bytes give 16 hex digits, so "song.mp3" becomes "song_" plus 16 digits plus
			// ".mp3".
			for (int i = 0; i < 8; i++) {
				name.append(String.format("%02x", digest[i] & 0xff));
			}
		} catch (NoSuchAlgorithmException | IOException e) {
			// SHA-1 and UTF-8 are required on every Java platform, so this path is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		if (extension.length() > 0) {
			name.append('.').append(extension);
		}
		return name.toString();
	}
}
