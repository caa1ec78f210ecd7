/*
 * Exercises four playlist manager services that must behave alike, plus the player screen that
 * uses one of them. setUp starts a local HTTP server for list.m3u and fills the static arrays map
 * that ShadowArrays returns from Resources.getStringArray. It also registers one local-broadcast
 * receiver for all five broadcast actions of every manager. A test starts a manager with an intent
 * and lets the host run started services; answer() then folds the collected broadcasts and the
 * manager's static status into one string. Each manager's current playlist is read and set through
 * static methods found by reflection.
 */
package com.ixlerel.dev6716.app753457;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The four playlist managers, started as the system starts them, and the player screen's
 * expandable playlist, with track arrays supplied by a shadow and an .m3u served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.ShadowArrays.class)
public class PlaylistManagerTest {
	/**
	 * Keyed by array resource id, and static because the shadow has no link to the test instance.
	 * Ids missing from it fall through to the real resources; tearDown clears it so nothing
	 * carries into the next test.
	 */
	static final Map<Integer, String[]> arrays = new HashMap<>();
	/**
	 * EXTRA is the prefix of every extra the managers read. FILE is the save and load name, which
	 * setStoredAge finds in the app's files directory.
	 */
	static final String EXTRA = "com.ixlerel.dev6716.app753457.PlaylistManager.extra.", FILE = "pl.json";
	static final Class<?>[] MANAGERS = {Audioplayer_1590204568_246cfa4089_PlaylistManager.class,
			Audioplayer_1590204571_2e9b932fbb_PlaylistManager.class,
			Audioplayer_1590204572_12b7db447d_PlaylistManager.class,
			Audioplayer_1590204573_f815069fd4_PlaylistManager.class};
	/**
	 * Order matters: expand() pairs IDS[i] with the i-th resource-id extra name, and only IDS[0],
	 * the files array, is changed per test by setFiles.
	 */
	static final int[] IDS = {R.array.Audioplayer_1590204568_246cfa4089_track_files,
			R.array.Audioplayer_1590204568_246cfa4089_track_titles,
			R.array.Audioplayer_1590204568_246cfa4089_track_descriptions,
			R.array.Audioplayer_1590204568_246cfa4089_track_types};

	@Implements(Resources.class)
	public static class ShadowArrays extends ShadowResources {
		@RealObject Resources real;

		@Implementation
		protected String[] getStringArray(int id) {
			String[] array = arrays.get(id);
			// The @Direct reflector reaches the unshadowed method; calling real.getStringArray
			// instead would come back into this shadow without end.
			return array != null ? array : reflector(Real.class, real).getStringArray(id);
		}
	}

	@ForType(Resources.class)
	interface Real {
		@Direct
		String[] getStringArray(int id);
	}

	interface Step {
		void run() throws Exception;
	}

