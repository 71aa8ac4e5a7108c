package com.renvovik.eminemnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric hosts the app in the tests: it binds the activity to real service instances and
 * hands the intents the app starts to those services, as the device would.
 */
final class AppHost {
	static final Map<Class<?>, Service> services = new HashMap<>();

	private AppHost() {
	}

	/** Launches the activity with its bound services in place, brought to resumed. */
	static Audio232259 launch() {
		// The binds are registered before the activity is built, since its bindService calls
		// happen during setup.
		bindServices();
		Audio232259 activity = Robolectric.buildActivity(Audio232259.class).setup().get();
		// Delivers the connection callbacks posted to the main looper.
		idle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// Created once per type and reused, so the bound and the started paths reach the same
			// instance.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Gives the activity's bindService calls their real services. */
	static void bindServices() {
		// Drops services left from an earlier launch so each launch gets fresh instances.
		services.clear();
		Application app = RuntimeEnvironment.getApplication();
		// the cache service is bound with a plain intent; every other bind reaches AudioService
		ComponentName cache = new ComponentName(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache, service(AudioCacheService.class).onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(new Intent()));
	}

	/** Hands every intent the app has started so far to its service and waits for its work. */
	static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Each call removes the intent it returns, so the loop ends once all have been handled.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists the activity's bind intents with the started ones; a device starts none of them
			if (intent.getAction() == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
					: intent.getAction().equals("com.renvovik.eminemnewsongs.audio.action.START"))
				continue;
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = service(type);
			// Flags 0 and start id 1 stand for a plain first start.
			service.onStartCommand(intent, 0, 1);
			if (service instanceof IntentService) {
				// its worker thread runs onHandleIntent; wait until that thread is idle
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(service)).idle();
			}
			// Runs what the service posted to the main thread, such as its broadcasts.
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
