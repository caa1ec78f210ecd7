/*
 * Test harness that stands in for the Android system under Robolectric. The constructor resets
 * shared state, then creates AudioCacheService and AudioService and registers their binders, so
 * the screen's bindService calls reach these two instances. Tests then drive the app and call
 * runStartedServices, which drains the queue of started services through deliver. The static
 * helpers lay out the track list, build a row's context menu and spin the main looper until
 * asynchronous work is seen.
 */
package com.ixlerel.dev6716.app753457;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system for the tests: it creates the two bound services and lets
 * bindService reach them, and it runs the services that the app starts, as the system would.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cacheService;
	final AudioService audioService;

	AppHost() {
		// A new LocalBroadcastManager, so screens that earlier tests left open hear nothing.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Every data source prepares at once and lasts a minute unless a test says otherwise.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each binder is registered for an intent with this action aimed at the service class, so
		// a bind must use an intent matching it to reach this instance.
		cacheService = bind(AudioCacheService.class, "com.ixlerel.dev6716.app753457.AudioCache.action.START");
		audioService = bind(AudioService.class, "com.ixlerel.dev6716.app753457.audio.action.START");
	}

	/**
	 * Runs the service's onCreate, then records the binder from its onBind for the intent; the
	 * same instance is returned, so tests inspect the very object the app binds to.
	 */
	private <S extends Service> S bind(Class<S> serviceClass, String action) {
		S service = Robolectric.buildService(serviceClass).create().get();
		Intent intent = new Intent(action, null, app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
		return service;
	}

	/**
	 * Hands every intent that the app started to its service, until none is left. The bound
	 * services get it on the same instance; an IntentService handles it in a new instance.
	 */
	void runStartedServices() {
		Intent intent;
		// Idling first lets main-thread work that the caller queued start its services before the
		// queue is read.
		idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			deliver(intent);
			// Idling after each delivery runs work the service posted, which may start further
			// services, so the loop ends only when both the looper and the queue are empty.
			idle();
		}
	}

	/**
	 * The two bound services take the intent on their existing instance with startId 1; any other
	 * component must be an IntentService, built fresh, given the intent directly on this thread
	 * and then destroyed.
	 */
	void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			audioService.onStartCommand(intent, 0, 1);
		} else if (name.equals(AudioCacheService.class.getName())) {
			cacheService.onStartCommand(intent, 0, 1);
		} else {
			try {
				Class<? extends IntentService> serviceClass =
						Class.forName(name).asSubclass(IntentService.class);
				IntentService service = Robolectric.buildService(serviceClass, intent).create().get();
				// getDeclaredMethod searches only the named class, so the service class must
				// declare onHandleIntent itself rather than inherit it.
				Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError("Unable to run " + name, e);
			}
		}
	}

	/**
	 * The view of the track list's row at index, once the list is laid out.
	 */
	static View row(Activity screen, int index) {
		// measure(0, 0) is UNSPECIFIED on both sides; the fixed 1080 by 1920 layout then gives the
		// adapter room to bind rows, so the holder exists. An index that is not laid out gives a
		// null holder and a NullPointerException.
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/**
	 * Long-presses the row at index: the item titled title of the context menu that the row
	 * builds, null when the menu does not offer it.
	 */
	static MenuItem contextMenuItem(Activity screen, int index, String title) {
		ContextMenu menu;
		try {
			// ContextMenuBuilder is a hidden platform class, so it is reached by reflection; the
			// row's createContextMenu then fills it as a long press would.
			menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(Context.class).newInstance(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares the CharSequence title without requiring a String; the first
			// match wins.
			if (title.contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		}
		return null;
	}

	/**
	 * Chooses the item titled title from the row's context menu, which must offer it.
	 */
	static void choose(Activity screen, int index, String title) {
		MenuItem item = contextMenuItem(screen, index, title);
		assertNotNull(title, item);
		// True means the screen handled the chosen item.
		assertTrue(screen.onContextItemSelected(item));
	}

	static void idle() {
		// Runs the main-looper tasks due at the current clock, without moving that clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for work that ends on another thread.
	 */
	static void waitUntil(BooleanSupplier condition) {
		// The ten-second limit is wall-clock time, not the looper's clock; each round idles,
		// checks, then sleeps 10 ms so background threads get time to progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
