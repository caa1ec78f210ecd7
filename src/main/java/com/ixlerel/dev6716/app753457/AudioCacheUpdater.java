/*
 * Marks one cache entry as downloaded. On the worker thread it loads the AudioCacheMap stored
 * under a filename (starting empty if no file exists), sets the key's path, availability and
 * DOWNLOADED status, and saves the map back. It then broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras. onStartCommand, on the main thread, puts the service in the foreground on
 * Android 8+ and answers CANCEL by cancelling cacheTask and stopping the service. Each handled
 * intent ends by dropping the foreground notification; no count of intents still queued is kept.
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

public class AudioCacheUpdater extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker stores a new flag for each load and save while the main thread
	 * may cancel it.
	 */
	private volatile CancelableTask cacheTask;
	private boolean isForeground;
	
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	/**
	 * Both helpers build a default-category broadcast that carries the request's extras, so
	 * receivers can tell which request failed or was cancelled.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
    	
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendErrorBroadcast(Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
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
		if (intent != null) {
			final String action = intent.getAction();
			// filename, key and path must each be non-null and non-empty; the first one that fails
			// sends ERROR, drops the notification and returns.
			if (ACTION_SET_DOWNLOADED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
				if (filename != null && filename.length() > 0) {
					String key = intent.getStringExtra(EXTRA_KEY);
					if (key != null && key.length() > 0) {
						String path = intent.getStringExtra(EXTRA_PATH);
						if (path != null && path.length() > 0) {
							// Starts from an empty map that load fills from the stored file.
							AudioCacheMap cacheMap = new AudioCacheMap();
							
							// A fresh flag is made for the load and another for the save.
							// cacheTask is null between them, so a cancel in that gap only stops
							// the service. The worker keeps its own reference, since onDestroy
							// nulls the field on the main thread.
							CancelableTask task = cacheTask = new CancelFlag();
							try {
								cacheMap.load(this, filename, task);
								// A cancel during load ends the work before any entry is changed
								// or written.
								if (task.isCancelled()) {
									sendCancelledBroadcast(intent);
									cacheTask = null;
									
									if (isForeground) {
										stopForeground(true);
										isForeground = false;
									}
	
									return;
								}
								cacheTask = null;
							} catch (FileNotFoundException ex) {
								// no saved cache yet, continue with an empty map
							} catch (IOException ex) {
								// Any other IOException from load is an error.
								// FileNotFoundException is a subclass and is caught first, so it
								// never reaches this handler.
								ex.printStackTrace();
								sendErrorBroadcast(intent);
								cacheTask = null;
	
								if (isForeground) {
									stopForeground(true);
									isForeground = false;
								}
	
								return;
							}
							
							// Only this key's entry changes; e.g. key "k" with path "/p" becomes
							// available at "/p" with DOWNLOADED status, and every other loaded
							// entry is written back as it was.
							cacheMap.setPath(key, path);
							cacheMap.setAvailable(key, true);
							cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
							
							if (filename != null && filename.length() > 0) {
								// A second fresh flag for the save, so a cancel that hit the
								// finished load does not affect it.
								task = cacheTask = new CancelFlag();
								
								try {
									cacheMap.save(this, filename, task);
									// A save that returns after being flagged is reported as
									// CANCELLED, and no SAVED broadcast is sent.
									if (task.isCancelled()) {
										sendCancelledBroadcast(intent);
										
										if (isForeground) {
											stopForeground(true);
											isForeground = false;
										}
										
										return;
									}
									
									cacheTask = null;
									
									// SAVED is sent only after save returns with its flag not set.
									Intent saved = new Intent();
									saved.setAction(ACTION_SAVED);
									saved.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null) {
										saved.putExtras(intent.getExtras());
									}
									broadcastManager.sendBroadcast(saved);
								} catch (IOException ex) {
									// A write failure is reported as ERROR; the service does not
									// retry.
									ex.printStackTrace();
									sendErrorBroadcast(intent);
									
									if (isForeground) {
										stopForeground(true);
										isForeground = false;
									}
									
									return;
								}								
							} else {
								sendErrorBroadcast(intent);
								
								if (isForeground) {
									stopForeground(true);
									isForeground = false;
								}
								
								return;
							}
						} else {
							sendErrorBroadcast(intent);
							
							if (isForeground) {
								stopForeground(true);
								isForeground = false;
							}
							
							return;
						}
					} else {
						sendErrorBroadcast(intent);
						
						if (isForeground) {
							stopForeground(true);
							isForeground = false;
						}
						
						return;
					}
				} else {
					sendErrorBroadcast(intent);
					
					if (isForeground) {
						stopForeground(true);
						isForeground = false;
					}
					
					return;
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
		
		// Reached after a successful save, for the queued copy of a CANCEL, for any other action
		// and for a null intent.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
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
			// Cancelling flags whichever load or save is running, drops the notification and asks
			// the service to stop. The queued copy of the intent reaches onHandleIntent and does
			// nothing there.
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
	 * ACTION_SET_DOWNLOADED, ACTION_CANCEL and the three extras are inputs; SAVED, ERROR and
	 * CANCELLED are the broadcasts sent back.
	 */
	public static final String ACTION_SAVED = "com.ixlerel.dev6716.app753457.AudioCacheUpdater.broadcast.SAVED";
	public static final String ACTION_ERROR = "com.ixlerel.dev6716.app753457.AudioCacheUpdater.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.ixlerel.dev6716.app753457.AudioCacheUpdater.action.CANCEL";
	public static final String ACTION_CANCELLED = "com.ixlerel.dev6716.app753457.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev6716.app753457.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev6716.app753457.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.ixlerel.dev6716.app753457.extra.KEY";
	public static final String EXTRA_PATH = "com.ixlerel.dev6716.app753457.extra.PATH";
}
