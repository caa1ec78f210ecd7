package com.ixlerel.dev6716.app753457;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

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
		cacheService = bind(AudioCacheService.class, "com.ixlerel.dev6716.app753457.AudioCache.action.START");
		audioService = bind(AudioService.class, "com.ixlerel.dev6716.app753457.audio.action.START");
	}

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
		idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			deliver(intent);
			idle();
		}
	}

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
				Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError("Unable to run " + name, e);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for work that ends on another thread.
	 */
	static void waitUntil(BooleanSupplier condition) {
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
