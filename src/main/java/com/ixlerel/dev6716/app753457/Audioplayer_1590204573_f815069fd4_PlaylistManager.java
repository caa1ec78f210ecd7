/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread. Each outcome
 * goes out as a local broadcast, and a status value is persisted in private SharedPreferences so
 * other components can poll it through readStatus and the is* helpers. The static currentPlaylist
 * is the handoff between actions. LOAD sets it on success. EXPAND reads it, builds a new playlist
 * from four resource string arrays and replaces it. SAVE writes it out. Cancellation arrives
 * through onStartCommand on the main thread, which marks the in-flight storage or builder while
 * onHandleIntent is still working; the worker checks those marks after each step.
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

public class Audioplayer_1590204573_f815069fd4_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the status; getPrefix returns it with a trailing
     * dot.
     */
    private static final String PREFS = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the running job's builder or
     * storage and cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStorage storage;
    /**
     * In-memory copy of the last status; setStatus also persists it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPrefix() {
        return PREFS + '.';
    }

    /**
     * An explicit max age of 0 disables the age check in loadPlaylist, whereas a LOAD intent
     * without this extra gets one day from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retval = new Intent(ACTION_LOAD, null, context, Audioplayer_1590204573_f815069fd4_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return retval;
    }

    /**
     * Returns a playlist only when the stored copy was read without cancel or failure and is young
     * enough. Otherwise it returns null, and the status says why: STALE, NOT_FOUND, ERROR_LOADING,
     * or still LOADING.
     */
    private Playlist loadPlaylist(String name, long maxAgeMilliseconds) {
        // The storage is assigned to the field before the read, so a cancel arriving during the
        // read can mark it.
        this.storage = new Playlist.PlaylistStorage();
        Playlist retval = null;

        if (this.storage != null)
            try {
                // Time is taken before the read, so age is measured from when loading
                // started.
                final long timeNow = System.currentTimeMillis();
                this.storage.load(this, name);

                // If the read was cancelled or failed, nothing is returned and the status stays
                // LOADING. The caller then reports a cancel as CANCELLED_LOADING, else NOT_LOADED
                // with that status.
                if (!this.storage.isCancelled() && !this.storage.isFailed()) {
                    final long age = timeNow - this.storage.timestamp;

                    // Example: with a max age of one day (86400000) and a stored timestamp
                    // 90000000 ms before timeNow, age exceeds the limit, so the result is STALE
                    // and null. A negative age (timestamp in the future) is also stale. A max age
                    // of 0 or less skips the check.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        retval = this.storage.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(retval);
                    }
                }
            } catch (final FileNotFoundException ex) {
                // This catch must precede the IOException one, since FileNotFoundException is a
                // subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioEx) {
                ioEx.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return retval;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null)
            if (prefs.contains(STATUS_PREF))
                retval = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));

        return retval;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Saves only a non-null playlist to a non-empty name. Success sets SAVED, sends the saved
     * broadcast and returns early. A null input or an IOException falls through to ERROR_SAVING
     * and an error broadcast carrying targetName.
     */
    private void savePlaylist(final Playlist value, final String targetName) {
        if (value != null && targetName != null && !"".equals(targetName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistStorage(value);

            if (this.storage != null)
                try {
                    this.storage.save(this, targetName);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.sendSavedBroadcast(targetName);
                    return;
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(targetName, null);
    }

    /**
     * Always carries the current status name so receivers can tell which operation failed;
     * filename and id are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Field and preference are updated together so the worker's own reads and other components'
     * readStatus agree.
     */
    private void setStatus(final PlaylistStatus value) {
        this.status = value;
        this.writeStatusPreference(STATUS_PREF, value);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other components check for busy work from preferences alone, without binding to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void writeStatusPreference(String key, PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is visible to readStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    public Audioplayer_1590204573_f815069fd4_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1590204573_f815069fd4_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left alone. Pending or running load storage is marked CANCELLED, and a
     * pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {

        // cancel a load still in progress
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning()))
            this.storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;

        // cancel an expansion still in progress
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling queued intents one at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY) ;

                // A missing or empty filename reports ERROR_LOADING at once, without touching
                // storage.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // check for cancellation
                if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {

                    // send a broadcast to let everyone know that the playlist has not loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status explains the null result: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING when storage failed without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds; with none, it ends in
                // ERROR_EXPANDING with no id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Resources res = null;
                    Playlist newPlaylist = null;
                    // A missing extra leaves 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist later receives null and reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this step is reported without building
                    // anything.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        res = this.getResources();

                        if (res != null) {
                            // The builder gets the current playlist's id and title, and its
                            // descriptive fields are copied over; only the tracks come from
                            // resources.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (this.expander != null) {
                                this.expander.description = playlist.description;
                                this.expander.category = playlist.category;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types; addTracks returns the builder, and build produces
                                // the playlist.
                                newPlaylist = this.expander.addTracks(res.getStringArray(filesResId),
                                        res.getStringArray(titlesResId),
                                        res.getStringArray(descriptionsResId),
                                        res.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }

                    // check for cancellation
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and
                            // before the broadcast goes out.
                            AudioService.notifyPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on the same worker thread after the expanded
                            // broadcast, so the status moves EXPANDED, SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (shouldSave) {
                                this.savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.setStatus(PlaylistStatus.SAVING);

                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach the
     * job the worker is running now. The CANCEL intent is still passed to super, queued, and
     * ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Never reset on this instance, so a later LOAD or EXPAND handled by the same
                // instance also reports cancellation.
                this.cancelled = true;

                if (this.storage != null)
                    this.storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;

                if (this.expander != null)
                    this.expander.cancel();

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action and broadcast names use one prefix and extras another; senders and receivers must use
     * these constants rather than retyping the strings.
     */
    public static final String ACTION_LOAD = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager.action.LOAD";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_CANCEL = "com.ixlerel.dev6716.app753457.Audioplayer_1590204573_f815069fd4.PlaylistManager.action.CANCEL";
}
