/*
 * Keeps an in-memory map of audio download items for one selected cache file, starts downloads
 * through the FileDownloader service, and coordinates loader, saver and updater services through
 * local broadcasts. Public calls such as download, switchCache and deleteCache change the current
 * map. The four receivers registered in onCreate react to the worker services, update the map, the
 * pending set and the activeDownloads counter, and re-broadcast AudioCache events to the app. Maps
 * are kept in a static registry by file name, and the saver receives only that name. Only one save
 * and one load are tracked at a time through savingFilename and loadingFilename. The foreground
 * notification is raised when a download starts and dropped when the counter reaches zero, after
 * the current cache is saved if it changed.
 */
package com.ixlerel.dev6716.app753457;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
	implements AudioCacheControl {

	/**
	 * Capacity passed to every AudioCacheMap created here and returned by getDefaultCapacity.
	 */
	private static final int CACHE_MAX_SIZE_DEFAULT = 1024;

	/**
	 * URIs whose downloads were started here or reported as DOWNLOADING. Created lazily by
	 * addPending and set back to null whenever it empties, so every reader must allow for null.
	 * Membership decides whether a final download event lowers activeDownloads.
	 */
	private Set<String> pendingUrls;

	/**
	 * Name of the cache file whose map is held in cache. An empty name means none is selected yet;
	 * switchCache then merges the existing entries into the first file chosen.
	 */
	private String currentFilename = "";
	/**
	 * Read when a save ends: if it is non-empty, that file is loaded and the field is cleared.
	 * startLoader also clears it when it loads the same name.
	 */
	private String queuedFilename = "";

	/**
	 * Name of the save in flight. startSaver skips a second save of the same name, and saver
	 * broadcasts for any other name are ignored. It is reset to an empty string on SAVED,
	 * CANCELLED or ERROR.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Name of the load in flight. It is set by startLoader and cleared by the matching LOADED
	 * (select path), CANCELLED, FILE_NOT_FOUND or ERROR broadcast.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per download started by download(). Each final event for an active URI lowers
	 * it, and at zero or below it is clamped to 0, the cache is saved if changed, and foreground
	 * mode ends.
	 */
	private int activeDownloads;

	/**
	 * Static and created lazily as a ConcurrentHashMap. It is shared by every instance and
	 * outlives the service, which is why onDestroy detaches this service's listeners from the
	 * current map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	static int getDefaultCapacity() {
		return CACHE_MAX_SIZE_DEFAULT;
	}

	/**
	 * Every call raises the counter, but all calls reuse one notification id, so one notification
	 * stands for any number of downloads.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground (R.id.audio_download_notification, notification);
	}

	/**
	 * Built once and then reused. Later calls change this same builder, so text and progress from
	 * an earlier download remain until they are overwritten; download() clears the content text
	 * for that reason. The "audio_cache" channel is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Returns the part of the path after the last '/' (or '\' if there is none).
	private static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		// Example: "/a/b.mp3" gives index 2, which becomes 3, and the result is "b.mp3". A path
		// without either separator is returned unchanged.
		if (index >= 0) {
			index++;
			path = path.substring(index);
		}
		return path;
	}

	private void addPending(String fromUri) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<String>();
		pendingUrls.add(fromUri);
	}

	/**
	 * Returns false when no download is pending or fromUri is null.
	 */
	final boolean isPending(String fromUri) {
		return pendingUrls != null &&
			fromUri != null &&
			pendingUrls.contains(fromUri);
	}

	/**
	 * Both times start at 0, so a new service reports no changes until a status change, load or
	 * merge sets lastChangeTime. Only a SAVED broadcast sets lastSaveTime.
	 */
	private boolean isCacheModified() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * A null or empty name is ignored. A null map removes the entry for that name instead of
	 * storing null.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put (filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Stores a "notfound_" + filename flag in the "AudioCacheService" preferences.
	 * mergeAndDeleteCache reads it and skips any marked file. apply() writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * lastChangeTime is stamped by status changes, loads and merges; lastSaveTime is stamped only
	 * on a completed save. isCacheModified compares the two.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * The map is registered under filename before the saver starts, because the intent carries
	 * only the name. A repeat request for the name already being saved is dropped, not queued.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null &&
			!filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap (filename, map);
			intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A repeat request for the name already loading is dropped. The loader is a plain started
	 * service, unlike the saver, which is started in the foreground.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 &&
			!filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// Remove loading filename from queue.
			if (filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}

	/**
	 * If no map is registered for filename, a map is registered right away and a load is started:
	 * with merge, the current cache itself, so LOADED merges its entries into the loaded ones;
	 * otherwise a new empty map. Its contents arrive later through LOADED. If a map exists, it is
	 * rewired to this service's listeners and, when merge is set, the previous cache's entries are
	 * copied into it.
	 */
	private void selectFile(String filename, boolean merge) {
		AudioCacheMap map = getCacheMap (filename);
		if (map == null) {
			// Create new, or keep the current entries when merging
			if (!merge || cache == null)
				cache = new AudioCacheMap (CACHE_MAX_SIZE_DEFAULT, deleteListener);
			cache.statusListener = cacheStatusListener;
			// The map is registered before the load starts, so a later LOADED for this name finds
			// a map under it.
			putCacheMap (filename, cache);
			startLoader (filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = cacheStatusListener;
			// Merge
			if (merge && cache != null && map != cache) {
				map.mergeFrom (cache);
			}
			cache = map;
		}
		// Set before the load completes, because the loader receiver accepts a non-merge LOADED
		// only when its name equals currentFilename.
		currentFilename = filename;
	}

	/**
	 * Called when downloads finish and in onDestroy. It starts no save unless a change is newer
	 * than the last save.
	 */
	private void saveCurrentCache() {
		if (isCacheModified()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Always saves the map now in cache, whatever name is given. switchCache calls this before
	 * selectFile replaces cache, so the outgoing map is saved under the outgoing name.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * All three saver outcomes apply only to the save in flight, then free the saver slot and
	 * start any queued load.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev6716.app753457.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FILENAME");
				if (filename != null &&
					filename.equals(savingFilename)) {
					// Only a successful save stamps lastSaveTime. After a cancel or error the
					// cache still counts as modified, so the next saveCurrentCache tries again.
					lastSaveTime = System.currentTimeMillis();
					// Inform about saved file.
					broadcastSaved(filename);
					savingFilename = "";
					if (queuedFilename != null &&
						queuedFilename.length() > 0) {
						startLoader (queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.ixlerel.dev6716.app753457.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FILENAME");
				if (filename != null &&
					filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null &&
						queuedFilename.length() > 0) {
						startLoader (queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.ixlerel.dev6716.app753457.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FILENAME");
				if (filename != null &&
					filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null &&
						queuedFilename.length() > 0) {
						startLoader (queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Loads started by mergeAndDeleteCache carry MERGE_AND_DELETE and go to mergeCaches. Other
	 * loads are accepted only for the currently selected file.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FILENAME");
				if (filename != null &&
					filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra(
						"com.ixlerel.dev6716.app753457.extra.MERGE_AND_DELETE", false);
					// Merge and delete
					if (mergeAndDelete) {
						if (mergeCaches(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					// Load and select
					else if (filename.equals(currentFilename)) {
						// With merge set, selectFile adopts the map now registered under this
						// name. If that map is a different object from cache, the in-memory
						// entries are copied into it first.
						selectFile (filename, true);
						if (filename.equals(queuedFilename))
							queuedFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
                        // Only this select path clears loadingFilename. Merge-and-delete loads
                        // never set it.
                        loadingFilename = "";
					}
				}
			}
			else if ("com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FILENAME");
				if (filename != null &&
					filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
                    loadingFilename = "";
				}
			}
			else if ("com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra(
					"com.ixlerel.dev6716.app753457.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
				    markNotFound (AudioCacheService.this, filename);
                } else {
                    if (filename != null &&
                        filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
			}
			else if ("com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Errors during merge-and-delete set no not-found flag, so a later
				// mergeAndDeleteCache for that file tries again.
				String filename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra(
					"com.ixlerel.dev6716.app753457.extra.MERGE_AND_DELETE", false);
				// Nothing to do.
				if (mergeAndDelete) {

				} else {
					if (filename != null &&
						filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}

	}

	/**
	 * "mine" means the download was started for the currently selected cache file. Events for
	 * other files are handled here only if the current cache holds the URI, except DOWNLOADED,
	 * which is always passed on to AudioCacheUpdater for that file.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String downloaderFilename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.AUDIO_CACHE_FILENAME");
			boolean mine = downloaderFilename != null &&
				downloaderFilename.equals(currentFilename);
			// DOWNLOADING
			if ("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Marks the URI so that its final event lowers activeDownloads even if the
						// download is not "mine". Downloads started by download() are already in
						// the set.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			// DOWNLOADED
			if ("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.TO_PATH");
						cache.setAvailable(fromUri, true);
						cache.setStatus (fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignored.
								}
							}
						}
						// Computed before the URI is removed from pendingUrls; afterwards
						// isPending would always be false.
						boolean active = mine || isPending(fromUri);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded (fromUri, toPath);
						if (active) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// The save is requested before foreground mode ends, and only if
								// something changed since the last save.
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// Transfer 'fromUri' to cache for downloader cache filename.
					if (!mine) {
						String toPath = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.TO_PATH");
						if (downloaderFilename != null && !downloaderFilename.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							toPath != null && !toPath.isEmpty()) {
							AudioCacheService service = AudioCacheService.this;
							// Queue updater request for background execution.
							Intent queued = new Intent(
								"com.ixlerel.dev6716.app753457.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								service.getApplicationContext(),
								AudioCacheUpdater.class);
							if (intent != null) {
								queued.putExtras(intent.getExtras());
							}
							queued.putExtra("com.ixlerel.dev6716.app753457.extra.AUDIO_CACHE_FILENAME", downloaderFilename);
							queued.putExtra("com.ixlerel.dev6716.app753457.extra.KEY", fromUri);
							queued.putExtra("com.ixlerel.dev6716.app753457.extra.PATH", toPath);
							ContextCompat.startForegroundService(service, queued);
						}
					}
				}
			}
			// PROGRESS
			else if ("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cache.containsItem(fromUri)) {
						long progressBytes = intent.getLongExtra("com.ixlerel.dev6716.app753457.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.ixlerel.dev6716.app753457.extra.TOTAL_BYTES", 0L);
						String toPath = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.TO_PATH");
						final String filename;
						if (toPath != null) {
							// Example: TO_PATH "/data/x/song.mp3" shows "song.mp3" as the
							// notification text.
							filename = getFileName(toPath);
						} else {
							filename = "";
						}
						// Update the notification.
						Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes,
								(int) progressBytes,
								false)
							.build();
						// Posted under the foreground notification's id, so it replaces that
						// notification rather than adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// CANCELLED
			else if ("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cache.containsItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						// Unlike DOWNLOADED, a cancelled URI is removed from pendingUrls only when
						// it counts as active.
						boolean active = mine || isPending(fromUri);
						if (active) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
			// ERROR
			else if ("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mine || cache.containsItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						// Inform about error.
						String errorMessage = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.ERROR_MESSAGE");
						// A non-empty message goes through broadcastError(String); otherwise the
						// generic ERROR broadcast with an empty FILE extra is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastError(errorMessage);
						} else {
							broadcastError();
						}
						boolean active = mine || isPending(fromUri);
						if (active) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Handles results of SET_DOWNLOADED requests queued by FileDownloaderReceiver. Only keys still
	 * in pendingUrls lower activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev6716.app753457.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.KEY");
				if (key != null &&
					key.length() > 0) {
					String path = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY", false);
					// Autoplay fires here, after the other file's map has been updated, using the
					// PendingIntent carried in the extras.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignored.
							}
						}
					}
					boolean active = isPending(key);
					// Finished.
					if (active) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded (key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						// DOWNLOADED is broadcast whether or not the key was pending; only the
						// counter handling differs.
						broadcastDownloaded (key, path);
					}
				}
			}
			else if ("com.ixlerel.dev6716.app753457.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.KEY");
				if (key != null &&
					key.length() > 0) {
					boolean active = isPending(key);
					if (active) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.ixlerel.dev6716.app753457.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.KEY");
				if (key != null &&
					key.length() > 0) {
					boolean active = isPending(key);
					if (active) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	// LOCAL BROADCAST MANAGER

	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheControl.StatusListener statusListener;

	/**
	 * Every item status change stamps lastChangeTime, marking the cache modified for the next
	 * saveCurrentCache. It then sends STATUS_CHANGE and forwards to statusListener when one is
	 * set.
	 */
	private AudioCacheControl.StatusListener cacheStatusListener =
		new StatusListener() {
			@Override
			public void onChanged(String filename, CacheItem.Status status) {
				lastChangeTime = System.currentTimeMillis();
				// Broadcast
				broadcastStatusChanged (filename, status);
				if (statusListener != null) {
					statusListener.onChanged(filename, status);
				}
			}
		};

	/**
	 * Called by AudioCacheMap with the result of a file deletion: DELETED on success, otherwise an
	 * ERROR carrying a message.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener =
		new AudioCacheMap.CacheDeleteListener() {
			@Override
			public void onDelete(String fromUri, String toPath, boolean success) {
				if (success) {
					broadcastDeleted(fromUri, toPath);
				} else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
			}
		};

	/**
	 * Created with the field initialisers. onDestroy sets it to null, and onCreate replaces it
	 * when it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache =
		new AudioCacheMap (
			CACHE_MAX_SIZE_DEFAULT, deleteListener);

	// METHODS

    public final String getCacheDirectory() {
	    if (cache != null)
	        return cache.getCacheDirectory();
	    // Returns an empty string once onDestroy has cleared cache.
	    return "";
    }

	/**
	 * The full path of a file name in the cache folder.
	 */
	public final String getCacheFilePath(String fileName) {
		return new File(getCacheDirectory(), fileName).getAbsolutePath();
	}

	public final String getTempPath(String fromUri) {
		if (cache != null) {
			return cache.getTempPath(fromUri);
		}
		return "";
	}

	public final boolean containsItem(String fromUri) {
		if (cache != null) {
			return cache.containsItem(fromUri);
		}
		return false;
	}

	public final CacheItem getCacheItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		// Without a map, an empty item is returned instead of null.
		return CacheItem.empty();
	}

	/**
	 * The foreground notification is started and counted only when a download is started, since
	 * only a started download has a final event that lowers activeDownloads again. Returns true
	 * when the URI is already pending, already cached with its file present, or a download was
	 * started. Returns false for an empty URI or when downloads are not allowed.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
							PendingIntent autoplayIntent) {
		// Checked first, so a repeated request for a download in flight returns true without
		// starting a second one.
		if (isPending(fromUri))
			return true;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry whose file has gone falls through and is downloaded again.
			if (!overwrite && cache.isCached(fromUri)) {
				String cachedPath = cache.getCachedPath(fromUri);
				File file = new File (cachedPath);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache (fromUri, cachedPath);
					return true;
				}
			}
			boolean allow = CachePreferences.isDownloadAllowed();
			if (allow) {
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);
				File dir = new File(cache.getCacheDirectory());
				// The result of mkdirs is ignored. It returns false when the directory already
				// exists.
				dir.mkdirs();
				String temp = cache.createTempPath(fromUri);
				cache.setTempPath(fromUri, temp);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI", fromUri);
				// The downloader gets the final cached path. The temporary path is stored on the
				// item in the map.
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.TO_PATH", cache.getCachedPath(fromUri));
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.ACCEPT_HEADER",
					"audio/*");
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY", autoplay);
				// Tags the download with the selected file. Its later events are "mine" only while
				// that file is still selected.
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// overwrite only bypasses the cached-file check above; the downloader always
				// receives false.
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixlerel.dev6716.app753457.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				// Start as foreground.
				startForegroundNotification (getNotificationBuilder()
					.setContentText("") // clear
					.build());
				startService(intent);
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean downloadDefault (String fromUri) {
		return download (fromUri, false, false, null);
	}

    /**
     * Every AudioCache broadcast is local, with CATEGORY_DEFAULT, and carries only the extras set
     * in its method.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent ();
        intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI", fromUri);
        intent.putExtra ("com.ixlerel.dev6716.app753457.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent ();
        intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI", fromUri);
        intent.putExtra ("com.ixlerel.dev6716.app753457.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent ();
        intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI", fromUri);
        intent.putExtra ("com.ixlerel.dev6716.app753457.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent ();
        intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast (intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent ();
        intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast (intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent ();
        intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI", fromUri);
        intent.putExtra ("com.ixlerel.dev6716.app753457.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast (intent);
    }

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent ();
		intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Generic error with an empty FILE extra, used when no detail is known.
	 */
	final void broadcastError() {
		final Intent intent = new Intent ();
		intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILE", "");
		localBroadcastManager.sendBroadcast (intent);
	}

	private void broadcastError(String file) {
		final Intent intent = new Intent ();
		intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILE", file);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Shares the ERROR action with broadcastError but adds ERROR_MESSAGE and puts the URI in FILE.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		final Intent intent = new Intent ();
		intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev6716.app753457.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * The status is sent as its enum constant name.
	 */
	private void broadcastStatusChanged(String fromUri, CacheItem.Status status) {
		final Intent intent = new Intent ();
		intent.setAction ("com.ixlerel.dev6716.app753457.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev6716.app753457.extra.STATUS", status.name());
		intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Cancel download.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.Status status = cache.getStatus(fromUri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.ixlerel.dev6716.app753457.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra ("com.ixlerel.dev6716.app753457.extra.FROM_URI", fromUri);
				intent.putExtra ("com.ixlerel.dev6716.app753457.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra ("com.ixlerel.dev6716.app753457.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	public final boolean isCached(String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}

	public final String getCachedPath(String fromUri) {
		if (cache != null) {
			return cache.getCachedPath(fromUri);
		}
		return "";
	}

	/**
	 * Returns true whenever the item is cached and downloads are allowed, even when the file is
	 * already gone or the background delete later fails. The outcome of the deletion is reported
	 * only by broadcast.
	 */
	public final boolean deleteCache(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			boolean allow = CachePreferences.isDownloadAllowed();
			if (allow) {
				if (cache.isCached(fromUri)) {
					final String path = cache.getCachedPath(fromUri);
					if (path != null && path.length() > 0) {
                        File file = new File (path);
						if (file.exists()) {
							FileDeleteTask deleteTask = new FileDeleteTask(
								new FileDeleteTask.DeleteCallback() {
									@Override
									public void onResult(boolean success) {
										if (success) {
											cache.setAvailable(fromUri, false);
											cache.setStatus(fromUri, CacheItem.Status.READY);
											broadcastDeleted(fromUri, path);
										} else {
											broadcastErrorMessage(fromUri,
												getString(R.string.unable_to_delete_file, path)
											);
										}
									}

								}
							);
							deleteTask.execute(path);
						} else {
							// With the file already missing, the item is only marked unavailable
							// and READY, and no DELETED broadcast is sent.
							cache.setAvailable(fromUri, false);
							cache.setStatus(fromUri, CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each of these setters does nothing while cache is null, for example after onDestroy.
	 */
	@Override
	public final void setItemAvailable(String fromUri, boolean available) {
		if (cache != null) {
			cache.setAvailable(fromUri, available);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, progress, status);
		}
	}

	/**
	 * filename must not be null. Example: when switching from "a" to "b", the map for "a" is
	 * registered and saved, then selectFile("b", false) reuses the map registered for "b" or
	 * creates an empty one and loads it. With no file selected yet, the current entries are merged
	 * into "b" instead of being saved.
	 */
	@Override
	public final void switchCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null &&
					currentFilename.length() > 0) {
					putCacheMap (currentFilename, cache);
					saveCache (currentFilename);
				} else {
					selectFile(filename, true);
					return;
				}
			}
			selectFile(filename, false);
		}
	}

	/**
	 * filename must not be null. The current file and files flagged as not found are skipped.
	 * Otherwise the loader runs with MERGE_AND_DELETE, and the actual merge happens in mergeCaches
	 * when LOADED arrives.
	 */
	public final void mergeAndDeleteCache(String filename) {
		if (filename.length() > 0) {
			// Check for NOT FOUND
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean (
						"notfound_" + filename,
						false);
				}
			}
			// Do not delete current cache.
			if (!notFound && !filename.equals(currentFilename)) {
				// Merge then delete.
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.FILENAME", filename);
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Adopts the map loaded for filename as the current map, copying in the current entries if it
	 * is a different object. It then registers the result under currentFilename, deletes the file,
	 * flags it as not found and drops its registry entry. It returns true only when a map was
	 * registered for filename.
	 */
	private boolean mergeCaches(String filename) {
		boolean performed = false;
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(currentFilename)) {
				AudioCacheMap map = getCacheMap (filename);
				if (map != null) {
					if (map != null) {
						map.deleteListener = deleteListener;
						map.statusListener = cacheStatusListener;
						// Merge
						if (map != cache && cache != null) {
							map.mergeFrom(cache);
						}
						cache = map;
						// When no file is selected, putCacheMap ignores the empty name, so the
						// merged map is held only in cache.
						putCacheMap (currentFilename, cache);
					}
					// Resolves filename within the app's private files directory.
					File file = getFileStreamPath (filename);
					String path = file.getAbsolutePath();
					if (file.exists()) {
						FileDeleteTask deleteTask = new FileDeleteTask(
							new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success) {
									// Ignored.
								}
							}
						);
						deleteTask.execute(path);
					}
					markNotFound (this, filename);
					if (filename != null && filename.length() > 0 && cacheMaps != null) {
						cacheMaps.remove(filename);
					}
					return true;
				}
			}
		}
		return performed;
	}

	// LIFE CYCLE

	@Override
	public IBinder onBind(Intent intent) {
		// The system asks for the binder on the first bind. Returning true from onUnbind makes it
		// call onRebind on later binds.
		return new ServiceBinder<> (this);
	}

	/**
	 * Receivers are registered once each, guarded by their null checks. Registering the saver and
	 * loader receivers also resets their in-flight names.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheMap.setCacheDirectory(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Android O and later require the channel that getNotificationBuilder names "audio_cache"
		// before any notification can be shown on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString (R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			// Configure the notification channel.
			channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
			channel.setShowBadge (false);
			channel.enableLights (false);
			channel.enableVibration (false);
			notificationManager.createNotificationChannel (channel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap (CACHE_MAX_SIZE_DEFAULT, deleteListener);
		}
		cache.statusListener = cacheStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver ();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver (downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6716.app753457.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver ();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver (saverReceiver, intentFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver ();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver (loaderReceiver, intentFilter);
			    loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6716.app753457.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev6716.app753457.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver ();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver (updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
        return true;
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no worker event reaches a destroyed service. Clearing
     * savingFilename lets the final saveCurrentCache run even if a save of the same name was in
     * flight.
     */
    @Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFilename = "";
		}
		if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}
		// Sync current cache
		saveCurrentCache();
		// Detached because the map may stay in the static registry after this service is gone.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
        }
		cache = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent with an action. Unknown actions are ignored.
		final String action =  intent.getAction();
		if (action.equals ("com.ixlerel.dev6716.app753457.AudioCache.action.START")) {
			// Nothing to do.
		}
		// SAVE CACHE
		else if (action.equals ("com.ixlerel.dev6716.app753457.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FILENAME");
			// A missing or empty name falls back to the selected file. If neither is set,
			// startSaver ignores the empty name.
			if ((filename == null || filename.length() == 0) &&
				currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			// Save only if changed.
			boolean onlyChanged = intent.getBooleanExtra("com.ixlerel.dev6716.app753457.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the cache is saved even when it is unmodified.
			if (!onlyChanged || isCacheModified()) {
				saveCache(filename);
			}
		}
		// LOAD CACHE
		else if (action.equals ("com.ixlerel.dev6716.app753457.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			startLoader (filename);
		}
		// SET ITEM
		else if (action.equals ("com.ixlerel.dev6716.app753457.AudioCache.action.SET_ITEM")) {
		}
		// DOWNLOAD
		else if (action.equals ("com.ixlerel.dev6716.app753457.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev6716.app753457.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY_INTENT");
			download (fromUri, overwrite, autoplay, autoplayIntent);
		}
		// DELETE
		else if (action.equals ("com.ixlerel.dev6716.app753457.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI");
			deleteCache(fromUri);
		}
		// The system does not recreate the service after killing it unless it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