	AppHost host;
	HttpServer server;
	String base;
	List<String> expected;
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Keeps every matching broadcast in arrival order; answer() clears the list before each step.
	 */
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// Port 0 lets the system pick a free port, so base can only be built once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// The handler reads base at request time, after setUp has set it. The body holds a
			// relative entry with an #EXTINF title, a blank line and an absolute URL.
			byte[] body = ("#EXTM3U\n#EXTINF:1,One\none.mp3\n\n" + base + "dir/two.mp3\n").getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The asset track stays first. The remote list entry is replaced by its two entries:
		// one.mp3 resolved against base, the folder of list.m3u, and the absolute URL kept as is.
		expected = Arrays.asList("tone.wav", base + "one.mp3", base + "dir/two.mp3");
		setFiles("list.m3u");
		// Two tracks, matching setFiles: the asset tone.wav typed ASSET and the remote list typed
		// PLAYLIST.
		arrays.put(IDS[1], new String[]{"Tone", "Remote"});
		arrays.put(IDS[2], new String[]{"A tone", "A remote list"});
		arrays.put(IDS[3], new String[]{"ASSET", "PLAYLIST"});
		IntentFilter filter = new IntentFilter();
		// Each action is the manager prefix, then broadcast., then the name, e.g.
		// com.ixlerel.dev6716.app753457.Audioplayer_1590204568_246cfa4089.PlaylistManager.broadcast.ERROR.
		for (Class<?> manager : MANAGERS)
			for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
					"PLAYLIST_EXPANDED", "ERROR"})
				filter.addAction(prefix(manager) + "broadcast." + name);
		// Every category an intent carries must be in the filter, so broadcasts tagged
		// CATEGORY_DEFAULT would be missed without this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
		arrays.clear();
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
	}

	/**
	 * Only the server's /list.m3u path answers, so any other name makes the remote entry fail
	 * during expansion.
	 */
	void setFiles(String m3u) {
		arrays.put(IDS[0], new String[]{"tone.wav", base + m3u});
	}

	/**
	 * Drops the _PlaylistManager suffix and wraps the rest:
	 * Audioplayer_1590204571_2e9b932fbb_PlaylistManager gives
	 * com.ixlerel.dev6716.app753457.Audioplayer_1590204571_2e9b932fbb.PlaylistManager.
	 */
	static String prefix(Class<?> manager) {
		return "com.ixlerel.dev6716.app753457." + manager.getSimpleName().replace("_PlaylistManager", "")
				+ ".PlaylistManager.";
	}

	Intent intent(Class<?> manager, String action, String file) {
		// An explicit intent to the manager class, with the action built from the prefix, action.
		// and the name. FILENAME is left out only for a null file, as CANCEL sends; an empty name
		// is still sent.
		Intent intent = new Intent(prefix(manager) + "action." + action, null, host.app, manager);
		return file != null ? intent.putExtra(EXTRA + "FILENAME", file) : intent;
	}

	Intent expand(Class<?> manager, String file) {
		// Always asks to save after expanding, which is why a successful expand with a file
		// answers PLAYLIST_EXPANDED then PLAYLIST_SAVED.
		Intent intent = intent(manager, "EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		String[] names = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
		for (int i = 0; i < 4; i++)
			intent.putExtra(EXTRA + names[i], IDS[i]);
		return intent;
	}

	/**
	 * Calls the manager's static method (status reader, playlist getter or setter) with that
	 * result type and those arguments.
	 */
	static Object call(Class<?> manager, Class<?> result, Object... args) throws Exception {
		// The first declared static method with that return type and argument count is invoked.
		// Each manager must therefore have only one method of each shape: a PlaylistStatus reader
		// taking a Context, a void setter taking a Playlist, and a Playlist getter with no
		// arguments. A null playlist must be cast so varargs passes one null argument, not a null
		// array.
		for (Method method : manager.getDeclaredMethods())
			if (method.getReturnType() == result && method.getParameterCount() == args.length
					&& Modifier.isStatic(method.getModifiers())) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		throw new AssertionError("No such method in " + manager);
	}

	/**
	 * What the manager answers: each broadcast with its status extra, then the status its static
	 * reader gives.
	 */
	String answer(Class<?> manager, Step step) throws Exception {
		// Clearing first limits the answer to what this step and the following runStartedServices
		// produce.
		broadcasts.clear();
		step.run();
		host.runStartedServices();
		StringBuilder answer = new StringBuilder();
		for (Intent broadcast : broadcasts) {
			// Skips the prefix and the 10 characters of broadcast., leaving e.g.
			// PLAYLIST_NOT_LOADED. So PLAYLIST_NOT_LOADED:STALE STALE means one broadcast with
			// STATUS STALE, followed by a static status of STALE.
			answer.append(broadcast.getAction().substring(prefix(manager).length() + 10));
			if (broadcast.hasExtra(EXTRA + "STATUS"))
				answer.append(':').append(broadcast.getStringExtra(EXTRA + "STATUS"));
			answer.append(' ');
		}
		return answer.append(call(manager, PlaylistStatus.class, host.app)).toString();
	}

	String start(Class<?> manager, Intent intent) throws Exception {
		return answer(manager, () -> host.app.startService(intent));
	}

	static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++)
			uris.add(playlist.getItemUri(i));
		return uris;
	}

	/**
	 * Two FILE tracks with empty descriptions, rebuilt on every call, so tests compare a loaded
	 * copy both by isEqualTo and by identity.
	 */
	static Playlist playlist(String id) {
		return new Playlist.PlaylistBuilder(id, "Saved").addTracks(new String[]{"a.mp3", "b.mp3"},
				new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"FILE", "FILE"}).build();
	}

	void setStoredAge(long millis) throws Exception {
		File file = new File(host.app.getFilesDir(), FILE);
		// Sets the first timestamp number to now minus millis. Twenty-five hours makes the file
		// that old, and a negative value puts it in the future. A SAVE to FILE must come first.
		String json = new String(Files.readAllBytes(file.toPath()), UTF_8).replaceFirst(
				"\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - millis));
		Files.write(file.toPath(), json.getBytes(UTF_8));
	}

	@Test
	public void screenShowsExpandedPlaylistAndReloadsItFromTheSavedFile() throws Exception {
		ActivityController<Audioplayer_1590204568_246cfa4089> controller =
				Robolectric.buildActivity(Audioplayer_1590204568_246cfa4089.class).setup();
		host.runStartedServices();
		Audioplayer_1590204568_246cfa4089 screen = controller.get();
		// The rows match expected, so the remote list entry has already been replaced by its two
		// tracks.
		assertEquals(expected, rows(screen));
		MenuItem refresh = refreshItem(screen);
		assertFalse(refresh.isActionViewExpanded());

		screen.onOptionsItemSelected(refresh);
		// The refresh action view stays expanded until the started services have run, then
		// collapses.
		assertTrue(refresh.isActionViewExpanded());
		host.runStartedServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(expected, rows(screen));

		// From here on the list can only come from the saved file.
		server.stop(0);
		AudioItem shown = ((PlaylistAdapter) list(screen).getAdapter()).getItem(1);
		controller.stop();
		host.runStartedServices();
		controller.restart().resume();
		host.runStartedServices();
		// With the server stopped, the same URIs but a different AudioItem at position 1 show the
		// list was rebuilt from the saved file.
		assertEquals(expected, rows(screen));
		assertNotSame(shown, ((PlaylistAdapter) list(screen).getAdapter()).getItem(1));

		screen.onOptionsItemSelected(refresh);
		host.runStartedServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(expected, rows(screen));

		controller.pause().stop().destroy();
		host.runStartedServices();
		controller = Robolectric.buildActivity(Audioplayer_1590204568_246cfa4089.class).setup();
		host.runStartedServices();
		assertEquals(expected, rows(controller.get()));
		controller.pause().stop().destroy();
	}

	static RecyclerView list(Activity screen) {
		return screen.findViewById(R.id.recycler);
	}

	static List<String> rows(Activity screen) {
		PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			uris.add(adapter.getItem(i).uri);
		return uris;
	}

	static MenuItem refreshItem(Activity screen) {
		Toolbar bar = screen.getWindow().getDecorView().findViewById(R.id.action_bar);
		return bar.getMenu().findItem(R.id.refresh);
	}

	@Test
	public void aPlaylistSavedByOneManagerLoadsInAnother() throws Exception {
		Playlist saved = playlist("saved");
		for (int i = 0; i < 4; i++) {
			// Pairs each manager with the next, with 3 wrapping to 0, so every manager saves once
			// and loads once.
			Class<?> manager = MANAGERS[i], other = MANAGERS[(i + 1) % 4];
			call(manager, void.class, saved);
			assertEquals("PLAYLIST_SAVED SAVED", start(manager, intent(manager, "SAVE", FILE)));
			// The loader's playlist is cleared first, so FRESH and an equal playlist can only come
			// from the file.
			call(other, void.class, (Playlist) null);
			assertEquals("PLAYLIST_LOADED FRESH", start(other, intent(other, "LOAD", FILE)));
			Playlist loaded = (Playlist) call(other, Playlist.class);
			assertTrue(loaded.isEqualTo(saved));
			assertNotSame(saved, loaded);
		}
	}

	@Test
	public void loadRejectsStaleMissingAndUnreadableFiles() throws Exception {
		for (Class<?> manager : MANAGERS) {
			call(manager, void.class, playlist("saved"));
			start(manager, intent(manager, "SAVE", FILE));
			// A file 25 hours old is refused by default, yet a MAX_AGE_MILLISECS of 0 loads the
			// same file.
			setStoredAge(25 * 3600 * 1000L);
			assertEquals("PLAYLIST_NOT_LOADED:STALE STALE", start(manager, intent(manager, "LOAD", FILE)));
			assertEquals("PLAYLIST_LOADED FRESH", start(manager,
					intent(manager, "LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
			setStoredAge(-3600 * 1000L);
			assertEquals("PLAYLIST_NOT_LOADED:STALE STALE", start(manager, intent(manager, "LOAD", FILE)));
			assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND NOT_FOUND",
					start(manager, intent(manager, "LOAD", "missing.json")));
			Files.write(new File(host.app.getFilesDir(), "bad.json").toPath(), "no playlist".getBytes(UTF_8));
			assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING ERROR_LOADING",
					start(manager, intent(manager, "LOAD", "bad.json")));
			// An empty file name answers with ERROR rather than PLAYLIST_NOT_LOADED, for LOAD and
			// for SAVE.
			assertEquals("ERROR:ERROR_LOADING ERROR_LOADING", start(manager, intent(manager, "LOAD", "")));
			assertEquals("ERROR:ERROR_SAVING ERROR_SAVING", start(manager, intent(manager, "SAVE", "")));
		}
	}

	@Test
	public void expandReplacesRemotePlaylistEntriesWithTheirTracks() throws Exception {
		for (Class<?> manager : MANAGERS) {
			String id = manager.getSimpleName();
			// The audio service waits for this playlist to play its third track.
			host.audioService.onStartCommand(new Intent(AudioService.ACTION_PLAY)
					.putExtra(AudioService.EXTRA_PLAYLIST_ID, id).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
					.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 0,
							new Intent(host.app, manager), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
			// A trackless playlist under the manager's own id; expansion fills it from the four
			// resource arrays.
			call(manager, void.class, new Playlist.PlaylistBuilder(id, "Base").build());
			assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", start(manager, expand(manager, FILE)));
			Playlist expanded = (Playlist) call(manager, Playlist.class);
			assertEquals(expected, uris(expanded));
			// The m3u entry with no #EXTINF line is expected to be titled from the list's title,
			// Remote, and its place, 2.
			assertEquals("Remote 2", expanded.getItem(2).title);
			assertEquals(expected.get(2), host.audioService.getCurrentItem().uri);

			// With an empty file name the expansion is not saved, so only PLAYLIST_EXPANDED is
			// sent.
			assertEquals("PLAYLIST_EXPANDED EXPANDED", start(manager, expand(manager, "")));
			setFiles("missing.m3u");
			assertEquals("ERROR:ERROR_EXPANDING ERROR_EXPANDING", start(manager, expand(manager, FILE)));
			setFiles("list.m3u");
			call(manager, void.class, (Playlist) null);
			assertEquals("ERROR:ERROR_EXPANDING ERROR_EXPANDING", start(manager, expand(manager, FILE)));
		}
	}

	@Test
	public void cancelEndsTheLoadAndExpandThatFollow() throws Exception {
		for (Class<?> manager : MANAGERS) {
			Playlist saved = playlist("saved");
			call(manager, void.class, saved);
			start(manager, intent(manager, "SAVE", FILE));
			// CANCEL goes through onStartCommand on this instance. LOAD and EXPAND are then passed
			// straight to its onHandleIntent by reflection, so both run on the service that was
			// cancelled.
			IntentService service =
					Robolectric.buildService(manager.asSubclass(IntentService.class), null).create().get();
			service.onStartCommand(intent(manager, "CANCEL", null), 0, 1);
			Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			assertEquals("ERROR:CANCELLED_LOADING CANCELLED_LOADING",
					answer(manager, () -> handle.invoke(service, intent(manager, "LOAD", FILE))));
			assertEquals("ERROR:CANCELLED_EXPANDING CANCELLED_EXPANDING",
					answer(manager, () -> handle.invoke(service, expand(manager, FILE))));
			// Neither cancelled request replaced the playlist set before it.
			assertSame(saved, call(manager, Playlist.class));
		}
	}
}
