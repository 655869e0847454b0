package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static Audio196478 grantedScreen(Host host) {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio196478 screen = Robolectric.buildActivity(Audio196478.class).setup().get();
		LauncherScreenTest.rowTitles((RecyclerView) screen.findViewById(R.id.recycler));
		return screen;
	}

	@Test
	public void aLiveStreamIsRefusedWithItsToast() {
		Host host = new Host();
		Audio196478 screen = grantedScreen(host);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio196478/live", "Live");
		Playlist live = expander.addTracks(new String[] {"http://localhost:8000/"}, new String[] {"Radio"},
				new String[] {""}, new String[] {"stream"}).build();
		host.audioService.setPlaylist(live);
		try {
			java.lang.reflect.Field field = Audio196478.class.getDeclaredField("playlist");
			field.setAccessible(true);
			field.set(screen, live);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(3);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}
}
