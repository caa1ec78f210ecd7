/*
 * Drives AudioCacheService end to end: a JDK HttpServer on a loopback port serves a 3 MiB byte
 * pattern, the player screen or direct start intents request downloads, and AppHost hands the
 * started intents to the cache service and its workers. A local broadcast receiver records each
 * cache event as its action suffix plus source URI, which the tests then look for. The static
 * cacheMaps are cleared before and after every test and AppHost replaces the
 * LocalBroadcastManager, so no state carries over between tests. tearDown opens the release latch
 * so that a held slow response never outlives its test.
 */
package com.ixlerel.dev6716.app753457;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache: tracks are downloaded from a local HTTP server into the cache
 * folder, played from there, cancelled and deleted, and the cache index is kept on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
	/**
	 * Prefix shared by the app's action, broadcast and extra names.
	 */
	private static final String P = "com.ixlerel.dev6716.app753457.";
	private static final String INDEX = "audio_cache.dat";
	/**
	 * A second index file name: the merge test seeds it and expects the service to fold it into
	 * INDEX and then delete it.
	 */
	private static final String OLD_INDEX = "Audioplayer_1590204568_246cfa4089_cache.dat";
	/**
	 * 3 << 20 is 3,145,728 bytes.
	 */
	private static final byte[] AUDIO = new byte[3 << 20];
	/**
	 * 5 << 19 is 2,621,440 bytes, so a slow response pauses with 524,288 bytes still unsent.
	 */
	private static final int SLOW_PART = 5 << 19;
	/**
	 * Opened once, by the cancel test or by tearDown; await on an open latch returns at once, so
	 * later slow requests run straight through.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<String> broadcasts = new ArrayList<>();
	private HttpServer server;
	private AppHost host;

	static {
		// Each byte is its index cut to eight bits, so a dropped or misplaced chunk changes the
		// content that assertArrayEquals compares.
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;
	}

	@Before
	public void setUp() throws IOException {
		// Serves AUDIO as audio/mpeg, or as text/html for a .html path; a /slow path stops after
		// SLOW_PART bytes until the test releases it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is declared up front, so the client knows the total size even while
			// a slow path holds back the rest; the cancel test checks the notification's progress
			// maximum against it.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, SLOW_PART);
				if (path.startsWith("/slow")) {
					out.flush();
					// Waits at most ten seconds, then sends the rest whether or not the test
					// released it.
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(AUDIO, SLOW_PART, AUDIO.length - SLOW_PART);
			} catch (InterruptedException e) {
				// An interrupt becomes an IOException, the only checked exception the handler may
				// throw.
				throw new IOException(e);
			}
		});
		server.start();
		// Cleared before AppHost creates the cache service, so the service starts without maps
		// left by earlier tests.
		clearCacheMaps();
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		// LocalBroadcastManager requires every category of a broadcast to be in the filter, so
		// adding DEFAULT lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Stored as the action suffix, such as DOWNLOADED, then a space, then the track's
				// URI, which is the form the tests search for.
				broadcasts.add(intent.getAction().replace(P + "AudioCache.broadcast.", "") + " " +
						intent.getStringExtra(P + "extra.FROM_URI"));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releases any slow response still waiting before the server stops, so its handler thread
		// can finish.
		release.countDown();
		server.stop(0);
		clearCacheMaps();
	}

	/**
	 * The cache maps of earlier services stay in the static cacheMaps; each test starts without.
	 */
	private static void clearCacheMaps() {
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
	}

	/**
	 * The server was created on port 0, which lets the system choose a port; the real one is read
	 * back on every call.
	 */
	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Opens the player screen with its remote track (row 1) pointed at the given address.
	 */
	private ActivityController<Audioplayer_1590204568_246cfa4089> openScreen(String trackUri) {
		// setup runs create, start and resume; running the started services afterwards lets the
		// screen's binding and start work finish before the playlist is changed.
		ActivityController<Audioplayer_1590204568_246cfa4089> screen =
				Robolectric.buildActivity(Audioplayer_1590204568_246cfa4089.class).setup();
		host.runStartedServices();
		((Playlist) ReflectionHelpers.getField(screen.get(), "playlist")).getItem(1).uri = trackUri;
		return screen;
	}

	/** Long-press the remote row and choose the item titled title. */
	private static void select(Audioplayer_1590204568_246cfa4089 screen, String title) {
		AppHost.choose(screen, 1, title);
	}

	private File cached(String uri) {
		// The path the cache service assigns to the URI, whether or not a file exists there yet.
		return new File(host.cacheService.getCachedPath(uri));
	}

	private CacheItem.Status status(String uri) {
		return host.cacheService.getCacheItem(uri).status;
	}

	private void startCache(String action, String uri) {
		// Sends a cache action as the app would, with the URI as FROM_URI (null for actions that
		// need none), then runs it and anything it starts.
		host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app,
				AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
		host.runStartedServices();
	}

	private void saveIndex(String filename, CacheItem.Status status, String... uris)
			throws IOException {
		// Writes an index file straight through AudioCacheMap, so a test can seed records without
		// any download; only DOWNLOADED records are marked available.
		AudioCacheMap map = new AudioCacheMap();
		for (String uri : uris) {
			map.setStatus(uri, status);
			map.setAvailable(uri, status == CacheItem.Status.DOWNLOADED);
		}
		map.save(host.app, filename, null);
	}

	private Notification downloadNotification() {
		// The download progress notification, looked up by the app's fixed notification id.
		return shadowOf(host.app.getSystemService(NotificationManager.class))
				.getNotification(R.id.audio_download_notification);
	}

	@Test
	public void downloadHandlerFetchesTheTrackAndPlayUsesTheLocalCopy() throws IOException {
		String uri = url("sample.mp3");
		Audioplayer_1590204568_246cfa4089 screen = openScreen(uri).get();
		// Only the remote file is offered for download, not the asset or the live stream.
		assertNull(AppHost.contextMenuItem(screen, 0, "Download"));
		assertNull(AppHost.contextMenuItem(screen, 2, "Download and play"));
		assertNull(AppHost.contextMenuItem(screen, 1, "Delete download"));

		// Choosing the item only queues a start; the download itself runs in the
		// runStartedServices call that follows.
		select(screen, "Download");
		host.runStartedServices();
		assertEquals(new File(host.app.getCacheDir(), "audio"), cached(uri).getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(cached(uri).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, status(uri));
		assertTrue(broadcasts.contains("DOWNLOADED " + uri));
		assertTrue(host.app.getFileStreamPath(INDEX).exists());
		assertNull(AppHost.contextMenuItem(screen, 1, "Download"));
		assertNotNull(AppHost.contextMenuItem(screen, 1, "Delete download"));

		// Clicking the row now plays from the cache: the service reports it is not streaming.
		screen.onTrackClicked(1);
		host.runStartedServices();
		assertTrue(host.audioService.isPlaying());
		assertEquals(uri, host.audioService.getCurrentItem().uri);
		assertFalse(host.audioService.isStreaming());
		assertNotNull(AppHost.contextMenuItem(screen, 1, "Pause"));
		assertNotNull(AppHost.contextMenuItem(screen, 1, "Stop"));
	}

	@Test
	public void cacheForPlayPlaysTheTrackWhenItsDownloadEnds() {
		String uri = url("sample.mp3");
		Audioplayer_1590204568_246cfa4089 screen = openScreen(uri).get();

		// The service is still idle right after the choice; the download and then playback both
		// happen inside runStartedServices.
		select(screen, "Download and play");
		assertFalse(host.audioService.isPlaying());
		host.runStartedServices();
		assertTrue(cached(uri).exists());
		assertTrue(host.audioService.isPlaying());
		assertEquals(uri, host.audioService.getCurrentItem().uri);
		assertFalse(host.audioService.isStreaming());
	}

	/**
	 * AppHost runs an IntentService's intent at once in a new instance, where a CANCEL cannot meet
	 * the running download; so here one downloader gets both intents as the system hands them
	 * over, and works on its own worker thread.
	 */
	@Test
	public void cancelStopsARunningDownloadAndLeavesNoFile() {
		String uri = url("slow.mp3");
		host.runStartedServices();
		// The download request is taken off the started queue by hand below, not through AppHost,
		// so one downloader instance can receive it and the later cancel.
		host.cacheService.downloadDefault(uri);
		Intent request = shadowOf(host.app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		// An IntentService's onStartCommand queues the intent for its worker thread, so the
		// download runs off the main thread while the test waits.
		downloader.onStartCommand(request, 0, 1);
		// Progress above zero shows the worker has read from the held response, which stops after
		// SLOW_PART bytes.
		AppHost.waitUntil(() -> downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		// The maximum equals the full length that the server declared.
		assertEquals(AUDIO.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(CacheItem.Status.DOWNLOADING, status(uri));

		// The cancel arrives as a second started intent, handed to the same downloader with
		// startId 2.
		host.cacheService.cancelDownload(uri);
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		AppHost.idle();
		// CANCELLED is already set before the held response is released.
		assertEquals(CacheItem.Status.CANCELLED, status(uri));
		// Releasing the server lets the blocked read finish so the worker can end.
		release.countDown();
		// The worker is done once it has taken the queued cancel intent too.
		AppHost.waitUntil(() -> shadowOf(downloader).getStopSelfId() == 2);
		AppHost.idle();
		// Nothing else tears this hand-built service down.
		downloader.onDestroy();
		assertEquals(CacheItem.Status.CANCELLED, status(uri));
		assertFalse(cached(uri).exists());
		assertFalse(new File(cached(uri) + ".tmp").exists());
		// The cache service has left the foreground once no download remains.
		assertTrue(shadowOf(host.cacheService).isForegroundStopped());
	}

	@Test
	public void deleteHandlerRemovesTheFileAndTheTrackIsReadyAgain() {
		String uri = url("sample.mp3");
		Audioplayer_1590204568_246cfa4089 screen = openScreen(uri).get();
		select(screen, "Download");
		host.runStartedServices();
		File file = cached(uri);
		assertTrue(file.exists());

		select(screen, "Delete download");
		// Deletion ends on another thread, so the test waits for both the missing file and the
		// READY status.
		AppHost.waitUntil(() -> !file.exists() && status(uri) == CacheItem.Status.READY);
		assertFalse(host.cacheService.isCached(uri));
		assertTrue(broadcasts.contains("DELETED " + uri));
	}

	@Test
	public void downloadIntentRejectsHtmlSkipsACachedTrackAndKeepsItsRecords() {
		host.runStartedServices();
		String page = url("page.html");
		// The server labels .html paths text/html, and the download rejects that: ERROR is
		// recorded and neither the file nor its .tmp copy is kept.
		startCache("DOWNLOAD", page);
		assertEquals(CacheItem.Status.ERROR, status(page));
		assertFalse(cached(page).exists());
		assertFalse(new File(cached(page) + ".tmp").exists());

		String uri = url("sample.mp3");
		startCache("DOWNLOAD", uri);
		assertTrue(cached(uri).exists());
		// A second request for a track already on disk downloads nothing and announces
		// ALREADY_IN_CACHE; its status then reads READY, not DOWNLOADED.
		startCache("DOWNLOAD", uri);
		assertTrue(broadcasts.contains("ALREADY_IN_CACHE " + uri));
		assertEquals(CacheItem.Status.READY, status(uri));
		// No download notification is left behind for it.
		assertTrue(shadowOf(host.cacheService).isForegroundStopped());

		// A record whose file has gone is downloaded again.
		assertTrue(cached(uri).delete());
		startCache("DOWNLOAD", uri);
		assertTrue(cached(uri).exists());
		assertEquals(CacheItem.Status.DOWNLOADED, status(uri));

		// The records made before any cache file was named stay when the screen names it.
		openScreen(uri);
		assertTrue(host.cacheService.isCached(uri));
		assertEquals(CacheItem.Status.ERROR, status(page));
	}

	@Test
	public void olderIndexIsMergedInAndTheSavedIndexIsReadBackByANewService() throws IOException {
		String kept = url("kept.mp3"), old = url("old.mp3"), both = url("both.mp3");
		// both.mp3 is in both files with different statuses, which shows which file's record wins.
		saveIndex(INDEX, CacheItem.Status.DOWNLOADED, kept, both);
		saveIndex(OLD_INDEX, CacheItem.Status.ERROR, old, both);
		openScreen(url("sample.mp3"));
		File oldFile = host.app.getFileStreamPath(OLD_INDEX);
		// The older index file is deleted once it is merged, so its absence marks the end of the
		// merge.
		AppHost.waitUntil(() -> !oldFile.exists());
		assertTrue(host.cacheService.containsItem(kept));
		assertTrue(host.cacheService.containsItem(old));
		// A track both files hold keeps the current file's record.
		assertTrue(host.cacheService.isCached(both));
		assertEquals(CacheItem.Status.DOWNLOADED, status(both));

		// SAVE_CACHE writes the merged map to INDEX before the maps in memory are dropped.
		startCache("SAVE_CACHE", null);
		clearCacheMaps(); // as in a new process
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		// With the static maps cleared, the new service can only get these records from the INDEX
		// file on disk.
		next.switchCache(INDEX);
		// The load runs as a started worker, which AppHost delivers.
		host.runStartedServices();
		assertEquals(CacheItem.Status.DOWNLOADED, next.getCacheItem(kept).status);
		assertEquals(CacheItem.Status.ERROR, next.getCacheItem(old).status);
		assertTrue(next.isCached(both));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
		host.runStartedServices();
		host.cacheService.switchCache(INDEX);
		String uri = url("sample.mp3");
		// The cache is switched away before the download runs, so the record has to reach INDEX,
		// the file current when the download was requested, not other.dat.
		host.cacheService.downloadDefault(uri);
		host.cacheService.switchCache("other.dat");
		host.runStartedServices();
		assertTrue(cached(uri).exists());

		// A fresh map read from disk proves the record was written to INDEX, not only kept in
		// memory.
		AudioCacheMap stored = new AudioCacheMap();
		stored.load(host.app, INDEX, null);
		assertTrue(stored.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, stored.getItem(uri).status);
	}

	@Test
	public void screenBindsTheCacheOnStartAndItsSyncDropsAVanishedFile() {
		String uri = url("sample.mp3");
		ActivityController<Audioplayer_1590204568_246cfa4089> controller = openScreen(uri);
		select(controller.get(), "Download");
		host.runStartedServices();
		assertTrue(host.cacheService.isCached(uri));
		// Removing the file behind the service's back leaves a record that the next sync has to
		// drop.
		assertTrue(cached(uri).delete());

		// stop must unbind the connection held in the screen's cacheConnection field, which the
		// shadow lists among the unbound connections.
		controller.stop();
		assertTrue(shadowOf(host.app).getUnboundServiceConnections()
				.contains(ReflectionHelpers.getField(controller.get(), "cacheConnection")));
		// start binds again, and the sync that follows notices the missing file.
		controller.start();
		AppHost.waitUntil(() -> !host.cacheService.isCached(uri));
	}

	/**
	 * The cache workers as the tests drive them: the main thread may tear the service down, as a
	 * cancel does, once the worker opens the index to read or to write it; the saver's and the
	 * loader's started intents wait for the test to hand them to onHandleIntent.
	 */
	public static class HeldUpdater extends AudioCacheUpdater {
		/**
		 * Set before onHandleIntent; the teardown runs inside the open call, so the worker meets
		 * it in the middle of its read or write.
		 */
		boolean tearDownOnRead, tearDownOnWrite;

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			if (tearDownOnRead)
				onDestroy();
			// The stream is still opened after the teardown; the test checks that the worker
			// reports CANCELLED anyway.
			return super.openFileInput(name);
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			if (tearDownOnWrite)
				onDestroy();
			return super.openFileOutput(name, mode);
		}
	}

	public static class HeldSaver extends AudioCacheSaver {
		boolean tearDownOnWrite;

		/**
		 * IntentService's onStartCommand passes intents to the worker through onStart, so an empty
		 * onStart keeps them off the worker thread.
		 */
		@Override
		public void onStart(Intent intent, int startId) {
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			// Same teardown during the write as in HeldUpdater.
			if (tearDownOnWrite)
				onDestroy();
			return super.openFileOutput(name, mode);
		}
	}

	public static class HeldLoader extends AudioCacheLoader {
		boolean tearDownOnRead;

		@Override
		public void onStart(Intent intent, int startId) {
		}

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// Same teardown during the read as in HeldUpdater.
			if (tearDownOnRead)
				onDestroy();
			return super.openFileInput(name);
		}
	}

	/**
	 * A worker torn down while it reads or writes the index reports CANCELLED, without crashing on
	 * the task that the teardown dropped; the updater torn down while reading leaves the index be.
	 */
	@Test
	public void cacheWorkersTornDownMidWorkEndCancelledAndKeepTheIndex() throws IOException {
		List<String> cancelled = new ArrayList<>();
		// DEFAULT is added to this filter as well, for the same category rule as in setUp.
		IntentFilter filter = new IntentFilter(AudioCacheUpdater.ACTION_CANCELLED);
		filter.addAction(AudioCacheSaver.ACTION_CANCELLED);
		filter.addAction(AudioCacheLoader.ACTION_CANCELLED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				cancelled.add(intent.getAction());
			}
		}, filter);
		String kept = url("kept.mp3"), uri = url("sample.mp3");
		// INDEX starts with one downloaded record, and the update would add sample.mp3 to it.
		saveIndex(INDEX, CacheItem.Status.DOWNLOADED, kept);
		Intent update = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED)
				.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, INDEX)
				.putExtra(AudioCacheUpdater.EXTRA_KEY, uri)
				.putExtra(AudioCacheUpdater.EXTRA_PATH, "sample.mp3");

		HeldUpdater reading = Robolectric.buildService(HeldUpdater.class).create().get();
		reading.tearDownOnRead = true;
		// Torn down before it read anything: nothing is written, so the stored index keeps
		// kept.mp3 and lacks the new key.
		reading.onHandleIntent(update);
		AudioCacheMap stored = new AudioCacheMap();
		stored.load(host.app, INDEX, null);
		assertTrue(stored.isCached(kept));
		assertFalse(stored.containsItem(uri));

		HeldUpdater writing = Robolectric.buildService(HeldUpdater.class).create().get();
		writing.tearDownOnWrite = true;
		// Torn down as it opens the file for writing; for this case only the CANCELLED broadcast
		// is checked.
		writing.onHandleIntent(update);
		// The saver saves the map registered for INDEX, so a map is put there first.
		AudioCacheService.putCacheMap(INDEX, stored);
		HeldSaver saver = Robolectric.buildService(HeldSaver.class).create().get();
		saver.tearDownOnWrite = true;
		saver.onHandleIntent(new Intent().putExtra(AudioCacheSaver.EXTRA_FILENAME, INDEX));
		HeldLoader loader = Robolectric.buildService(HeldLoader.class).create().get();
		loader.tearDownOnRead = true;
		loader.onHandleIntent(new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, INDEX));
		// Local broadcasts are delivered on the main looper, so idling before the assert collects
		// all four in the order they were sent.
		AppHost.idle();
		assertEquals(List.of(AudioCacheUpdater.ACTION_CANCELLED, AudioCacheUpdater.ACTION_CANCELLED,
				AudioCacheSaver.ACTION_CANCELLED, AudioCacheLoader.ACTION_CANCELLED), cancelled);
	}

	/**
	 * Each intent started puts the saver or loader in the foreground; it stays there until the
	 * last one waiting is handled. The copy of a cancel that reaches the saver's worker is no save.
	 */
	@Test
	public void cacheWorkersStayInTheForegroundWhileIntentsWait() throws IOException {
		saveIndex(INDEX, CacheItem.Status.DOWNLOADED, url("kept.mp3"));
		// An empty map registered for INDEX gives the saver something to write.
		AudioCacheService.putCacheMap(INDEX, new AudioCacheMap());
		HeldSaver saver = Robolectric.buildService(HeldSaver.class).create().get();
		HeldLoader loader = Robolectric.buildService(HeldLoader.class).create().get();
		Intent save = new Intent().putExtra(AudioCacheSaver.EXTRA_FILENAME, INDEX);
		Intent load = new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, INDEX);
		// Two starts each, with startIds 1 and 2; the empty onStart keeps both intents waiting for
		// the test.
		for (int startId = 1; startId <= 2; startId++) {
			saver.onStartCommand(save, 0, startId);
			loader.onStartCommand(load, 0, startId);
		}
		saver.onHandleIntent(save);
		loader.onHandleIntent(load);
		// After one handled intent a second is still waiting, so both workers stay in the
		// foreground.
		assertFalse(shadowOf(saver).isForegroundStopped());
		assertFalse(shadowOf(loader).isForegroundStopped());
		saver.onHandleIntent(save);
		loader.onHandleIntent(load);
		// The second handled intent was the last one waiting.
		assertTrue(shadowOf(saver).isForegroundStopped());
		assertTrue(shadowOf(loader).isForegroundStopped());

		// Handled after the last save; the test only requires that it does not throw.
		saver.onHandleIntent(new Intent(AudioCacheSaver.ACTION_CANCEL));
	}
}
