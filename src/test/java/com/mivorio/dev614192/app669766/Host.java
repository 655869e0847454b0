/*
 * Stands in for the device in Robolectric tests. Constructing a Host creates AudioService and
 * AudioCacheService and registers their binders, so a screen's bindService connects to these same
 * instances. It also makes every media source report a one-second length. deliverStartedIntents
 * then drains the intents the app has started, creating any other service on first use and keeping
 * it in a map for later intents.
 */
package com.mivorio.dev614192.app669766;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that a device does for the app: it creates the services that screens bind,
 * delivers started intents to them, and tells the media player about the sources it can play.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
	/**
	 * Keyed by service class name, which is matched against each started intent's component.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	/** A device keeps its services while they run; the binders that screens get hold them weakly. */
	private static Host running;

	Host() {
		// Each new Host replaces the previous one here.
		running = this;
		services.put(AudioService.class.getName(), audioService);
		services.put(AudioCacheService.class.getName(), cacheService);
		ShadowApplication shadow = shadowOf(app);
		// The audio service's binding is registered for its START action together with its
		// component; the cache service's binding is registered for its component alone.
		shadow.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev614192.app669766.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		// Every source plays for a second, and is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Hands each intent started so far to the service it names, creating the service where it has
	 * not run yet, until the app starts no more. An IntentService handles it at once, as its worker
	 * thread would.
	 */
	void deliverStartedIntents() {
		// getNextStartedService removes each intent as it returns it, so intents started while one
		// is handled are picked up by the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// A bind is recorded too, and the cache service's has no action.
			if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
				continue;
			}
			try {
				Service service = services.get(intent.getComponent().getClassName());
				if (service == null) {
					// A service started for the first time is created through Robolectric and
					// kept, so later intents reach the same instance.
					service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
							.asSubclass(Service.class)).create().get();
					services.put(intent.getComponent().getClassName(), service);
				}
				if (service instanceof IntentService) {
					// onHandleIntent is protected, so it is called by reflection; this runs it
					// synchronously on the test thread instead of queuing it for the worker
					// thread.
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					// Other services get onStartCommand with start id 1 every time.
					service.onStartCommand(intent, 0, 1);
				}
			} catch (ReflectiveOperationException e) {
				// Reflection failures, including an unknown class name, become an unchecked
				// exception that fails the test.
				throw new IllegalStateException(e);
			}
			// Idling after each intent lets the broadcasts and posts it caused run before the next
			// intent is handled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
