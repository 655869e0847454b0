/*
 * Sends each soundboard action straight to SoundboardService.onStartCommand and checks the
 * playback state after each, then checks the last STATE_CHANGED broadcast. send idles the main
 * looper after every intent, so work the service posts has finished before the assertion.
 */
package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String ACTION = "com.mivorio.dev614192.app669766.soundboard.action.";

	private static void send(SoundboardService service, String action) {
		service.onStartCommand(new Intent(ACTION + action), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachActionDoesWhatItNamesAndStateChangesAreBroadcast() {
		// A Host is constructed before the service is built; its reference is not kept.
		new Host();
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio196478/board", "Board");
		// Two asset tracks titled A and C, with empty descriptions.
		service.setPlaylist(expander.addTracks(new String[] {"tone_a.wav", "tone_c.wav"},
				new String[] {"A", "C"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build());

		send(service, "PLAY");
		assertTrue(service.isPlaying());
		assertEquals("A (playing)", service.getNowPlayingText());
		// PLAY while already playing restarts the track: after seeking to 500 ms, a second PLAY
		// leaves the position at 0.
		service.player.seekTo(500);
		send(service, "PLAY");
		assertEquals(0, service.getCurrentPosition());
		send(service, "PAUSE_IF_PLAYING");
		assertTrue(service.isPaused());
		send(service, "PLAY_IF_PAUSED");
		assertTrue(service.isPlaying());
		// SKIP moves from A to C, and REWIND goes back to A.
		send(service, "SKIP");
		assertEquals("C", service.getTitle());
		send(service, "REWIND");
		assertEquals("A", service.getTitle());
		send(service, "PAUSE");
		assertTrue(service.isPaused());
		send(service, "STOP");
		assertTrue(service.isStopped());
		// URL takes the track from the intent's data Uri and makes it the current item.
		service.onStartCommand(new Intent(ACTION + "URL", Uri.parse("http://localhost/x.mp3")), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://localhost/x.mp3", service.getCurrentItem().url);

		List<Intent> broadcasts = shadowOf(service.getApplication()).getBroadcastIntents();
		// Only the last STATE_CHANGED broadcast is kept, so it must report Playing with the URL
		// item. If none was sent, last stays null and the assertion throws NullPointerException.
		Intent last = null;
		for (Intent intent : broadcasts) {
			if ("com.mivorio.dev614192.app669766.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				last = intent;
			}
		}
		assertEquals("Playing", last.getStringExtra("com.mivorio.dev614192.app669766.extra.STATE"));
		assertEquals("http://localhost/x.mp3", ((AudioItem) last
				.getParcelableExtra("com.mivorio.dev614192.app669766.extra.CURRENT_ITEM")).url);
	}
}
