/*
 * Saves an AudioCacheMap, found through AudioCacheService.getCacheMap by filename, on the
 * IntentService worker thread. It reports the result as a local broadcast (SAVED, CANCELLED or
 * ERROR) that carries the request's extras. onStartCommand runs on the main thread for every
 * start: it counts the intent, puts the service in the foreground on Android 8+ using the channel
 * made in onCreate, and handles a CANCEL action by flagging the running task and stopping the
 * service. cacheTask is written by the worker and cancelled from the main thread, in
 * onStartCommand or onDestroy. queuedIntents keeps the notification up until the last started
 * intent has been handled.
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

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheSaver extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile so that a cancel on the main thread sees the flag the worker most recently stored.
	 */
	private volatile CancelableTask cacheTask;
	/**
	 * Set only on Android 8+ in onStartCommand; it tells the later code whether stopForeground is
	 * still owed.
	 */
	private boolean isForeground;
	/** Intents started and not yet handled; the foreground notification stays while any is left. */
	private final AtomicInteger queuedIntents = new AtomicInteger();
	
	/**
	 * The same channel id and notification id are used by AudioCacheUpdater, so both services
	 * share one channel and one notification slot.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// create notification channel for android 8+
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel exists from API 26; on older versions no channel is made and the
		// service never goes foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
		// Flags any save still running as cancelled when the service is torn down, then clears the
		// field.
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
		Intent broadcast;
		
		// Decrements before any early return so the count stays paired with the increment in
		// onStartCommand; e.g. two saves queued: 2, then 1 after the first (notification kept),
		// then 0 after the second (notification removed).
		queuedIntents.decrementAndGet();
		// A cancel was handled in onStartCommand; its queued copy has nothing to save.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// A missing map, a null filename or an empty filename each end in an ERROR broadcast with
		// nothing saved.
		if (cacheMap != null && filename != null && filename.length() > 0) {
			// The worker keeps its own reference, since onDestroy nulls the field on the main thread.
			CancelableTask task = cacheTask = new CancelFlag();
			
			try {
				cacheMap.save(this, filename, task);
				
				// When save returns normally but the flag was set meanwhile, the result is
				// reported as CANCELLED rather than SAVED.
				if (task.isCancelled()) {
					// canceled while saving
					broadcast = new Intent();
					broadcast.setAction(AudioCacheSaver.ACTION_CANCELLED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						// Copies the request's extras, EXTRA_FILENAME among them, so a receiver
						// can match the reply to its request.
						broadcast.putExtras(intent.getExtras());
					}

					broadcastManager.sendBroadcast(broadcast);
				} else {
					// success
					broadcast = new Intent();
					broadcast.setAction(AudioCacheSaver.ACTION_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcast.putExtras(intent.getExtras());
					}

					broadcastManager.sendBroadcast(broadcast);
				}
			} catch (IOException ex) {
				// Only IOException from save becomes an ERROR broadcast; other exceptions are not
				// caught here.
				ex.printStackTrace();
				
				// failed
				broadcast = new Intent();
				broadcast.setAction(AudioCacheSaver.ACTION_ERROR);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}

				broadcastManager.sendBroadcast(broadcast);
			}
		} else {
			// failed
			broadcast = new Intent();
			broadcast.setAction(AudioCacheSaver.ACTION_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcast.putExtras(intent.getExtras());
			}

			broadcastManager.sendBroadcast(broadcast);
		}
		
		// Drops the foreground notification once the last queued intent is done, whatever the outcome.
		if (isForeground && queuedIntents.get() == 0) {
			stopForeground(true);
			isForeground = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is neither counted nor given a notification; it is still passed to super.
		if (intent != null) {
			queuedIntents.incrementAndGet();
			// On Android 8+ every start goes foreground, a cancel included; for a cancel the
			// notification is removed again just below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
			    .setContentTitle(getString(R.string.audio_notification_saving))
			    .setContentText("")
			    .setCategory(Notification.CATEGORY_SERVICE)
			    .setSmallIcon(R.drawable.ic_save_white_24dp)
			    .setShowWhen(false)
			    .build();
				isForeground = true;
			    startForeground(notificationId, notification);
			}
			
			String action = intent.getAction();
			// A cancel flags the save in progress, drops the notification at once and asks the
			// service to stop. super still queues this intent, and onHandleIntent skips it.
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cacheTask != null) {
					cacheTask.cancel();
				}
				
				stopForeground(true);
				isForeground = false;
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * ACTION_CANCEL and EXTRA_FILENAME are the inputs; the other three actions are the broadcasts
	 * sent back.
	 */
	public static final String ACTION_SAVED = "com.ixlerel.dev6716.app753457.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_ERROR = "com.ixlerel.dev6716.app753457.AudioCacheSaver.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.ixlerel.dev6716.app753457.AudioCacheSaver.action.CANCEL";
	public static final String ACTION_CANCELLED = "com.ixlerel.dev6716.app753457.AudioCacheSaver.broadcast.CANCELLED";
	public static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app753457.extra.FILENAME";
}
