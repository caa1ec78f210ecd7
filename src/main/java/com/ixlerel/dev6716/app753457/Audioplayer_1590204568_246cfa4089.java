/*
 * Drives one playlist screen: it builds or loads a playlist, binds to AudioService for playback
 * and to AudioCacheService for downloads, and mirrors their state in a track list, seek bar, title
 * and play/pause buttons. Playback and playlist-manager events arrive as local broadcasts, which
 * receivers registered in onStart turn into UI updates. onStop saves the playlist and unregisters
 * and unbinds everything, so the two callbacks must stay paired. The activity's playlist and the
 * service's playlist are kept in step through setPlaylist calls, and shuffle and repeat modes
 * persist in shared preferences. Row context-menu actions lead to permission checks and
 * SetRingtoneService, to cache downloads, or to a metadata task that fills a track-info dialog.
 */
package com.ixlerel.dev6716.app753457;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements both PlaylistAdapter callbacks; refreshPlaylistView creates the adapter with this
 * activity passed as its row-click and context-menu listener.
 */
public class Audioplayer_1590204568_246cfa4089 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * The adapter is attached lazily by refreshPlaylistView, so callers of trackList.getAdapter()
	 * must allow for null until a playlist has been shown.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance when both describe the same list, after which the two share current index and
	 * order.
	 */
	private Playlist playlist;
	/**
	 * Cleared in onStop and fetched again by refreshPlaylistView's caller refreshPlaybackUi; while
	 * null, position broadcasts and progressUpdater leave the bar alone.
	 */
	private SeekBar seekBar;
	/**
	 * A value of -1 means the name resource has not been looked up yet; onCreate resolves it once
	 * through AppInfoHelper.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Flipped on each currentTimeBlinker tick to alternate the elapsed-time view between visible
	 * and invisible.
	 */
	private boolean currentTimeVisible = false;
	/**
	 * The last text passed to setTitleText. It survives recreation through the instance state, and
	 * it is compared with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	/**
	 * True when Playlist.isExpandable reports that the track resources must go through the
	 * playlist manager; the playlist then arrives by broadcast instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both a playlist and the service exist; cleared by
	 * whichever of onServiceConnected or refreshPlaylistView acts on it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, or -1 when none; it takes
	 * priority over autoPlayPending.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Both colours are replaced in applyToolbarColors before any control is tinted with them.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound marks an active binding; bindPending stops onStart from calling bindService
	 * again while a bind is still connecting. onStop clears both so the next start binds afresh.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindPending = false;
	private boolean retainedInstance;
	/**
	 * These switches gate which entries the row context menu and the options menu offer;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item; refreshSpinning
	 * remembers a spinner start requested before that item existed.
	 */
	private boolean needRefreshAction;
	private boolean refreshSpinning;
	/**
	 * One Toast is reused so that quick repeated messages replace its text instead of queuing.
	 */
	private Toast toast = null;
	/**
	 * Null while the options menu has not been created or when the refresh item was removed from
	 * it.
	 */
	private MenuItem refreshItem;
	/**
	 * The track-info fields hold the content of dialog 2. onTrackInfoFetched fills them,
	 * onPrepareDialog reads them, and they are saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The URI of the last live stream whose metadata fetch gave no result; isNewBadHtml compares
	 * against it so that stream is not queried again. Volatile because it is read and written from
	 * posted runnables and saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated by onCreateDialog(2) and set to null by updateTrackInfoViews; onPrepareDialog and
	 * onSaveInstanceState skip their work while it is null.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * pendingItem is the track whose info dialog 3 should fetch, and pendingTask the fetch now
	 * running; onTrackInfoFetched, cancellation and onDestroy reset both.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Reset when the cache service disconnects.
	 */
	private AudioCacheControl pendingCacheItem;
	/**
	 * Carry the chosen sound type and row across permission dialogs, the settings screen and
	 * permission results; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int displayRotation = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_SYSTEM_WRITE_PERMISSION = 0x32;
	/**
	 * These three codes serve both as the sound type passed around the permission flow and as the
	 * request code of the storage permission request; the switches in
	 * applySoundWithPermissionCheck and onRequestPermissionsResult map each to a RingtoneManager
	 * type.
	 */
	private static final int STORAGE_PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_REQUEST_CODE_ALARM = 3;

	private AudioService audioService;

	private static boolean initialized = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the current theme matches
	 * "material".
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.matches(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1590204568_246cfa4089_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shuffle and repeat modes go to the shared player preferences file, while scroll index,
	 * current track and player state go to this activity's own preferences through getPreferences.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SCROLL_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String PREF_AUDIO_PLAYER_STATE = "playerState";

	// Filenames for serialization
	private static final String PLAYLIST_CACHE_FILENAME = "Audioplayer_1590204568_246cfa4089_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_METADATA_FILENAME = "Audioplayer_1590204568_246cfa4089_cache.dat";

	/**
	 * Asks the playlist manager service to load the saved playlist; the answer returns as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 * onCreate passes 0 as the age limit when restoring an info dialog or pending fetch and
	 * AlarmManager.INTERVAL_DAY otherwise.
	 */
	private void loadPlaylistFromCache(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1590204568_246cfa4089_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
		intent.putExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Completion point of every metadata fetch, also called directly when no fetch is made.
	 * Pending state is cleared at once, while the dialog swap runs on the main handler because the
	 * caller may be a background task callback.
	 */
	void onTrackInfoFetched(final AudioItem item, final FetchResult result) {
		pendingTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed before the info dialog is shown, so only one
					// of the two is on screen.
					removeDialog(3);
					String shoutcast;
					// A null result or the shared FetchResult.empty() instance means there is no
					// stream metadata; the title then stands alone and the shoutcast text stays
					// empty, which makes onPrepareDialog hide that section.
					if (result != null && result != FetchResult.empty()) {
						final String sep = System.getProperty("line.separator");
						// With item title "Radio One" and song title "Some Song", the dialog title
						// becomes "Radio One", a blank line, then "Some Song".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + sep + sep + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						// The status line reads online when result.status is non-zero, followed by
						// lines for current and unique listeners, peak, maximum and bitrate,
						// joined by the platform line separator.
						shoutcast =
								getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
										+ sep +
										getString(R.string.metadata_current_listeners, result.currentListeners,
												result.uniqueListeners) + sep +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
										getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
										getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// A fetch supplies no artist, album or year here, so these are emptied and
					// their dialog rows get hidden instead of showing values from an earlier
					// track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens scrolled to the top; only a restored dialog keeps
					// a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// The first showDialog(2) builds the dialog in onCreateDialog; every call then
					// runs onPrepareDialog, which copies the fields set above into the views.
					showDialog(2);

					// A fetch that gave nothing marks its URI, so the stream is not queried again.
					if ((result == null || result == FetchResult.empty()) && isNewBadHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Empties the track-info fields, so nothing of an earlier track shows in the next info dialog.
	 */
	void clearTrackInfoFields() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * The listening-to text of the track whose info the fields hold.
	 */
	String buildNowPlayingText() {
		// The field values are wrapped in an AudioItem so the same formatter used by the share
		// actions produces the text.
		AudioItem track = new AudioItem("", trackInfoTitle, trackInfoDescription, AudioItem.Type.FILE);
		track.artist = trackInfoArtist;
		track.album = trackInfoAlbum;
		track.year = trackInfoYear;
		return buildNowPlayingText(track);
	}

	/**
	 * Drops the info dialog's views, so the next showDialog(2) builds them anew from the fields.
	 */
	void updateTrackInfoViews() {
		// removeDialog discards the cached dialog, so the next showDialog(2) inflates a new view
		// through onCreateDialog.
		removeDialog(2);
		trackInfoView = null;
	}

	/*
	 * Playlist Manager Receiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the one now being superseded, so the service should take the
				// new one.
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Modes are read before the swap because the loaded playlist carries its own saved
				// modes, which would otherwise override the ones the user chose.
				Playlist.RepeatMode lastRepeatMode = getRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

				// The manager hands the result over through a static slot; null means there is
				// nothing new to show.
				Playlist loadedPlaylist = Audioplayer_1590204568_246cfa4089_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Save the user-selected playback modes
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;

					// Use the loaded playlist in the service
					syncServicePlaylist(playlist);

					// Show new playlist in the list
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back at once, with the user's modes applied.
					savePlaylistToCache();

					// Sets the service playlist even when syncServicePlaylist returned early, as
					// long as the service had none or held the old list.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					refreshPlaybackUi();

					// A paused service restarts the elapsed-time blinking after the playlist swap.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						if (currentTimeBlinker != null)
							currentTimeBlinker.start();
					}
				}
			} else if ("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable cached playlist exists, so the list is rebuilt from the track
				// resources.
				expandPlaylist();
			} else if ("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like PLAYLIST_LOADED except that nothing is saved here, since
				// expandPlaylist asks the manager to save after expanding, and the refresh spinner
				// is stopped even when no playlist arrived.
				boolean isPlaying =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode lastRepeatMode = getRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1590204568_246cfa4089_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Save the user-selected playback modes
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;

					// Use the loaded playlist in the service
					syncServicePlaylist(playlist);

					// Show new playlist in the list
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner; PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name outside the enum.
				String status = intent.getStringExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusType = PlaylistStatus.valueOf(status);
					if (statusType == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshProgress();
					}
				}
			}
		}

	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track
	 * selected. If the service's list differs from the activity's and is not the same list as the
	 * loaded one, the service is left untouched. Otherwise the service's index is used when it
	 * still points at the service's current item; if not, the item is searched for in the loaded
	 * list, first as an item and then by URI. Example: the service is at index 3 but its current
	 * item is found at 5 in the loaded list, so index 5 is selected.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;
					// Keep the service's current track selected in the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// The service's state is copied into the playlist so saveScrollState later stores
				// the real player state.
				loadedPlaylist.playerState = audioService.getState();
			}

			// Send the new and updated playlist to the service
			audioService.setPlaylist(loadedPlaylist);
			audioService.errorCount = 0;
		}
	}

	/*
	 * Audio Service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			// The binder holds a reference to the service object itself, so the service is only
			// reachable this way within this process.
			audioService = (AudioService) sb.serviceRef.get();

			serviceBound = true;

			// Refresh UI
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.State state = audioService.getState();
				if (state == AudioService.State.Paused) {
					if (currentTimeBlinker != null)
						currentTimeBlinker.start();
				}
			}

			// When the service already holds the same list, the activity adopts the service's
			// instance, and the adapter is pointed at it, so both see one current index and order.
			// An empty or missing service list is replaced by the activity's.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}

				// An index from the launch intent is played first; otherwise a pending request
				// plays track 0. Both are cleared so refreshPlaylistView does not start playback a
				// second time.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache is switched to audio_cache.dat and the metadata file is merged into
	 * it and deleted; only after those calls return does a CacheSyncTask start to reconcile
	 * entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			cacheService = (AudioCacheService) sb.serviceRef.get();

			cacheBound = true;

			cacheService.switchCache(AUDIO_CACHE_FILENAME);

			cacheService.mergeAndDeleteCache(AUDIO_CACHE_METADATA_FILENAME);

			cacheSyncTask = new CacheSyncTask();
			// The task reads playlist and service fields through this reference, so it must be set
			// before execute.
			cacheSyncTask.activity = Audioplayer_1590204568_246cfa4089.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			pendingCacheItem = null;
		}
	};

	/**
	 * Sets a track as a system sound only once WRITE_EXTERNAL_STORAGE is held. Without it, the
	 * user either sees a rationale dialog first or is asked directly, and the answer returns in
	 * onRequestPermissionsResult with the type as request code. With it, the sound is applied at
	 * once. A type outside the three codes applies nothing but still clears the pending pair.
	 */
	private void applySoundWithPermissionCheck(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audioplayer_1590204568_246cfa4089.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// The negative button and any other outcome drop the pending
									// request.
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(Audioplayer_1590204568_246cfa4089.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case STORAGE_PERMISSION_REQUEST_CODE_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case STORAGE_PERMISSION_REQUEST_CODE_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * On API 23 and later, setting a system sound also needs write-settings access, which only the
	 * system settings screen can grant. After the user confirms, that screen opens for this
	 * package, and the pending pair is kept until onActivityResult sees the return.
	 */
	private void applySoundWithSettingsPermission(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlerel.dev6716.app753457"));
								startActivityForResult(intent,
										REQUEST_SYSTEM_WRITE_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When access was granted, the stored pair re-enters the storage check, which may still
		// ask for the storage permission; a refusal drops the pair. Every result is passed on to
		// super.
		switch (requestCode) {
			case REQUEST_SYSTEM_WRITE_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						applySoundWithPermissionCheck(pendingRequestCode, pendingTrackIndex);
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
											int[] grantResults) {
		// The request carried only the sound type, so the row comes from pendingTrackIndex. A
		// denial or an empty grantResults array, as when the request was interrupted, sets
		// nothing. The pending pair is cleared after every result, including codes passed on to
		// super.
		switch (requestCode) {
			case STORAGE_PERMISSION_REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case STORAGE_PERMISSION_REQUEST_CODE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/*
	 * Activity Lifecycle
	 */

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1590204568_246cfa4089_activity_title);

		// Inflating the control stub before the lookups that follow lets findViewById reach any
		// views the music_controls layout adds.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With no id, the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Player
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		trackList = findViewById(R.id.recycler);
		// The list's own size does not depend on its content, so item changes need no full
		// relayout of the RecyclerView.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfoHelper.getAppNameId(this);

		// True when the activity is restored while an info dialog was showing or a fetch was
		// pending; the cache load then uses an age limit of 0.
		boolean dontFetchUpdates = false;    // Retain dialog info
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			dontFetchUpdates = showingTrackInfo;
			// The keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) dontFetchUpdates = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// A missing extra yields -1, meaning no automatic playback.
			autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from cache with the refresh
		// action enabled, and a plain one is built at once from the track arrays with the saved
		// modes.
		if (!Audioplayer_1590204568_246cfa4089_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audioplayer_1590204568_246cfa4089_track_types,
							R.array.Audioplayer_1590204568_246cfa4089_track_files);

			if (playlistExpandable) {
				// Load playlist from cache after activity sets up
				needRefreshAction = true;
				loadPlaylistFromCache(dontFetchUpdates ? 0 : AlarmManager.INTERVAL_DAY);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audioplayer_1590204568_246cfa4089/playlist_0";
				builder.addTracks(this,
						R.array.Audioplayer_1590204568_246cfa4089_track_files,
						R.array.Audioplayer_1590204568_246cfa4089_track_titles,
						R.array.Audioplayer_1590204568_246cfa4089_track_descriptions,
						R.array.Audioplayer_1590204568_246cfa4089_track_types);
				builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already loading or expanding, so its broadcast will deliver the
			// playlist; expandability is worked out here only on a fresh start, because saved
			// state already restored it.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audioplayer_1590204568_246cfa4089_track_types,
								R.array.Audioplayer_1590204568_246cfa4089_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The menu is not built yet, so startRefreshProgress only records the request for
			// onCreateOptionsMenu.
			if (Audioplayer_1590204568_246cfa4089_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Adjust stream volume levels
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load native ad if enabled
		AdHelper.loadNativeAd(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/*
	 * Activity Lifecycle (cont.)
	 */

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Most UI updates depend on this; it is false without a service or playlist, and when the
	 * service plays a different list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, the manager's last status decides the reload: EXPANDED starts
		// a new expansion, SAVED reloads the cache with a one-day age limit, and any other status
		// leaves the list as it is.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resetSession();

			PlaylistStatus status = Audioplayer_1590204568_246cfa4089_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFromCache(AlarmManager.INTERVAL_DAY);
		}
	}

	@Override
	public void onPause() {
		// Stores scroll position and current track each time the activity leaves the foreground.
		super.onPause();
		saveScrollState();
		retainedInstance = false;
	}

	@Override
	public void onStart() {
		// Binds to the audio and cache services, registers the three local receivers and redraws
		// the controls. The null checks keep one registration per receiver, matching the
		// unregistering and nulling in onStop.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent =
					new Intent("com.ixlerel.dev6716.app753457.audio.action.START", null, this,
							AudioService.class);    // Explicit intent
			intent.putExtra("com.ixlerel.dev6716.app753457.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.ixlerel.dev6716.app753457.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver for state changes
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app753457.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev6716.app753457.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev6716.app753457.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev6716.app753457.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev6716.app753457.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixlerel.dev6716.app753457.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev6716.app753457.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Until onServiceConnected runs, this reflects whatever service reference is still held;
		// with none, the controls show the idle state.
		refreshPlaybackUi();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Acts only while the service is playing this activity's playlist, so broadcasts about another
	 * list never change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.ixlerel.dev6716.app753457.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.STATE");
				// valueOf throws for a missing or unknown state name.
				AudioService.State state = AudioService.State.valueOf(stateString);

				switch (state) {
					// A track that starts preparing resets the seek bar and elapsed time to 0:00
					// and shows the pause button at once.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						stopCurrentTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						stopCurrentTimeBlink();
						break;
					// While paused, the elapsed time blinks until stopCurrentTimeBlink is called.
					case Paused:
						updatePlayPauseButtons(false);
						if (currentTimeBlinker != null)
							currentTimeBlinker.start();
						break;
					// On stop, the title is blanked unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopCurrentTimeBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
				}
				// Rows are redrawn so the adapter can reflect the new playback state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ixlerel.dev6716.app753457.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlerel.dev6716.app753457.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.ixlerel.dev6716.app753457.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track. When the service is stopped and the title
				// shows something other than no_track, it is blanked, as the Stopped case does.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTitleText(title);
			} else if ("com.ixlerel.dev6716.app753457.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev6716.app753457.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlerel.dev6716.app753457.extra.ERROR_MESSAGE");
				if (message != null)
					setTitleText(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev6716.app753457.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev6716.app753457.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata fetch so its callback does not act on a destroyed activity;
		// the service reference is dropped too.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audioplayer_1590204568_246cfa4089_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToCache();
		}

		// Cancel scanner
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			// bindPending is reset along with the binding so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these view references stops progressUpdater from rescheduling and makes the
		// next refresh look the views up again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/*
	 * Menu
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced onto the toolbar with its own icon, or removed when sharing is
		// off. The refresh item is kept only when needRefreshAction is set, and a spinner
		// requested before the menu existed starts now that refreshItem is known.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items leave result false, so super.onOptionsItemSelected also receives them.
		int id = item.getItemId();
		boolean result = true;
		switch (id) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_all:
				// Repeat choices apply only when a playlist exists; without one the item is passed
				// to super.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;
			case R.id.share:
				// The share text comes from the service's now-playing text, with the track's URI
				// appended when shareable. Otherwise it comes from the playlist's selected item,
				// and as a last resort it is the listening-to string with the app name. Example:
				// now playing "Song" with a shareable URI gives the listening-to text for "Song",
				// then a space, then the URI.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUriShareable()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved first so restoreScrollPosition returns to the same
				// row once the expanded list arrives.
				saveScrollState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				int targetMode = currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem = submenu.findItem(targetMode);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// The repeat-off entry is checked by default.
				int targetMode = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						targetMode = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						targetMode = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						targetMode = R.id.repeat_mode_single;
						break;
				}
				MenuItem submenuItem = submenu.findItem(targetMode);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Lifecycle related
	 */

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys that onCreate reads back. The info dialog's scroll offset is taken from
		// the live view, and only while the dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadNativeAd(this,
				findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no toolbar colour was found, so the control bar keeps its background; the text
		// colour is passed on either way, with -1 again meaning the theme decides.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout container = findViewById(R.id.music_controls);
			if (container != null)
				container.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Primary colour comes from the given text colour or from the toolbar theme. Secondary starts
	 * equal to primary and is replaced by a theme-derived shade when the theme attribute exists.
	 * Playback buttons and time texts use primary, while the shuffle and repeat indicators use
	 * secondary until their update methods tint active modes with primary.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int themeId =
					ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor =
						ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else
			primaryColor = textColor;

		// Secondary text and icon color is derived from the toolbar theme
		secondaryColor = primaryColor;

		int themeId =
				ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView image = findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		image = findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		// trackTitle
		TextView title = findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);
		title = findViewById(R.id.time_current);
		if (title != null)
			title.setTextColor(primaryColor);
		image = findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		image = findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		image = findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		image = findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		// time
		title = findViewById(R.id.time_total);
		if (title != null)
			title.setTextColor(primaryColor);
	}

	/*
	 * TrackInfoTask related
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog clears the flag so it is not reshown after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and clears pending
				// state, so the dialog is rebuilt for the next request.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (!showingTrackInfo || trackInfoView == null)
					return;
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll offset is applied in a posted runnable so it runs after
							// layout, once the description's height is known.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				break;
			case 3:
				// Preparing dialog 3 starts the fetch for pendingItem, which the context menu sets
				// or onCreate restores. Without an item, the dialog is removed on a later
				// main-loop pass.
				final AudioItem item = pendingItem;
				if (item == null) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}
				// A live stream is queried only when its URI differs from lastBadHtml; otherwise
				// the fetch finishes at once with an empty result and shows the title alone.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						TrackInfoCompletionListener listener =
								new TrackInfoCompletionListener() {
									public void onTrackInfoReady(FetchResult result) {
										onTrackInfoFetched(item, result);
									}
								};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else
						onTrackInfoFetched(item, FetchResult.empty());
				} else {
					pendingItem = item;
					TrackInfoCompletionListener listener = new TrackInfoCompletionListener() {
						public void onTrackInfoReady(FetchResult result) {
							onTrackInfoFetched(item, result);
						}
					};

					// Assets are opened from the playlist's folder when one is set; for folder
					// "audio" and URI "a.mp3" the path is "audio/a.mp3". If the file cannot be
					// opened, pending state is cleared and the dialog finishes with an empty
					// result.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try {
							String uri = item.uri;
							String alternateFolder = playlist.folder;
							if (alternateFolder != null && !"".equals(alternateFolder))
								uri = alternateFolder + "/" + uri;
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										onTrackInfoFetched(item, FetchResult.empty());
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A null URI counts as not new, so an item without a URI is never queried.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/*
	 * Player controls
	 */

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev6716.app753457.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between sequential and shuffle, and repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/*
	 * Seek Bar
	 */

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Update the progress bar approximately every second
					int lastPosition = audioService.getCurrentPosition();
					if (lastPosition != -1) {
						seekBar.setProgress(lastPosition);
						setCurrentTimeText(TimeFormat.format(lastPosition));
					} else {
						seekBar.setProgress(lastPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Redraws the playback controls from the service. With no service, or one playing another
	 * list, everything resets to idle and no_track. Otherwise the bar's maximum is the duration,
	 * the elapsed and total times are shown with -1 read as 0:00, the progress updater starts when
	 * playing, and a seek listener is attached.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		int position;
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			// Reset controls
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopCurrentTimeBlink();

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);

		if (!audioService.hasTrack()) {
			seekBar.setProgress(0);
		} else {
			seekBar.setMax(audioService.getDuration());

			// The service's text replaces the title only when nothing meaningful is shown, so a
			// title set by a broadcast is kept.
			if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				setTitleText(audioService.getNowPlayingText());
			}

			position = audioService.getCurrentPosition();
			String timeString;
			if (position != -1) {
				seekBar.setProgress(position);
				timeString = TimeFormat.format(position);
			} else {
				seekBar.setProgress(0);
				timeString = "0:00";
			}
			setCurrentTimeText(timeString);

			position = audioService.getDuration();

			timeString = (position != -1) ? TimeFormat.format(position) : "0:00";
			setTotalTimeText(timeString);

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek, and only when the service plays this list; the time
				// text follows the drag in any case.
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Update controls
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/*
	 * Elapsed time blinking while paused
	 */

	private RepeatingTimer currentTimeBlinker = new RepeatingTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	private void stopCurrentTimeBlink() {
		if (currentTimeBlinker != null && currentTimeView != null) {
			currentTimeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Status bar
	 */

	private void setTitleText(String title) {
		// statusText is stored even when the view is missing, so saved state and the no_track
		// comparisons stay correct.
		statusText = title;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// A true argument is not enough: pause shows only when the service plays this activity's
		// list.
		boolean showingPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showingPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showingPause ? View.VISIBLE : View.GONE);
	}

	/*
	 * List view
	 */

	@Override
	public void onTrackClicked(int index) {
		// A negative index, such as a row with no position, is ignored.
		if (index < 0)
			return;

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track first so the list shows the choice even without a service; playback needs
	 * both an adapter item and a service. The playlist goes to the service with the error count
	 * and autoplay reset, then the play intent starts it. titleView is cleared so it is looked up
	 * again, and an unbound activity binds with the same intent.
	 */
	private void playTrackAt(int trackIndex) {
		// Select track and update adapter
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
		if (track == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.ixlerel.dev6716.app753457.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		titleView = null;

		if (!serviceBound) {
			bindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else
			// Refresh UI
			refreshPlaybackUi();
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(FETCH_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);

				// Playback: the current track of the service's playlist by its state, else Play.
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
					AudioService.State state = audioService.getState();
					if (state == AudioService.State.Playing)
						menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
					if (state == AudioService.State.Playing || state == AudioService.State.Paused)
						menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
					else if (state == AudioService.State.Stopped)
						menu.add(PLAY_AGAIN_GROUP, position, 0, R.string.audio_context_menu_play_again);
					menu.add(RESTART_GROUP, position, 0, R.string.audio_context_menu_restart);
				} else
					menu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);

				// Download cache: offer a download, or the removal of a queued or held one.
				CacheItem cacheItem = cacheService != null
						? cacheService.getCacheItem(track.uri) : CacheItem.empty();
				if (cacheItem.status == CacheItem.Status.QUEUED ||
						cacheItem.status == CacheItem.Status.DOWNLOADING)
					menu.add(UNDOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_remove_from_cache);
				else if (cacheItem.saved)
					menu.add(DELETE_GROUP, position, 0, R.string.audio_context_menu_delete_download);
				else if (track.isDownloadable() && !track.type.isLiveStream()) {
					menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
					menu.add(CACHE_FOR_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio.
			if (ringtoneEnabled && hasCellularRadio())
				menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationSoundEnabled)
				menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmSoundEnabled)
				menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	/*
	 * Context menu
	 */

	static private final int RINGTONE_GROUP = 1;
	static private final int NOTIFICATION_GROUP = 2;
	static private final int ALARM_GROUP = 3;
	static private final int SHARE_GROUP = 4;
	static private final int FETCH_TRACK_INFO_GROUP = 6;
	static private final int CACHE_FOR_PLAY_GROUP = 11;
	static private final int DOWNLOAD_GROUP = 12;
	static private final int UNDOWNLOAD_GROUP = 13;
	static private final int PLAY_GROUP = 14;
	static private final int PLAY_AGAIN_GROUP = 15;
	static private final int PAUSE_GROUP = 16;
	static private final int STOP_GROUP = 17;
	static private final int RESTART_GROUP = 18;
	static private final int DELETE_GROUP = 19;

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 is not one of this menu's rows, so super handles it.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int group = menuItem.getGroupId();
		switch (group) {
			case RINGTONE_GROUP:        // Ringtone
				if (!ringtoneEnabled)
					break;
				// On API 23 and later, write-settings access is obtained first; the storage
				// permission check follows once it is held.
				if (!canWriteSettings()) {
					applySoundWithSettingsPermission(STORAGE_PERMISSION_REQUEST_CODE_RINGTONE,
							position);
					break;
				}
				applySoundWithPermissionCheck(STORAGE_PERMISSION_REQUEST_CODE_RINGTONE, position);
				break;
			case NOTIFICATION_GROUP:    // Notification sound
				if (!notificationSoundEnabled)
					break;
				if (!canWriteSettings()) {
					applySoundWithSettingsPermission(STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION,
							position);
					break;
				}
				applySoundWithPermissionCheck(STORAGE_PERMISSION_REQUEST_CODE_NOTIFICATION, position);
				break;
			case ALARM_GROUP:           // Alarm sound
				if (!alarmSoundEnabled)
					break;
				if (!canWriteSettings()) {
					applySoundWithSettingsPermission(STORAGE_PERMISSION_REQUEST_CODE_ALARM, position);
					break;
				}
				applySoundWithPermissionCheck(STORAGE_PERMISSION_REQUEST_CODE_ALARM, position);
				break;
			case SHARE_GROUP:           // Share
				if (!shareEnabled)
					break;
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						String text = buildNowPlayingText(track);
						if (text.length() == 0)
							text = getString(R.string.listening_to,
									AppInfoHelper.getAppName(this, appNameId));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (sendIntent != null)
					startActivity(sendIntent);
				break;
			case CACHE_FOR_PLAY_GROUP:  // Download, then play when ready
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Builds a PLAY intent for AudioService carrying the row index, playlist
						// id, manager prefix, title and a pending LOAD intent for the playlist
						// manager, then hands it as a PendingIntent to the cache service with
						// autoplay set. Each PendingIntent gets its own request code from
						// RequestCodes.next() so they stay distinct.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.ixlerel.dev6716.app753457.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ixlerel.dev6716.app753457.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ixlerel.dev6716.app753457.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.ixlerel.dev6716.app753457.extra.PLAYLIST_ID",
									currentPlaylist.id);
						playIntent.putExtra("com.ixlerel.dev6716.app753457.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1590204568_246cfa4089_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.ixlerel.dev6716.app753457.extra.TITLE", title);
						Intent loadIntent = Audioplayer_1590204568_246cfa4089_PlaylistManager.createLoadIntent(this,
								PLAYLIST_CACHE_FILENAME);
						playIntent.putExtra("com.ixlerel.dev6716.app753457.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise an explicit
							// DOWNLOAD intent carries the URI and autoplay intent to it.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.ixlerel.dev6716.app753457.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI",
										track.uri);
								downloadIntent.putExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlerel.dev6716.app753457.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case DOWNLOAD_GROUP:        // Download for later
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						Intent downloadIntent;
						// Downloading for later uses the bound service's default download or, when
						// unbound, a DOWNLOAD intent with autoplay false.
						if (cacheService == null) {
							downloadIntent = new Intent("com.ixlerel.dev6716.app753457.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI",
									track.uri);
							downloadIntent.putExtra(
									"com.ixlerel.dev6716.app753457.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						} else
							cacheService.downloadDefault(track.uri);
					}
				}
				break;
			case UNDOWNLOAD_GROUP:      // Remove from cache
				// Removal from the cache needs a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null)
						cacheService.deleteCache(track.uri);
				}
				break;
			case PLAY_GROUP:
			case PLAY_AGAIN_GROUP:
				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			case PAUSE_GROUP:
				// The state is checked again because the menu was built earlier and playback may
				// have moved on since.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case STOP_GROUP:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case RESTART_GROUP:         // Back to the start of the track
				// For the service's current track, playback seeks to 0:00 and the stored progress
				// resets. For any other track only the stored progress resets, which needs the
				// cache service. Rows redraw only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);      // Seek to 0:00
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case DELETE_GROUP:
				// Deleting a download goes through the bound service or, when unbound, a DELETE
				// intent.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService == null) {
							Intent deleteIntent =
									new Intent("com.ixlerel.dev6716.app753457.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlerel.dev6716.app753457.extra.FROM_URI",
									track.uri);
							startService(deleteIntent);
						} else
							cacheService.deleteCache(track.uri);
					}
				}
				break;
			case FETCH_TRACK_INFO_GROUP:  // Fetch metadata (title, description, live stats, etc.)
				// Setting pendingItem before showDialog(3) is required, since onPrepareDialog
				// starts the fetch from it.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						pendingItem = track;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/*
	 * Other utilities
	 */

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1590204568_246cfa4089_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audioplayer_1590204568_246cfa4089/playlist_0";
		builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audioplayer_1590204568_246cfa4089_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1590204568_246cfa4089_track_files);
		intent.putExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1590204568_246cfa4089_track_titles);
		intent.putExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1590204568_246cfa4089_track_descriptions);
		intent.putExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1590204568_246cfa4089_track_types);
		intent.putExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
		intent.putExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	/**
	 * The activity's list is reshuffled when shuffle is chosen. The service's list is shuffled
	 * only when its order differs from the activity's, or when the activity has none. After
	 * onServiceConnected adopted the service's instance both are one object, the orders match, and
	 * it is not shuffled twice. The mode is committed to preferences synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;

				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
						(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffle on keeps the current icon tinted primary; any other mode resets the icon and tints
	 * it secondary.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageView image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to the activity's list, updates the indicator and
	 * commits it to preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Off uses the plain repeat icon in secondary; all-tracks and one-track use primary, one-track
	 * with its own icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One listener serves both buttons, and it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
							DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Formats a track as the listening-to text: title, then artist, album and year in parentheses,
	 * comma-separated, skipping empty ones, then the URI when shareable. Example: title "Song",
	 * artist "A", album "B" gives "Song (A, B)". Without a title the URI alone is used; a null
	 * track yields the listening-to string around empty text.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";

		if (track != null) {
			String name = track.title;
			if (name != null && name.length() > 0) {
				String artistName = track.artist;
				String albumName = track.album;
				String year = track.year;

				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artistName;
						if (hasAlbum)
							name += ", " + albumName;
						if (hasYear)
							name += ", " + year;
					} else if (hasAlbum) {
						name += albumName;
						if (hasYear)
							name += ", " + year;
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}

				text = name;
				if (track.isUriShareable()) {
					if (text.length() > 0)
						text += " ";
					text += track.uri;
				}
			} else {
				String url = track.uri;
				if (url != null && url.length() > 0)
					text = track.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent starts, so the
	 * service saves this list.
	 */
	private void savePlaylistToCache() {
		Intent intent =
				new Intent("com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.action.SAVE",
						null, this, Audioplayer_1590204568_246cfa4089_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev6716.app753457.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
		Audioplayer_1590204568_246cfa4089_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A named file shared by instances, unlike getPreferences, which is private to this activity
	 * class.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ixlerel.dev6716.app753457.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Without a saved index the list scrolls to the top.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollIndex =
					prefs.getInt(PREF_SCROLL_INDEX, 0);                  // Default to top of list
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}
	}

	/**
	 * Defaults to SEQUENTIAL; valueOf throws if the stored name is not an enum constant. Null is
	 * returned only when no preferences object exists.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String shuffleModeName =
					prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return null;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String repeatModeName =
					prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return null;
	}

	/**
	 * Stored preferences win, and the playlist, then the service, then SEQUENTIAL serve only when
	 * none are available.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same precedence as getShuffleMode, with OFF as the final default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * NO_POSITION (no item fully visible) is stored as 0, the top of the list. Player state and
	 * current index are saved only when a playlist exists.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
				firstVisibleIndex = 0;

			// Save the scroll position, player state and current track to the shared preferences so they may be restored
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(PREF_SCROLL_INDEX, firstVisibleIndex);
					if (playlist != null) {
						prefsEditor.putString(PREF_AUDIO_PLAYER_STATE, playlist.playerState.name());
						prefsEditor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 write-settings access is granted at install, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the cache file exists
	 * on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * With a menu item the spinner starts at once; without one, refreshSpinning records the
	 * request so onCreateOptionsMenu starts it.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			refreshSpinning = false;

			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream and, for ringtones, the device has a radio. Each failure shows a toast; on
	 * success SetRingtoneService receives the item, folder and type.
	 */
	private void setTrackAsSound(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (track != null) {
				if (track.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent =
						new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlerel.dev6716.app753457.SetRingtoneService.AUDIO_ITEM", track);
				intent.putExtra("com.ixlerel.dev6716.app753457.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.ixlerel.dev6716.app753457.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameResId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then restores the
	 * scroll position. With both playlist and service present, pending autoplay runs when the
	 * service is stopped, or paused on a different list. The launch index is consumed even when it
	 * does not play.
	 */
	private void refreshPlaylistView() {
		if (trackList == null)
			return;

		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1590204568_246cfa4089);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist == null || audioService == null)
			return;

		if (autoPlayIndex >= 0) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSameAsServicePlaylist = playlist.isSameAs(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist))
				playTrackAt(autoPlayIndex);

			autoPlayIndex = -1;
		} else {
			if (!autoPlayPending)
				return;

			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSameAsServicePlaylist = playlist.isSameAs(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist))
				playTrackAt(0);
		}
		autoPlayPending = false;
	}

	/*
	 * Cache
	 */

	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1590204568_246cfa4089 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;    // Dirty flag
			if (activity.playlist == null || activity.cacheService == null) {
				return changed;
			}
			// Read once so every item in the pass uses the same settings.
			boolean keepDownloads = CachePreferences.isKeepDownloadsEnabled();
			boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// Outside the service's list the current track is AudioItem.empty(), so no row
				// matches it.
				AudioItem currentTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled())
						break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					boolean isCurrentTrack = item.isSameAs(currentTrack);
					if (activity.cacheService.containsItem(uri)) {
						CacheItem cacheInfo = activity.cacheService.getCacheItem(uri);
						// A saved entry stays available only when downloads are kept and its file
						// still exists; otherwise it is marked unavailable.
						if (cacheInfo.saved) {
							boolean keep =
									keepDownloads && activity.isCachedFileAvailable(cacheInfo.fileName);
							if (!keep) {
								activity.cacheService.setItemAvailable(uri, false);
								changed = true;
							}
						} else if (cacheInfo.status == CacheItem.Status.DOWNLOADED) {
							boolean keep =
									keepDownloads && activity.isCachedFileAvailable(cacheInfo.fileName);
							if (keep)
								activity.cacheService.setItemAvailable(uri, true);
							else
								activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
							changed = true;
						}

						CacheItem.Status status = cacheInfo.status;
						// Queued entries resume downloading when auto-download is on. Entries
						// still marked playing or streaming become STOPPED unless they are the
						// service's current track.
						if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream())
								activity.cacheService.downloadDefault(item.uri);
						} else if ((status == CacheItem.Status.PLAYING ||
								status == CacheItem.Status.STREAMING) &&
								(!isServicePlaylist || !isCurrentTrack)) {
							activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
							changed = true;
						}
					}
					// The service's current track gets STREAMING, PLAYING or PAUSED from the live
					// service state; any other state leaves its entry alone.
					if (isServicePlaylist && isCurrentTrack) {
						CacheItem.Status status;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming())
								status = CacheItem.Status.STREAMING;
							else
								status = CacheItem.Status.PLAYING;
						} else if (activity.audioService.isPaused()) {
							status = CacheItem.Status.PAUSED;
						} else
							continue;
						activity.cacheService.setItemStatus(uri, status);
						changed = true;
					}
				}
			} else {
				// Without a service only the file-availability checks run, since no track can be
				// current.
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled())
						break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					if (activity.cacheService.containsItem(uri)) {
						CacheItem cacheInfo = activity.cacheService.getCacheItem(uri);
						if (cacheInfo.saved) {
							boolean keep =
									keepDownloads && activity.isCachedFileAvailable(cacheInfo.fileName);
							if (!keep) {
								activity.cacheService.setItemAvailable(uri, false);
								changed = true;
							}
						} else if (cacheInfo.status == CacheItem.Status.DOWNLOADED) {
							boolean keep =
									keepDownloads && activity.isCachedFileAvailable(cacheInfo.fileName);
							if (keep)
								activity.cacheService.setItemAvailable(uri, true);
							else
								activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows redraw only when the task was not cancelled and some entry changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
