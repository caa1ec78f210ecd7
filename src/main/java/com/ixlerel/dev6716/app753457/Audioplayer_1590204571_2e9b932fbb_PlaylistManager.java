/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent's action. Each request records its progress as a
 * PlaylistStatus, both in the status field and in private shared preferences, so other components
 * can poll it through readStatus and the isLoading, isExpanding and isSaving helpers. Results go
 * out as local broadcasts carrying filename, playlist id or status extras. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so those actions
 * expect a prior LOAD or setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main
 * thread, where it marks the running storage and builder as cancelled and sets a flag the worker
 * checks.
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

public class Audioplayer_1590204571_2e9b932fbb_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread; these
     * worker fields are volatile because the two threads share them.
     */
    private volatile PlaylistStatus status;
    /**
     * The storage object of the current load or save, replaced on every call so that CANCEL and
     * onDestroy can mark the one in progress.
     */
    private volatile Playlist.PlaylistStorage storage;
    /**
     * The builder of the most recent EXPAND, kept so that CANCEL or onDestroy can call cancel() on
     * it while tracks are being added.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by CANCEL and reset nowhere in this class, so once set, later LOAD and EXPAND
     * requests on this instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast helper depends on it, so they cannot run before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
     * outlives any single service instance within the process.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1590204571_2e9b932fbb_PlaylistManager() {
        super("Audioplayer_1590204571_2e9b932fbb_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the stored preference is not touched until
        // the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is above zero; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audioplayer_1590204571_2e9b932fbb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * For example, it returns the PREFIX value followed by
     * "Audioplayer_1590204571_2e9b932fbb.PlaylistManager.", to which the action and broadcast
     * suffixes below are appended.
     */
    public static String getActionPrefix() {
        return PREFIX + "Audioplayer_1590204571_2e9b932fbb.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will use without going through
     * LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * PREFIX must stay declared before the ACTION_ and BROADCAST fields below, or stay a
     * compile-time constant: they call getActionPrefix() while the class is being initialised.
     */
    final static String PREFIX = "com.ixlerel.dev6716.app753457" + ".";
    final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    final static String ACTION_SAVE =  getActionPrefix() + "action.SAVE";
    final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast names are built on getActionPrefix(), whereas extra names below use PREFIX plus
     * "PlaylistManager.", so receivers must match these constants rather than rebuild the strings.
     */
    private final static String BROADCAST = getActionPrefix() + "broadcast.";
    final static String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    final static String BROADCAST_ERROR = BROADCAST + "ERROR";

    private final static String EXTRA = PREFIX + "PlaylistManager.";
    final static String EXTRA_FILENAME = EXTRA + "extra.FILENAME";
    final static String EXTRA_PLAYLIST_ID = EXTRA + "extra.PLAYLIST_ID";
    final static String EXTRA_STATUS = EXTRA + "extra.STATUS";
    final static String EXTRA_FILES_RES_ID = EXTRA + "extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA + "extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA + "extra.MAX_AGE_MILLISECS";
    /**
     * Used only when a LOAD intent carries no max-age extra at all.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    /**
     * Name of the preferences file; the status is stored in it under SHARED_PREF_STATUS as the
     * enum constant's name.
     */
    private final static String SHARED_PREFS = PREFIX + "Audioplayer_1590204571_2e9b932fbb.PlaylistManager";
    final static String SHARED_PREF_STATUS = "STATUS";

    /**
     * Returns null when the file is stale, missing or unreadable, or when the storage reports
     * cancellation or an error. In those last two cases no status is set here, so it stays
     * LOADING. Example: with a max age of 86400000 and a timestamp 90000000 ms before now, age >
     * max gives STALE. A timestamp in the future also counts as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before load() runs so that a CANCEL arriving on the main thread
        // can mark this very object as cancelled.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!(storage.isCancelled() || storage.isFailed())) {
                    long age = now - storage.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException x) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the storage exists, so an onDestroy during the save leaves this
        // storage uncancelled.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every state change goes through here, keeping the field and the stored preference in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREF_STATUS, newStatus);
    }

    /**
     * Gives UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void saveStatus(final String name, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, newStatus.name());
                // commit() writes synchronously, so a readStatus issued right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The status extra holds whatever status is current, so callers set the failing status before
     * calling; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // Do NOT cancel saving the playlist just because the service was suddenly destroyed :)
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status is, unlike the storage above.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind queued work. The CANCEL intent is still passed on and later reaches
     * onHandleIntent, which ignores it. stopSelf() leads to onDestroy, which cancels again
     * whatever is still running or pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see isLoading for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading finishes, so even a successfully read playlist is
                    // reported as CANCELLED_LOADING if any cancellation flag is set, and
                    // currentPlaylist keeps its old value. A builder left cancelled by an earlier
                    // EXPAND also triggers this.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a load that is both
                                // successful and not cancelled.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                        } else {
                            // The status extra carries whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING when the storage
                            // reported a failure without throwing.
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0, and getStringArray with id 0 throws
                    // Resources.NotFoundException, so the intent must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A missing filename is null, which passes
                    // this test, so savePlaylist then rejects it with ERROR_SAVING. For example, a
                    // filename of "" with the flag true gives false.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The flag is checked before any building starts; the early return leaves
                    // expander and currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder goes into the field before addTracks runs so that a
                                // CANCEL can reach it during the build. The new playlist keeps the
                                // current playlist's id, title, author, description, category and
                                // artwork, with tracks added from the four resource arrays.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expander.artwork = playlist.artwork;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled builder is reported as CANCELLED_EXPANDING even if build()
                    // returned a playlist, and in that case currentPlaylist is not replaced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told about the expanded playlist before
                            // currentPlaylist is replaced and the broadcast is sent.
                            AudioService.notifyPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                            // Saving runs on the same worker thread right after the EXPANDED
                            // broadcast, so the stored status moves on from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; if currentPlaylist is null, it sets
                // ERROR_SAVING and broadcasts an error instead.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand(); nothing to do here.
            }
        }
    }

}
