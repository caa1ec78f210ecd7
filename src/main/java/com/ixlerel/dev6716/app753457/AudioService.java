/*
 * Runs one MediaPlayer at a time for the held Playlist and reports state, track, text, position
 * and errors through local broadcasts. PLAY either plays from the held playlist or, for another
 * playlist id, fires the supplied PendingIntent and waits in waitingPlaylistId until a playlist
 * manager hands the playlist back through the static notify methods. playTrack picks the source
 * (asset, cached copy from the bound AudioCacheService, or the remote address) and prepares
 * asynchronously; onPrepared, onCompletion and onError drive the next step, and every change
 * passes through setState.
 */
package com.ixlerel.dev6716.app753457;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The player screen binds it to read its state
 * and starts it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it tells the screen what
 * happens through local broadcasts. A track comes from the app's assets, from a copy downloaded by
 * AudioCacheService, or else is streamed from its address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioService";

	/**
	 * Preparing lasts from prepareAsync until onPrepared; Stopped is both the start state and the
	 * state after stopPlayback.
	 */
	public enum State {Preparing, Playing, Paused, Stopped}

	public static final String ACTION_START = "com.ixlerel.dev6716.app753457.audio.action.START";
	public static final String ACTION_PLAY = "com.ixlerel.dev6716.app753457.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.ixlerel.dev6716.app753457.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.ixlerel.dev6716.app753457.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.ixlerel.dev6716.app753457.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.ixlerel.dev6716.app753457.audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev6716.app753457.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6716.app753457.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev6716.app753457.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = "com.ixlerel.dev6716.app753457.extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev6716.app753457.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev6716.app753457.extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev6716.app753457.extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev6716.app753457.broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev6716.app753457.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev6716.app753457.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev6716.app753457.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev6716.app753457.broadcast.ERROR";

	/**
	 * Only used to bind AudioCacheService in onCreate.
	 */
	private static final String ACTION_CACHE_START = "com.ixlerel.dev6716.app753457.AudioCache.action.START";

	/**
	 * The live service, set in onCreate and cleared in onDestroy, so the playlist managers' static
	 * calls can reach it.
	 */
	private static volatile AudioService instance;

	/**
	 * Playback errors since the screen last reset it. Playback moves past a failing track only
	 * while fewer errors than tracks have been counted, so a list of bad tracks ends in STOP.
	 */
	public int errorCount;

	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	private AudioItem currentItem;
	private boolean prepared;
	private boolean streaming;
	private boolean autoPlay;

	/**
	 * The playlist a PLAY asked for before the service held it, and the track to play once the
	 * playlist manager has loaded it. Null when nothing waits.
	 */
	private String waitingPlaylistId;
	/**
	 * -1 makes play fall back to the playlist's current track.
	 */
	private int waitingTrackIndex = -1;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any other binder leaves cacheService null, and playback then streams instead of
			// using downloaded copies.
			if (binder instanceof ServiceBinder)
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	// ACTIONS

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	// PLAYLIST MANAGERS

	/**
	 * Called by a playlist manager on its worker thread when it has loaded a playlist.
	 */
	public static void notifyPlaylistLoaded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	/**
	 * Called by a playlist manager on its worker thread when it has expanded a playlist.
	 */
	public static void notifyPlaylistExpanded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	/**
	 * Hands the playlist to the main thread, where the live service takes it if a PLAY waits for
	 * it.
	 */
	private static void deliverPlaylist(final Playlist playlist) {
		if (playlist == null)
			return;
		// Posted to the main looper so the service's fields change only on the thread where
		// commands and player callbacks also run.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A playlist that arrives after the service is destroyed is dropped.
				if (service != null)
					service.onPlaylistArrived(playlist);
			}
		});
	}

	private void onPlaylistArrived(Playlist loaded) {
		// A playlist other than the awaited one, or one arriving when nothing waits, is ignored,
		// so a late delivery for an earlier PLAY cannot replace a newer choice.
		if (waitingPlaylistId == null || !waitingPlaylistId.equals(loaded.id))
			return;
		// Read before the wait is cleared, since play needs it as its argument.
		int index = waitingTrackIndex;
		waitingPlaylistId = null;
		waitingTrackIndex = -1;
		playlist = loaded;
		playlist.playerState = state;
		play(index);
	}

	// STATE

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The service plays from this playlist from now on; with auto play set, it starts the
	 * playlist's current track.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// Keeps the playlist's copy of the state in step from the moment it is held.
			playlist.playerState = state;
			// Without auto play the playlist is only held until a PLAY arrives.
			if (autoPlay)
				play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True while the current track is played from its remote address rather than from an asset or
	 * a downloaded copy.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * True when a track is prepared, so its position and duration are known.
	 */
	public boolean hasTrack() {
		return player != null && prepared;
	}

	/**
	 * The track last handed to the player; it stays after a stop. Null before the first track.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, with its artist when known; empty without a track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null || currentItem.title == null)
			return "";
		String text = currentItem.title;
		// A title "Song" with artist "Band" gives "Song (Band)".
		if (currentItem.artist != null && currentItem.artist.length() > 0)
			text += " (" + currentItem.artist + ")";
		return text;
	}

	public int getCurrentPosition() {
		// -1 tells the caller that no prepared track exists.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int milliseconds) {
		// Seeks before a track is prepared are ignored and send no broadcast.
		if (!hasTrack())
			return;
		player.seekTo(milliseconds);
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
		localBroadcastManager.sendBroadcast(intent);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	// PLAYBACK

	/**
	 * Plays the track at index, or the playlist's current track for -1, or else the first. A
	 * paused current track resumes where it was.
	 */
	private void play(int index) {
		if (playlist == null)
			return;
		if (index < 0)
			index = playlist.getCurrentIndex();
		if (index < 0)
			index = 0;
		// Resumes only when paused on the same index with the same track, so a playlist replaced
		// underneath starts its track from the beginning instead of resuming old audio.
		if (state == State.Paused && player != null && playlist.isCurrentIndex(index) &&
				AudioItem.areSame(playlist.getItem(index), currentItem)) {
			player.start();
			setState(State.Playing);
			return;
		}
		playTrack(index);
	}

	/**
	 * Starts preparing the track at index with a new MediaPlayer; onPrepared starts it.
	 */
	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			// An index with no item ends playback.
			stopPlayback();
			return;
		}
		playlist.setCurrentIndex(index);
		// The old player is released before the new one is made, so at most one exists, and
		// callbacks from the old one are filtered by the mp != player checks.
		releasePlayer();
		// Compared with the previous item so replaying the same track sends no TRACK_CHANGED.
		boolean changed = !AudioItem.areSame(item, currentItem);
		currentItem = item;
		if (changed)
			localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Assets are looked up in the playlist's folder when it has one: folder "audio"
				// and uri "a.mp3" open "audio/a.mp3".
				String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// setDataSource takes its own reference to the descriptor, so it can be closed
					// here.
					afd.close();
				}
			} else {
				String cachedPath = getCachedPath(item.uri);
				if (cachedPath != null) {
					player.setDataSource(cachedPath);
				} else {
					player.setDataSource(item.uri);
					// Set only here, after releasePlayer cleared it, so isStreaming is true just
					// for remote playback.
					streaming = true;
				}
			}
			// Preparing and the new text are broadcast before prepareAsync so the screen shows the
			// track while it buffers.
			setState(State.Preparing);
			Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
			localBroadcastManager.sendBroadcast(intent);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			Log.w(TAG, "Unable to play " + item.uri, e);
			// Shares the player-error path, so a track that cannot even be opened also counts
			// towards errorCount.
			onPlaybackError();
		}
	}

	/**
	 * The downloaded copy of the address, or null when the cache service is not bound or holds no
	 * copy on disk.
	 */
	private String getCachedPath(String uri) {
		if (cacheService == null || !cacheService.isCached(uri))
			return null;
		String path = cacheService.getCachedPath(uri);
		// The file is checked on disk too, so a copy missing from disk though marked cached makes
		// playback stream instead.
		return path != null && path.length() > 0 && new File(path).exists() ? path : null;
	}

	/**
	 * Reports the failed track and moves on to the next one, or stops at the end of the playlist
	 * or once as many errors as tracks have been counted.
	 */
	private void onPlaybackError() {
		errorCount++;
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play,
				currentItem != null ? currentItem.title : ""));
		localBroadcastManager.sendBroadcast(intent);
		releasePlayer();
		int next = -1;
		// With 3 tracks, the third error brings errorCount to 3, which is not below 3, so playback
		// stops instead of trying another track.
		if (playlist != null && errorCount < playlist.size())
			next = playlist.next(Playlist.AdvanceReason.MANUAL);
		if (next != -1)
			playTrack(next);
		else
			stopPlayback();
	}

	private void pausePlayback() {
		if (state == State.Playing && player != null) {
			player.pause();
			setState(State.Paused);
		}
	}

	/**
	 * Releases the player; the service then ends once no screen is bound to it.
	 */
	private void stopPlayback() {
		// Released before the state change, so listeners hearing Stopped already find hasTrack
		// false.
		releasePlayer();
		setState(State.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when no player exists, so hasTrack and isStreaming are false after every
		// release.
		prepared = false;
		streaming = false;
	}

	private void setState(State state) {
		this.state = state;
		// Mirrored into the playlist so its holders see the state without binding.
		if (playlist != null)
			playlist.playerState = state;
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		localBroadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A callback from a player already replaced or released is ignored.
		if (mp != player)
			return;
		prepared = true;
		player.start();
		setState(State.Playing);
	}

	/**
	 * Goes on as the repeat mode says: the same track again, the next one, or a stop after the
	 * last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		// TRACK_ENDED lets the playlist apply its repeat mode; -1 means nothing follows.
		int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
		if (next != -1)
			playTrack(next);
		else
			stopPlayback();
	}

	/**
	 * Returning true keeps the player from calling onCompletion after the error.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != player)
			return true;
		Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
		onPlaybackError();
		return true;
	}

	// LIFE CYCLE

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder per bind wraps this service; clients reach the service through the binder's
		// serviceRef.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent(ACTION_CACHE_START, null, this, AudioCacheService.class);
		// cacheBound records whether bindService succeeded, so onDestroy unbinds only a connection
		// that was made.
		cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * START_NOT_STICKY: a killed service is not restarted; the screen starts it again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// -1 when absent, which play turns into the current or first track.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY for the held playlist, or without any id, plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist manager loads the playlist and hands it over through
				// notifyPlaylistLoaded, which then plays the track.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent the request is dropped and nothing waits.
				if (loadIntent != null) {
					waitingPlaylistId = playlistId;
					waitingTrackIndex = index;
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						Log.w(TAG, "Unable to load playlist " + playlistId, e);
						// The wait is cleared so a later delivery of that playlist does not start
						// playback.
						waitingPlaylistId = null;
						waitingTrackIndex = -1;
					}
				}
			} else {
				waitingPlaylistId = null;
				waitingTrackIndex = -1;
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pausePlayback();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// -1 leaves playback as it is.
				int index = playlist.previous();
				if (index != -1)
					playTrack(index);
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				int index = playlist.next(Playlist.AdvanceReason.MANUAL);
				if (index != -1)
					playTrack(index);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so playlists delivered from now on are dropped by deliverPlaylist's
		// runnable.
		instance = null;
		releasePlayer();
		// Set directly rather than through setState, so no broadcast goes out while the service is
		// being destroyed.
		state = State.Stopped;
		if (playlist != null)
			playlist.playerState = state;
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		cacheService = null;
		super.onDestroy();
	}
}
