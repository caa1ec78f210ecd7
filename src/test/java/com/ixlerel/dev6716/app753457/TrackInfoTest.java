/*
 * Robolectric tests for the screen's "Track info" action on a bundled asset track and on a live
 * stream. A local HTTP server stands in for the stream host. It records each request and can hold
 * its reply behind a latch until a test releases it, so a fetch can be cancelled or the screen
 * rotated while it runs. The tests open the screen with the stream track pointed at that server,
 * long-press a track and wait for the dialog. They also call the fetch tasks and the page parser
 * directly to check that bad input gives FetchResult.empty().
 */
package com.ixlerel.dev6716.app753457;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * A status page in which the title comes after six numbers and still holds its own comma
	 * ("Artist - Song, Live"), so everything after the sixth comma counts as the title.
	 */
	private static final String PAGE = "<html><body>3,1,9,100,2,128,Artist - Song, Live</body></html>";
	/**
	 * The figures the screen must derive from PAGE: 3 listeners (first field) with 2 unique
	 * (fifth), peak 9, maximum 100, 128 kbit/s, and the 1 shown as "Stream is online".
	 */
	private static final String FIGURES = "Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
			+ "Maximum listeners: 100\nBitrate: 128 kbit/s";

	/**
	 * Written by the server's handler threads and read by the test thread, so it needs a
	 * concurrent list; each entry is the path, a space and the User-Agent.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * A count of 0 lets replies go out at once. A test swaps in a latch of 1 to hold the next
	 * replies. The handler reads the field when each request arrives, and volatile makes the swap
	 * visible to those threads.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private HttpServer server;
	private ActivityController<Audioplayer_1590204568_246cfa4089> controller;

	@After
	public void stopServer() {
		// Releases any handler still held so its thread can finish before the server is stopped
		// with no delay.
		gate.countDown();
		if (server != null)
			server.stop(0);
	}

	/** Serves every path with the code and body, once the gate is open; gives a stream URL. */
	private String serve(int code, String body) throws Exception {
		// Port 0 lets the system pick a free port, so tests never clash over a fixed one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request is recorded before the wait, so a test can see that a held fetch has
			// arrived.
			requests.add(exchange.getRequestURI().getPath() + " "
					+ exchange.getRequestHeaders().getFirst("User-Agent"));
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] bytes = body.getBytes("UTF-8");
			// A length of 0 (the empty body in the tags test) makes this server send the reply
			// chunked; close then ends it.
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		// A pool rather than the default single thread, so a new request (the third in the cancel
		// test) is served while an earlier one is still held at the gate.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// The screen does not fetch this path itself; the live test shows it asks the same host
		// for /7.html.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Opens the screen; with a URL, its live stream (track 2) plays from there. */
	private Audioplayer_1590204568_246cfa4089 open(String streamUrl) {
		new AppHost();
		controller = Robolectric.buildActivity(Audioplayer_1590204568_246cfa4089.class).setup();
		AppHost.idle();
		if (streamUrl != null) {
			// The playlist is private to the screen. Item 2 is pointed at the local server so no
			// real network is used.
			Playlist playlist = ReflectionHelpers.getField(controller.get(), "playlist");
			playlist.getItem(2).uri = streamUrl;
		}
		return controller.get();
	}

	/** Long-press the track and choose "Track info". */
	private static void chooseTrackInfo(Audioplayer_1590204568_246cfa4089 screen, int position) {
		AppHost.choose(screen, position, "Track info");
	}

	/** The text of a section of the latest dialog, null when the section is hidden. */
	private static String shown(int id) {
		// Only the most recent dialog is read, so this must follow the dialog under test.
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Recreates the screen from its saved state. Robolectric's showDialog keeps no managed dialogs
	 * to restore, so the dialog the system would restore is shown here as the system does it.
	 */
	private Audioplayer_1590204568_246cfa4089 rotate(int dialogId) {
		// recreate saves the instance state and builds a new activity from it.
		controller.recreate();
		AppHost.idle();
		controller.get().showDialog(dialogId);
		return controller.get();
	}

	private static void assertProgressShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
	}

	@Test
	public void assetTrackShowsItsTagTitleAndDescription() {
		// Every file descriptor maps to the key "asset", so metadata registered under that key is
		// found when the asset is read through its descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_TITLE, "Beep");
		Audioplayer_1590204568_246cfa4089 screen = open(null);

		chooseTrackInfo(screen, 0);
		assertProgressShowing();
		// The progress dialog shows first; the info dialog appears once the background task ends.
		AppHost.waitUntil(() -> screen.showingTrackInfo);

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Playlist title, a blank line, then the tag title. Artist, album and year have no tags,
		// so their sections stay hidden.
		assertEquals("Tone\n\nBeep", shown(R.id.title_text));
		assertEquals("A one-second tone shipped with the app", shown(R.id.description_text));
		assertNull(shown(R.id.artist_text));
		assertNull(shown(R.id.album_text));
		assertNull(shown(R.id.year_text));
	}

	@Test
	public void liveStreamShowsStatusPageFiguresAndSurvivesRotation() throws Exception {
		Audioplayer_1590204568_246cfa4089 screen = open(serve(200, PAGE));

		chooseTrackInfo(screen, 2);
		assertProgressShowing();
		AppHost.waitUntil(() -> screen.showingTrackInfo);

		// Only the status page is requested, never the stream itself, and it goes with a
		// browser-like User-Agent.
		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/5.0"));
		assertEquals("Radio\n\nArtist - Song, Live", shown(R.id.title_text));
		assertEquals(FIGURES, shown(R.id.shoutcast_text));
		assertEquals("A live radio stream", shown(R.id.description_text));

		Audioplayer_1590204568_246cfa4089 again = rotate(2);
		assertTrue(again.showingTrackInfo);
		assertEquals("Radio\n\nArtist - Song, Live", shown(R.id.title_text));
		assertEquals(FIGURES, shown(R.id.shoutcast_text));
		assertEquals("A live radio stream", shown(R.id.description_text));
		// Still one request: the restored screen reuses the fetched result instead of fetching
		// again.
		assertEquals(1, requests.size());
	}

	@Test
	public void cancelStopsTheFetchAndRotationRestartsIt() throws Exception {
		Audioplayer_1590204568_246cfa4089 screen = open(serve(200, PAGE));
		// Holds the reply so the cancel happens while the fetch is in flight.
		gate = new CountDownLatch(1);
		chooseTrackInfo(screen, 2);
		AppHost.waitUntil(() -> requests.size() == 1);
		// Kept so its status can still be polled after the cancel.
		TrackInfoTask<?> task = screen.pendingTask;
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle();
		// Only now does the fetch return, so the test can check that the cancelled result is
		// dropped.
		gate.countDown();
		AppHost.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		AppHost.idle();
		assertFalse(screen.showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A rotation while the spinner shows fetches again in the new screen.
		gate = new CountDownLatch(1);
		chooseTrackInfo(screen, 2);
		AppHost.waitUntil(() -> requests.size() == 2);
		// Dialog id 3 is the progress dialog, as the next check shows; id 2 above is the info
		// dialog.
		Audioplayer_1590204568_246cfa4089 again = rotate(3);
		assertProgressShowing();
		gate.countDown();
		AppHost.waitUntil(() -> again.showingTrackInfo);
		// A third request: the new screen starts its own fetch while the second is still held.
		assertEquals(3, requests.size());
		assertEquals("Radio\n\nArtist - Song, Live", shown(R.id.title_text));
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void unreachableOrMalformedStatusPageGivesEmptyAndTheTracksOwnInfo() throws Exception {
		// A 404 gives no figures and no song, so the title is the playlist's alone.
		String url = serve(404, "Not found");
		Audioplayer_1590204568_246cfa4089 screen = open(url);

		chooseTrackInfo(screen, 2);
		AppHost.waitUntil(() -> screen.showingTrackInfo);
		assertEquals("Radio", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
		assertEquals("A live radio stream", shown(R.id.description_text));

		// Run on the test thread with the server stopped, so the connection fails.
		StreamMetadataTask task = new StreamMetadataTask(null);
		server.stop(0);
		assertSame(FetchResult.empty(), task.doInBackground(url));
		// No page, a page with no title field, and a non-numeric figure all give the same empty()
		// instance.
		for (String page : new String[]{null, "<b>3,1,9,100,2,128</b>", "3,on,9,100,2,128,Song"})
			assertSame(page, FetchResult.empty(), StreamMetadataTask.parse(page));
	}

	@Test
	public void tagsGiveSongTitleAndKbpsOrEmptyWhenUnreadable() throws Exception {
		String url = serve(200, "");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Song");
		// 128000 bit/s becomes 128 kbit/s below.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_BITRATE, "128000");
		RemoteMetadataTask task = new RemoteMetadataTask(null);
		FetchResult result = task.doInBackground(url);
		assertEquals("Song", result.getSongTitle());
		assertEquals(128, result.bitrate);

		String other = url + "?other";
		ShadowMediaMetadataRetriever.addMetadata(other, METADATA_KEY_TITLE, "Other");
		// An unparseable bitrate gives 0 while the title is still read.
		ShadowMediaMetadataRetriever.addMetadata(other, METADATA_KEY_BITRATE, "fast");
		result = task.doInBackground(other);
		assertEquals("Other", result.getSongTitle());
		assertEquals(0, result.bitrate);

		String broken = url + "?broken";
		// Failing to read the source gives empty() rather than an exception.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		assertSame(FetchResult.empty(), task.doInBackground(broken));

		// An unreadable asset gives empty() too.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
		assertSame(FetchResult.empty(), new AssetMetadataTask(null).doInBackground(afd));
	}
}
