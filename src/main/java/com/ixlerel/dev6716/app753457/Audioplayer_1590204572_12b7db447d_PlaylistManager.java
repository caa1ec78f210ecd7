/*
 * Runs playlist loading, saving and expanding as work queued on one background thread, with each
 * intent's action picking the branch in onHandleIntent. Each step records progress through
 * setStatus, which keeps the value in a field and writes it to private shared preferences, so
 * static helpers such as getStatus, isLoading and isExpanding can read it from other components.
 * Results go out as local broadcasts carrying the file name, playlist id or status. A static
 * lastPlaylist links the steps: loading or expanding sets it, and SAVE or EXPAND reads it, so
 * either one ends in an error unless a load succeeded or setLastPlaylist gave it a playlist.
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

public class Audioplayer_1590204572_12b7db447d_PlaylistManager extends IntentService {

    /**
     * Also used as the shared preferences file name and, through getPrefix, as the start of the
     * action and broadcast names built below.
     */
    private static final String ACTION_BASE = "com.ixlerel.dev6716.app753457.Audioplayer_1590204572_12b7db447d.PlaylistManager";
    static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    private static final String EXTRA_BASE = "com.ixlerel.dev6716.app753457.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    /**
     * Read by the LOAD branch, which falls back to one day when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_NAME = ACTION_BASE;
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    /**
     * Static, so it outlives a single service instance; written when a loaded or expanded
     * broadcast intent is created or through setLastPlaylist, and read as the input of SAVE and
     * EXPAND.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the main thread in onStartCommand and onDestroy and read on the
     * worker thread running onHandleIntent, hence volatile.
     */
    private volatile Playlist.PlaylistStorage fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; no code here resets it, so later LOAD and EXPAND work in the same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1590204572_12b7db447d_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1590204572_12b7db447d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds the explicit intent that starts a LOAD of the given file; sent with startService, it
     * is queued behind any earlier work.
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590204572_12b7db447d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist treats any value <= 0 as "no age limit".
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * MUST release and invalidate all resources here.
     */
    @Override
    public void onDestroy() {
        // A storage object still reading is marked cancelled so the LOAD branch sees it, but while
        // status is SAVING the object in fileHandler belongs to a save and is left alone.
        if (status != PlaylistStatus.SAVING
            && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before IntentService queues it,
        // so a CANCEL reaches work already in progress on the worker thread instead of waiting
        // behind it.
        if(intent != null){
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy; the
                // cancel intent is still passed to super below, and onHandleIntent has nothing to
                // do for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, AlarmManager.INTERVAL_DAY);
                // A missing or empty path ends the load at once with ERROR_LOADING; the error
                // broadcast has no file name when the path is null.
                if (playlistPath == null || "".equals(playlistPath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistPath, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistPath, maxAgeMillis);
                    // Cancellation is checked twice: the flag set by onStartCommand, then the
                    // cancelled state of the storage object or of a builder left from an earlier
                    // EXPAND in this instance; either gives CANCELLED_LOADING even if a playlist
                    // was read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistPath, null);
                    } else {
                        if (!((fileHandler != null) && fileHandler.isCancelled())
                            && !((expander != null) && expander.isCancelled())) {
                            if (playlist != null) {
                                // we've loaded the playlist, now send results
                                broadcastManager.sendBroadcast(createPlaylistLoadedIntent(playlist, playlistPath));
                            } else {
                                // A null playlist leaves status at STALE, NOT_FOUND,
                                // ERROR_LOADING, or LOADING if the read failed.
                                // Receivers get that value in EXTRA_STATUS.
                                broadcastManager.sendBroadcast(createPlaylistNotLoadedIntent(playlistPath));
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(playlistPath, null);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE carries no playlist; it writes whatever lastPlaylist holds, and a null
                // value ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, playlistPath);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                String playlistId = null;
                boolean expandingError = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id names a string-array resource read below; the four arrays go to
                    // addTracks in this order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the extra set to true and a path other than the
                    // empty string; a null path passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistPath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began returns here without creating a
                    // builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // A new builder replaces any earlier one, keeping the source
                                // playlist's id and title and copying author, artwork, description
                                // and category before the tracks are added.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The builder can be cancelled from the main thread while addTracks or build
                    // runs; then CANCELLED_EXPANDING is reported even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // we've expanded the playlist
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);
                        playlist = expandedPlaylist;
                        broadcastManager.sendBroadcast(createPlaylistExpandedIntent(expandedPlaylist));
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistPath);
                        }
                    } else {
                        expandingError = true;
                    }
                } else {
                    expandingError = true;
                }
                // Reached when there was no lastPlaylist or no expanded playlist was built; the
                // broadcast carries an id only in the second case.
                if (expandingError) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String playlistPath, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load gets a new storage object in fileHandler, which is the object onStartCommand
        // and onDestroy mark cancelled.
        this.fileHandler = new Playlist.PlaylistStorage();
        if (fileHandler != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                this.fileHandler.load(this, playlistPath);
                if (fileHandler.isCancelled() || fileHandler.isFailed()) {
                    // cancelled or failed while reading
                } else {
                    // Example: with the one-day default of 86,400,000 ms and a file 90,000,000 ms
                    // old, the result is STALE and null is returned; a timestamp later than now
                    // gives a negative age, which also counts as stale whenever a limit is set.
                    final long age = now - fileHandler.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = fileHandler.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    } else {
                        // the cached playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ioex) {
                // the persisted file was not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                // the persisted file could not be read
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus, from any component; UNKNOWN is returned until
     * the first write, and valueOf can parse the value because putStatus stores the enum name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Broadcasts read this.status for EXTRA_STATUS, so setStatus must come before each
     * broadcastError or createPlaylistNotLoadedIntent.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows
     * setStatus is sent.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns the common start of the action and broadcast names defined above.
     */
    public static String getPrefix(){
        return ACTION_BASE + ".";
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(final Playlist lastPlaylist) {
        Audioplayer_1590204572_12b7db447d_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Writes through a new storage object wrapping the playlist; status SAVING keeps onDestroy
     * from marking that object cancelled. Success broadcasts PLAYLIST_SAVED with the path; a null
     * playlist, a missing or empty path, or an IOException broadcasts an error with ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String playlistPath) {
        if (playlist == null || playlistPath == null || "".equals(playlistPath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistPath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistStorage(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, playlistPath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistPath);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistPath, null);
                }
            }
        }
    }

    /**
     * Counts EXPANDING as loading as well, judged from the persisted status.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Besides building the intent, this sets lastPlaylist, making the loaded playlist the input of
     * later SAVE and EXPAND work; playlist must not be null because its id is read.
     */
    private Intent createPlaylistLoadedIntent(final Playlist playlist, final String playlistPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, playlistPath);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        return intent;
    }

    private void broadcastSaved(String playlistPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String playlistPath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistPath != null) {
            intent.putExtra(EXTRA_FILENAME, playlistPath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private Intent createPlaylistNotLoadedIntent(final String playlistPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistPath);
        return intent;
    }

    /**
     * Like createPlaylistLoadedIntent, this replaces lastPlaylist; the broadcast carries only the
     * id, not the file name.
     */
    private Intent createPlaylistExpandedIntent(final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        return intent;
    }

}
