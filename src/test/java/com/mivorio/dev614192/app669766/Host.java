package com.mivorio.dev614192.app669766;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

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

	Host() {
		ShadowApplication shadow = shadowOf(app);
		shadow.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev614192.app669766.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		// Every source plays for a second, and is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Hands each intent started so far to the bound service it names.
	 */
	void deliverStartedIntents() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Service service = AudioService.class.getName().equals(intent.getComponent().getClassName()) ? audioService
					: AudioCacheService.class.getName().equals(intent.getComponent().getClassName()) ? cacheService : null;
			// A bind is recorded too, and the cache service's has no action.
			if (service != null && intent.getAction() != null) {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}
}
