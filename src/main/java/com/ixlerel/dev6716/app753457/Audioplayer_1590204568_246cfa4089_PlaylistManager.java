/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist and rejects it when
 * older than a maximum age. An expand rebuilds the static current playlist from four string-array
 * resources and can then save it. Every step records a status in both a volatile field and shared
 * preferences, so the static helpers can report progress without the service instance. A cancel
 * request is handled in onStartCommand on the main thread, where it flags the running storage or
 * builder, rather than waiting in the queue.
 */
package com.ixlerel.dev6716.app753457;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590204568_246cfa4089_PlaylistManager extends
        IntentService {

    /**
     * Action names accepted by onHandleIntent; ACTION_CANCEL is also checked in onStartCommand,
     * before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Long extra; zero or less turns off the staleness check in loadPlaylist, and an absent extra
     * defaults to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Only honoured when EXTRA_FILENAME is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set in onCreate, so broadcasts can only be sent after the service has been created.
     */
    private LocalBroadcastManager localBroadcastManager;

    public static final String BROADCAST_ERROR = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistStorage storage;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it is kept between intents and service instances in the same process; a load or
     * expand replaces it and a save or expand reads it.
     */
    private static Playlist currentPlaylist;

    private static final String PREF_NAME = "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Mirrors the value last written to shared preferences; broadcastError and the not-loaded
     * broadcast report this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and never cleared in this code, so it affects every later load or
     * expand handled by the same instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1590204568_246cfa4089_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Audioplayer_1590204568_246cfa4089_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590204568_246cfa4089_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero max age means the loaded playlist is accepted however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled; the reason is
     * left in status for the caller to broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Here we have decided to try loading the playlist.
        storage = new Playlist.PlaylistStorage();
        if (storage == null) {
            return null;
        }
        Playlist playlist = null;

        try {
            // Taken before the load so the time spent reading does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();
            storage.load(this, fileName);
            // A cancelled or failed load leaves status at LOADING and returns null.
            if (!storage.isCancelled() && !storage.isFailed()) {
                // We have to check if the playlist has become stale.
                long age = now - storage.timestamp;

                // Example: with a one-day limit of 86400000 ms and a timestamp two days old, age
                // is 172800000, so the playlist is STALE and null is returned; a timestamp in the
                // future gives a negative age and is also stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as a load error.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by writeStatus, so any component with a context can check
     * progress; UNKNOWN is returned if nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names, not of the extra names.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later ACTION_SAVE or ACTION_EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING with no write
     * attempted.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        try {
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }

            // Status moves to SAVED only after save returns without an IOException.
            storage.save(this, fileName);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Both copies are updated together so the field and the persisted value agree.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must call updateStatus with the error state before
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers test the persisted status, so they reflect the last step recorded, even by a
     * service that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load, but let a save in progress finish.
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isPending() || storage.isRunning())) {
            // A save in progress is not cancelled, so the file being written is not cut off.
            storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        // Any builder still pending or running is cancelled as the service goes away.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Recorded first so isLoadingOrExpanding reports true while the file is read.
            updateStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than one day are treated as stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    AlarmManager.INTERVAL_DAY);

            if (fileName == null || "".equals(fileName)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // Cancellation is checked after the load so a cancel that arrived mid-load wins over a
            // playlist that was read anyway.
            if (cancelled
                    || (storage != null && storage.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the base for later expand and save requests.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Reached for stale, missing, unreadable or failed loads; EXTRA_STATUS carries the
                // reason.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // The expansion starts from whatever playlist was last loaded, expanded or set.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = basePlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test; savePlaylist then reports ERROR_SAVING.
            final boolean saveAfter = !"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);

            // A cancel that arrived before the build starts stops here without reading the
            // resources.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // The new playlist keeps the base's id and title, and the next lines copy its
                    // author, repeat mode, category and artwork.
                    expander = new Playlist.PlaylistBuilder(basePlaylist.id,
                            basePlaylist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res
                                .getStringArray(descriptionsResId);
                        String[] trackTypes = res
                                .getStringArray(trackTypesResId);
                        expander.author = basePlaylist.author;
                        expander.repeatMode = basePlaylist.repeatMode;
                        expander.category = basePlaylist.category;
                        expander.artwork = basePlaylist.artwork;
                        // The four arrays come from the resource ids in the intent, so each id
                        // must name a string array.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // A builder cancelled during the build leaves its result unused even if build returned
            // one.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.notifyPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the base so a later ACTION_SAVE writes the
                    // expanded form.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the broadcast, so receivers see EXPANDED before the status
                // moves to SAVING.
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the current playlist as it is, without loading or expanding first.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // nothing... the main action is in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the cancel intent arrives, so it can reach work that
        // the worker thread is doing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
