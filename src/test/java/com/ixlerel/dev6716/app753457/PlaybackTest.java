/*
 * Each test gets a new AppHost and a freshly set-up player screen, so the AudioService it binds is
 * also new. The helpers perform a click, a menu choice or a context item and then run the started
 * services, so the service has acted before anything is asserted. Time moves by idling the main
 * looper for a set duration, which also drives the shadowed media player. Every source lasts 60000
 * ms, as AppHost sets it, unless a test installs its own media-info provider.
 */
package com.ixlerel.dev6716.app753457;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static com.ixlerel.dev6716.app753457.AudioService.State.Paused;
import static com.ixlerel.dev6716.app753457.AudioService.State.Playing;
import static com.ixlerel.dev6716.app753457.AudioService.State.Stopped;
import static com.ixlerel.dev6716.app753457.Playlist.RepeatMode.ALL_TRACKS;
import static com.ixlerel.dev6716.app753457.Playlist.RepeatMode.OFF;
import static com.ixlerel.dev6716.app753457.Playlist.RepeatMode.ONE_TRACK;
import static com.ixlerel.dev6716.app753457.Playlist.ShuffleMode.SEQUENTIAL;
import static com.ixlerel.dev6716.app753457.Playlist.ShuffleMode.SHUFFLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as the player screen drives it: the controls, the menus, the track list and the
 * launch intent, with AppHost running the AudioService the screen binds and starts. The playlist
 * is the resources' three tracks: Tone (an asset), Sample (a remote file) and Radio (a stream).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private AppHost host;
	private ActivityController<Audioplayer_1590204568_246cfa4089> controller;
	private Audioplayer_1590204568_246cfa4089 screen;

	@Before
	public void open() {
		open(new Intent());
	}

	/**
	 * A second open within one test first builds a new AppHost, which replaces the broadcast
	 * manager and creates new services, so the new screen binds to new instances.
	 */
	private void open(Intent intent) {
		host = new AppHost();
		controller = Robolectric.buildActivity(Audioplayer_1590204568_246cfa4089.class, intent).setup();
		screen = controller.get();
		host.runStartedServices();
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		tapRow(0);
		assertEquals(Playing, host.audioService.getState());
		assertEquals("Tone", host.audioService.getCurrentItem().title);
		assertEquals("Tone", text(R.id.track_title));
		// 60000 ms, AppHost's default duration, shows as 1:00.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, marker(0));
		assertEquals(View.INVISIBLE, marker(1));
		// 2500 ms elapsed shows as 0:02, because TimeFormat drops partial seconds.
		advance(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(60000, seekBar().getMax());
		assertTrue(seekBar().getProgress() >= 2000);
	}

	@Test
	public void pausePlayStopAndTheSeekBarDriveTheService() {
		click(R.id.play); // nothing selected: the first track
		assertEquals("Tone", host.audioService.getCurrentItem().title);
		// The seek bar's listener is called directly with fromUser set to true, as a drag would
		// call it.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
		AppHost.idle();
		assertNear(30000, host.audioService.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(Paused, host.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View elapsed = screen.findViewById(R.id.time_current);
		// While paused, the elapsed label blinks: it is hidden after 500 ms and shown again after
		// another 500 ms.
		advance(500);
		assertEquals(View.INVISIBLE, elapsed.getVisibility());
		advance(500);
		assertEquals(View.VISIBLE, elapsed.getVisibility());

		click(R.id.play); // resumes where it paused, and the blinking ends
		assertEquals(Playing, host.audioService.getState());
		assertNear(30000, host.audioService.getCurrentPosition());
		advance(500);
		assertEquals(View.VISIBLE, elapsed.getVisibility());

		// Stop comes from the options menu and resets the elapsed time to 0:00.
		menu(R.id.stop);
		assertEquals(Stopped, host.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void previousAndNextGoThroughTheServiceOnlyWhileItHoldsThisPlaylist() {
		tapRow(0);
		click(R.id.next);
		assertEquals("Sample", host.audioService.getCurrentItem().title);
		assertEquals(Playing, host.audioService.getState());
		click(R.id.prev);
		assertEquals("Tone", host.audioService.getCurrentItem().title);

		// Once the service holds another playlist, next and previous only move the screen's
		// selection: two steps from row 0 mark row 2 while the service stays on Tone.
		host.audioService.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		click(R.id.next);
		click(R.id.next);
		assertEquals(View.VISIBLE, marker(2));
		assertEquals("Tone", host.audioService.getCurrentItem().title);
	}

	@Test
	public void aTrackEndGoesOnAsTheRepeatModeSays() {
		// ONE_TRACK restarts the ended track from 0.
		menu(R.id.repeat_mode_single);
		tapRow(1);
		advance(60000);
		assertPlaying("Sample");
		assertNear(0, host.audioService.getCurrentPosition()); // from its start again

		// ALL_TRACKS wraps from the last row, Radio, back to Tone.
		menu(R.id.repeat_mode_all);
		tapRow(2);
		advance(60000);
		assertPlaying("Tone");

		// With repeat off, Tone's end moves on to Sample, but the end of the last row stops
		// playback.
		menu(R.id.repeat_mode_off);
		advance(60000);
		assertPlaying("Sample");
		tapRow(2);
		advance(60000);
		assertEquals(Stopped, host.audioService.getState());
	}

	@Test
	public void theModesSwitchFromIndicatorsAndMenusAndSurviveARestart() {
		// Each tap of the repeat indicator moves OFF to ONE_TRACK to ALL_TRACKS and back, and a
		// toast names the new mode.
		tapIndicator(R.id.indicator_repeat, "Repeating the current song");
		assertModes(ONE_TRACK, SEQUENTIAL);
		tapIndicator(R.id.indicator_repeat, "Repeating all songs");
		assertModes(ALL_TRACKS, SEQUENTIAL);
		tapIndicator(R.id.indicator_repeat, "Repeat is off");
		assertModes(OFF, SEQUENTIAL);
		tapIndicator(R.id.indicator_shuffle, "Shuffle is on");
		assertModes(OFF, SHUFFLE);
		tapIndicator(R.id.indicator_shuffle, "Shuffle is off");
		assertModes(OFF, SEQUENTIAL);
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertModes(ONE_TRACK, SHUFFLE);

		// The modes survive both a destroyed screen and a new service instance.
		controller.pause().stop().destroy();
		open(new Intent()); // a new screen and a new service
		assertModes(ONE_TRACK, SHUFFLE);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		// The new screen draws the repeat indicator for ONE_TRACK.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		menu(R.id.shuffle_mode_off);
		assertModes(ONE_TRACK, SEQUENTIAL);
	}

	@Test
	public void shareSendsTheListeningToTextOfTheCurrentTrack() {
		menu(R.id.share); // no track: the app's name
		assertEquals("Listening to Audio Player", sharedText());
		tapRow(1);
		menu(R.id.share);
		assertEquals("Listening to Sample https://www.example.com/audio/sample.mp3", sharedText());
		menu(R.id.stop); // the selected track once nothing plays
		menu(R.id.share);
		assertEquals("Listening to Sample https://www.example.com/audio/sample.mp3", sharedText());
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrackOnceTheServiceIsBound() {
		controller.pause().stop().destroy();
		// AutoPlayTrack is a row index, and 2 is Radio; it plays once the service is bound.
		open(new Intent().putExtra("AutoPlayTrack", 2));
		assertPlaying("Radio");
		menu(R.id.stop);
		// Restarting the same screen does not play it again: the extra acts only on the screen's
		// first start.
		controller.pause().stop().restart().resume();
		host.runStartedServices();
		assertEquals(Stopped, host.audioService.getState());
	}

	@Test
	public void contextMenuPlaybackItemsActOnTheirTrack() {
		contextItem(1, "Play");
		assertPlaying("Sample");
		assertNull(AppHost.contextMenuItem(screen, 0, "Pause")); // not the playing track
		assertNull(AppHost.contextMenuItem(screen, 1, "Play again"));
		// After 5 s of play, Restart puts the position back to 0.
		advance(5000);
		contextItem(1, "Restart");
		assertNear(0, host.audioService.getCurrentPosition());
		assertEquals("0:00", text(R.id.time_current));
		contextItem(1, "Pause");
		assertEquals(Paused, host.audioService.getState());
		// A paused track's menu no longer offers Pause; a stopped track's menu drops Stop and
		// offers Play again.
		assertNull(AppHost.contextMenuItem(screen, 1, "Pause"));
		contextItem(1, "Stop");
		assertEquals(Stopped, host.audioService.getState());
		assertNull(AppHost.contextMenuItem(screen, 1, "Stop"));
		contextItem(1, "Play again");
		assertPlaying("Sample");
	}

	/**
	 * A track that fails, as it plays or as its source is set, is reported and skipped; once as
	 * many tracks have failed as the list holds, playback stops, even where ALL_TRACKS wraps round.
	 */
	@Test
	public void failingTracksAreSkippedUntilEachHasFailed() {
		menu(R.id.repeat_mode_all);
		DataSource sample = DataSource.toDataSource("https://www.example.com/audio/sample.mp3");
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// Sample's media info schedules an error 1 ms in, so it fails once playing; ALL_TRACKS
		// then moves on to Radio and errorCount is 1.
		failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> source.equals(sample) ? failing : new ShadowMediaPlayer.MediaInfo(60000, 0));
		tapRow(1);
		advance(1000);
		assertPlaying("Radio");
		assertEquals(1, host.audioService.errorCount);

		// With null media info no source can be set, so the count reaches 3, the size of the list,
		// and playback stops instead of wrapping round.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null); // no source can be set
		tapRow(0);
		assertEquals(Stopped, host.audioService.getState());
		assertEquals(3, host.audioService.errorCount);
	}

	/**
	 * The order rules of Playlist.next and previous in each repeat and shuffle mode, and when two
	 * playlists count as the same.
	 */
	@Test
	public void playlistStepsAsItsModesSay() {
		Playlist list = playlist("a", "0", "1", "2");
		// From a new list, a MANUAL next starts at 0, and previous on the first track stays there.
		assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.previous()); // stays on the first
		list.setCurrentIndex(2);
		// With repeat OFF, the end of the last track gives -1 and leaves the index at 2.
		assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = ONE_TRACK;
		// ONE_TRACK repeats only when the track ended; a MANUAL next still moves on.
		assertEquals(2, list.next(Playlist.AdvanceReason.TRACK_ENDED));
		list.setCurrentIndex(0);
		assertEquals(1, list.next(Playlist.AdvanceReason.MANUAL)); // a skip moves on

		list.repeatMode = ALL_TRACKS;
		list.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes to 2 on previous.
		assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, list.previous());

		list.repeatMode = OFF;
		list.shuffleMode = SHUFFLE;
		Playlist sequential = playlist("a", "0", "1", "2");
		// Shuffles up to 50 times until the order differs from 0, 1, 2; with six possible orders
		// for three tracks, staying sequential every time is very unlikely.
		for (int i = 0; i < 50 && list.hasSameOrder(sequential); i++)
			list.shuffle(); // until the order differs from 0, 1, 2
		// From index -1, three TRACK_ENDED steps visit each track once in shuffled order, and a
		// fourth gives -1 because repeat is OFF.
		list.setCurrentIndex(-1);
		int[] order = new int[3];
		for (int i = 0; i < 3; i++)
			order[i] = list.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(3, Arrays.stream(order).distinct().count());
		assertFalse(Arrays.equals(new int[]{0, 1, 2}, order));
		assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
		// previous walks back through the shuffled order, not the index order, and stays on the
		// first shuffled track.
		assertEquals(order[1], list.previous());
		assertEquals(order[0], list.previous());
		assertEquals(order[0], list.previous());

		// The shuffle order does not count here: the same id with the same tracks in the same list
		// order is equal, while a different id, order or length is not.
		assertTrue(list.isEqualTo(sequential));
		assertFalse(list.isEqualTo(playlist("b", "0", "1", "2")));
		assertFalse(list.isEqualTo(playlist("a", "0", "2", "1")));
		assertFalse(list.isEqualTo(playlist("a", "0", "1")));
	}

	private static Playlist playlist(String id, String... uris) {
		// The same strings fill each of the first three track arrays, and every track's type is
		// FILE.
		String[] types = new String[uris.length];
		Arrays.fill(types, "FILE");
		return new Playlist.PlaylistBuilder(id, id).addTracks(uris, uris, uris, types).build();
	}

	private void assertPlaying(String title) {
		assertEquals(Playing, host.audioService.getState());
		assertEquals(title, host.audioService.getCurrentItem().title);
	}

	/**
	 * Within the few milliseconds the looper's clock moves while it runs the posted work.
	 */
	private static void assertNear(int expected, int position) {
		// For an expected 30000, this accepts 30000 through 30499.
		assertTrue("position " + position, position >= expected && position < expected + 500);
	}

	private void tapIndicator(int id, String toast) {
		click(id);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private void assertModes(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
		assertEquals(repeat, host.audioService.getRepeatMode());
		assertEquals(shuffle, host.audioService.getShuffleMode());
	}

	private String sharedText() {
		// getNextStartedActivity takes the intent off the queue, so each share reads its own send.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private View row(int index) {
		return AppHost.row(screen, index);
	}

	private int marker(int index) {
		return row(index).findViewById(R.id.row_current_marker).getVisibility();
	}

	private void tapRow(int index) {
		row(index).performClick();
		host.runStartedServices();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.runStartedServices();
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.runStartedServices();
	}

	private void contextItem(int position, String title) {
		AppHost.choose(screen, position, title);
		host.runStartedServices();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private SeekBar seekBar() {
		return screen.findViewById(R.id.seekbar);
	}

	private static void advance(long millis) {
		// idleFor moves the main looper's clock by millis and runs everything due in that span,
		// including the shadowed player's timed events such as a track's completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
