/*
 * Checks that the launcher screen lists exactly the titles in its track-title array, and that the
 * bound audio service's playlist has the same number of tracks. The other tests in the package
 * reuse rowTitles to lay out a list before they click or inspect its rows.
 */
package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {
	/**
	 * Measures and lays out the list at 1080 by 1920 so the RecyclerView creates its child rows,
	 * then reads each row's android.R.id.text1. Only rows created by that layout are returned, so
	 * a list longer than the screen gives just its first rows. A row without that TextView makes
	 * the cast or getText throw.
	 */
	static List<String> rowTitles(RecyclerView list) {
		list.measure(1080, 1920);
		list.layout(0, 0, 1080, 1920);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return titles;
	}

	@Test
	public void launcherScreenShowsTheTracksOfItsArrays() {
		// The Application that Robolectric built must be the manifest's MivorioApplication.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
		Host host = new Host();
		Audio196478 screen = Robolectric.buildActivity(Audio196478.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		String[] titles = screen.getResources().getStringArray(R.array.Audio196478_track_titles);
		assertArrayEquals(titles, rowTitles(list).toArray());
		// The bound service takes the screen's list.
		assertEquals(titles.length, host.audioService.getPlaylist().size());
	}
}
