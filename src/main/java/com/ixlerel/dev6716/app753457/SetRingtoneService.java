/*
 * Each intent carries an AudioItem, its playlist folder and a RingtoneManager type. onHandleIntent
 * passes them to setSound, then broadcasts ACTION_RINGTONE_SET or ACTION_ERROR with the same item
 * and type. setSound maps the type to a shared folder, builds the MediaStore values and opens the
 * audio through openSource. It then writes by one of two paths chosen by API level, copyAndInsert
 * before API 29 and insertAndWrite from it, and both first remove an earlier row for the same
 * file.
 */
package com.ixlerel.dev6716.app753457;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the system ringtone, notification sound or alarm sound, on the IntentService
 * worker thread, one intent at a time: the track's audio is copied to the shared folder for that
 * type, added to MediaStore and set as the type's default. The outcome is reported by local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Set in onCreate, which runs before any onHandleIntent call.
	 */
	private LocalBroadcastManager broadcastManager;

	// The cache index the player screen records its downloads in.
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Gives -1 when the extra is absent, which setSound rejects as an invalid type, so the
		// sender gets ACTION_ERROR.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

		// Built before the attempt so both outcomes carry the item and type the receiver needs to
		// tell which request this was.
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_AUDIO_ITEM, item);
		broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
		try {
			setSound(item, folder, type);
			broadcast.setAction(ACTION_RINGTONE_SET);
		} catch (IOException | SecurityException | IllegalArgumentException ex) {
			ex.printStackTrace();
			broadcast.setAction(ACTION_ERROR);
			// Some exceptions have no message; toString then gives at least the exception's class
			// name.
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, ex.getMessage() != null ? ex.getMessage() : ex.toString());
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Copies the track into the shared folder of the type, replaces its MediaStore row and makes
	 * that row the type's default. Throws when any step can't be done.
	 */
	private void setSound(AudioItem item, String folder, int type) throws IOException {
		if (item == null || item.uri == null)
			throw new IOException("No track");

		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IOException("Invalid type: " + type);
		}

		// Only the last segment names the copy: "shows/ep12.mp3" gives "ep12.mp3", and a uri
		// ending in "/" has no segment and is rejected.
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0)
			throw new IOException("No file name in " + item.uri);

		String mimeType = null;
		int dot = fileName.lastIndexOf('.');
		// Lower-casing means "ep12.MP3" is looked up as "mp3", which MimeTypeMap maps to
		// "audio/mpeg".
		if (dot >= 0)
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileName.substring(dot + 1).toLowerCase(Locale.US));
		if (mimeType == null)
			mimeType = "audio/*";

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// Only the chosen type's flag is true and IS_MUSIC is false, so the row is flagged only as
		// that kind of sound.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// Opened before either write path, so a track that can't be read fails before any file or
		// row is made; the finally closes it even when writing fails, since copy closes only its
		// output.
		InputStream in = openSource(item, folder);
		Uri soundUri;
		try {
			// From API 29 the shared folders are written only through MediaStore, which refuses a
			// file path (DATA): the row is made first and the audio written into it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				soundUri = insertAndWrite(in, values, directory + "/", fileName);
			else
				soundUri = copyAndInsert(in, values, directory, fileName);
		} finally {
			in.close();
		}

		// Reached only after the audio is written and its row exists, so a failed copy leaves the
		// current default unchanged.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
	}

	/**
	 * Before API 29: copies the audio into the shared folder by path and adds that path to
	 * MediaStore.
	 */
	private Uri copyAndInsert(InputStream in, ContentValues values, String directory, String fileName) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// An existing folder is fine; mkdirs then does nothing.
		dir.mkdirs();
		File target = new File(dir, fileName);
		// FileOutputStream truncates a file of the same name, so setting the same track again
		// overwrites the earlier copy.
		copy(in, new FileOutputStream(target));

		String path = target.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);

		// An earlier row for the same file is removed so setting the same track again doesn't
		// leave a duplicate.
		ContentResolver resolver = getContentResolver();
		// Picks the internal or external audio table according to where the path lies.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri soundUri = resolver.insert(contentUri, values);
		if (soundUri == null)
			throw new IOException("Could not add " + path + " to MediaStore");
		return soundUri;
	}

	/**
	 * From API 29: adds a MediaStore row named after the file in the shared folder (a relative
	 * path such as "Ringtones/") and writes the audio into it; the row is removed if that fails.
	 */
	private Uri insertAndWrite(InputStream in, ContentValues values, String relativePath, String fileName) throws IOException {
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		// An earlier row for the same file is removed so setting the same track again doesn't
		// leave a duplicate. Rows are deleted one by one through their own uri.
		Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
				new String[]{relativePath, fileName}, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext())
					resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
			} finally {
				cursor.close();
			}
		}

		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		// The values now also carry DISPLAY_NAME and RELATIVE_PATH; setSound set TITLE, MIME_TYPE
		// and the type flags earlier.
		Uri soundUri = resolver.insert(contentUri, values);
		if (soundUri == null)
			throw new IOException("Could not add " + relativePath + fileName + " to MediaStore");

		try {
			OutputStream out = resolver.openOutputStream(soundUri);
			if (out == null)
				throw new IOException("Could not write " + soundUri);
			copy(in, out);
		} catch (IOException | RuntimeException ex) {
			// Removing the row means MediaStore keeps no entry with missing or partial audio; the
			// original exception then goes on to setSound's caller.
			resolver.delete(soundUri, null, null);
			throw ex;
		}
		return soundUri;
	}

	/**
	 * An asset is read from the playlist's folder; any other track only from its downloaded copy
	 * in the player's cache.
	 */
	private InputStream openSource(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A folder of "music" and a uri of "bell.mp3" give "music/bell.mp3"; a null or empty
			// folder uses the uri as the asset path.
			String assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
			return getAssets().open(assetPath);
		}

		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		if (cacheMap != null && cacheMap.isCached(item.uri)) {
			String cachedPath = cacheMap.getCachedPath(item.uri);
			// The cache index can list a file that is no longer on disk, so the file itself is
			// checked.
			if (cachedPath != null && new File(cachedPath).exists())
				return new FileInputStream(cachedPath);
		}
		// FileNotFoundException is an IOException, so onHandleIntent reports a track that isn't
		// downloaded as ACTION_ERROR.
		throw new FileNotFoundException("Not downloaded: " + item.uri);
	}

	/**
	 * Writes the stream into out and closes out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// Copies 8 KiB at a time, so memory use doesn't grow with the track's size.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			out.close();
		}
	}

	/**
	 * Receivers listen on the local broadcast manager for these two actions; the EXTRA names below
	 * serve both the request intent and the reply.
	 */
	public static final String ACTION_RINGTONE_SET = "com.ixlerel.dev6716.app753457.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.ixlerel.dev6716.app753457.SetRingtoneService.ERROR";
	public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev6716.app753457.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev6716.app753457.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev6716.app753457.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev6716.app753457.SetRingtoneService.ERROR_MESSAGE";
}
