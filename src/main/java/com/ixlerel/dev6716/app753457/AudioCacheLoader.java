/*
 * Loads a saved cache index in the background. onStartCommand runs on the main thread: it counts
 * each intent, puts the service in the foreground on Android 8+, and acts on CANCEL at once.
 * onHandleIntent then runs on the worker thread, loads the named AudioCacheMap, registers it and
 * sends one result broadcast. The counter and isForeground are shared by both, so the notification
 * is removed only after the last pending intent, and the current CancelFlag sits in cacheTask so a
 * cancel or onDestroy can flag a running load.
 */
package com.ixlerel.dev6716.app753457;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the cache map stored under the filename extra on the IntentService worker thread, one
 * intent at a time, registers it with AudioCacheService and reports the outcome by local
 * broadcast carrying the request's extras (so FILENAME and MERGE_AND_DELETE go back).
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread sets it while the main thread reads and clears it in
	 * cancel handling and onDestroy.
	 */
	private volatile CancelableTask cacheTask;
	private boolean isForeground;
	/** Intents started and not yet handled; the foreground notification stays while any is left. */
	private final AtomicInteger queuedIntents = new AtomicInteger();

	private static String channelId = "audio_cache";
	/**
	 * One id for every intent, so each new intent replaces the same notification rather than
	 * adding another.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * All request extras are copied so the receiver can match the broadcast to its request.
	 */
	private void sendBroadcast(String action, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			broadcast.putExtras(intent.getExtras());
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// create notification channel for android 8+
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW keeps the save notification silent; the channel must exist before the
			// notification built in onStartCommand names channelId.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a load still running when the service is torn down.
		if (cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
		}

		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Balances the increment in onStartCommand; null intents were never counted there.
		if (intent != null)
			queuedIntents.decrementAndGet();
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			// cancellation is handled in onStartCommand
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A missing or empty filename is reported as an error without touching storage.
		if (filename != null && filename.length() > 0) {
			// A fresh map is filled each time, so a failed or cancelled load leaves any map
			// already registered for that filename untouched.
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			// The worker keeps its own reference, since onDestroy nulls the field on the main thread.
			CancelableTask task = cacheTask = new CancelFlag();

			// FileNotFoundException must stay caught before IOException, its superclass.
			try {
				// Blocks the worker until the file is read or the flag is seen, so later intents
				// wait in the queue.
				cacheMap.load(this, filename, task);

				// A cancelled load is told apart from a finished one only by checking the flag
				// after load returns; the map is then not registered.
				if (task.isCancelled()) {
					sendBroadcast(ACTION_CANCELLED, intent);
				} else {
					AudioCacheService.putCacheMap(filename, cacheMap);
					sendBroadcast(ACTION_LOADED, intent);
				}
			} catch (FileNotFoundException ex) {
				sendBroadcast(ACTION_FILE_NOT_FOUND, intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				sendBroadcast(ACTION_ERROR, intent);
			}
			// Cleared after every load, so a later cancel finds no finished task to flag.
			cacheTask = null;
		} else {
			sendBroadcast(ACTION_ERROR, intent);
		}

		// Drops the foreground notification once the last queued intent is done, whatever the outcome.
		if (isForeground && queuedIntents.get() == 0) {
			stopForeground(true);
			isForeground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Counted before super queues the intent, so the worker never sees the counter below
			// the number still to handle.
			queuedIntents.incrementAndGet();
			// From API 26 the service goes foreground for every non-null intent, on the main
			// thread, before super queues the intent for the worker.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
				.setContentTitle(getString(R.string.audio_notification_saving))
				.setContentText("")
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(R.drawable.ic_save_white_24dp)
				.setShowWhen(false)
				.build();
				// Set before startForeground so onHandleIntent and onDestroy know there is a
				// notification to remove.
				isForeground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent would only see it after the running
			// load ends. The current task is flagged and the service stopped, and super still
			// receives the intent.
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cacheTask != null) {
					cacheTask.cancel();
				}

				stopForeground(true);
				isForeground = false;
				// stopSelf ends the service once the queue is done; intents already queued are
				// still handled by IntentService.
				stopSelf();
				// The cancel intent still reaches onHandleIntent, which only decrements the
				// counter and returns.
				return super.onStartCommand(intent, flags, startId);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public static final String ACTION_LOADED = "com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_FILE_NOT_FOUND = "com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String ACTION_ERROR = "com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.ixlerel.dev6716.app753457.AudioCacheLoader.action.CANCEL";
	public static final String ACTION_CANCELLED = "com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.CANCELLED";
	public static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app753457.extra.FILENAME";
}

