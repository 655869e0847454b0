/*
 * Drives the Audio196478 screen through row taps, transport buttons, menus and a saved state, and
 * checks both the screen and the host's audio service after each step. Every test starts from the
 * fresh screen built in startScreen. Every action is followed by settle, so started intents are
 * delivered and main-thread work has run before anything is asserted. The titles checked come from
 * the screen's track arrays: row 0 is Tone A, row 1 is Tone C and the last row is Live radio, so
 * reordering those arrays changes what each tap plays.
 */
package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	private ActivityController<Audio196478> controller;
	private Audio196478 screen;
	private RecyclerView list;

	/**
	 * rowTitles is called only for its layout, so the list has child rows to click in every test.
	 */
	@Before
	public void startScreen() {
		host = new Host();
		controller = Robolectric.buildActivity(Audio196478.class).setup();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		LauncherScreenTest.rowTitles(list);
	}

	/**
	 * The two steps run in this order: first the intents started so far are handed to the host's
	 * deliverStartedIntents, then the main looper runs everything posted to it. Assertions made
	 * before both steps could see a half-updated screen or service.
	 */
	private void settle() {
		host.deliverStartedIntents();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The view is looked up on every call, and the screen is settled before returning, so the next
	 * assertion sees the finished state.
	 */
	private void click(int viewId) {
		screen.findViewById(viewId).performClick();
		settle();
	}

	private String shownTitle() {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void tappingARowPlaysThatTrackAndMarksItCurrent() {
		list.getChildAt(0).performClick();
		settle();
		// A second row, tapped while the first plays, takes over the player.
		list.getChildAt(1).performClick();
		settle();
		assertTrue(host.audioService.isPlaying());
		assertEquals("Tone C", host.audioService.getCurrentItem().title);
		assertEquals("Tone C", host.audioService.player.item.title);
		assertEquals("Tone C", shownTitle());
		assertEquals("Tone C", shadowOf(host.audioService).getLastForegroundNotification()
				.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
		// The list is laid out again before the activated flags are read, so the rows reflect the
		// new current track.
		LauncherScreenTest.rowTitles(list);
		assertTrue(list.getChildAt(1).isActivated());
		assertFalse(list.getChildAt(0).isActivated());
		// The total time is shown as minutes and seconds; here it is 0:01.
		assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		// While the service plays, pause is visible and play is gone. The paused case in the next
		// test checks the reverse.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void controlsPausePlayAndMoveThroughTheServiceWhenItPlaysThisList() {
		// Starting from row 0 (Tone A), next goes to Tone C and prev goes back to Tone A, so the
		// service moves in the screen's row order.
		list.getChildAt(0).performClick();
		settle();
		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The elapsed time blinks while paused.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		click(R.id.next);
		assertEquals("Tone C", host.audioService.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone A", host.audioService.getCurrentItem().title);
	}

	@Test
	public void withoutTheServiceNextAndPreviousMoveTheListsOwnCursor() {
		// With no playlist in the service, next and prev act on the screen's own cursor. The
		// expected rows show that the cursor starts before row 0: two nexts end on row 1, and one
		// prev returns to row 0.
		host.audioService.setPlaylist(null);
		click(R.id.next);
		click(R.id.next);
		assertEquals(1, currentRow());
		click(R.id.prev);
		assertEquals(0, currentRow());
	}

	/**
	 * Lays the list out again, then returns the index of the first activated row, or -1 when none
	 * is activated. Only rows that layout created are searched.
	 */
	private int currentRow() {
		LauncherScreenTest.rowTitles(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).isActivated()) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void theEndOfATrackMovesOnAndTheLastOneStops() {
		// Tapping the second-to-last row means one completion reaches the last row, Live radio. A
		// second completion runs past the end and stops the service.
		list.getChildAt(list.getChildCount() - 2).performClick();
		settle();
		// Calling onCompletion with the service's own player runs the end-of-track path without
		// playing the track through.
		host.audioService.onCompletion(host.audioService.player);
		settle();
		assertTrue(host.audioService.isPlaying());
		assertEquals("Live radio", host.audioService.player.item.title);
		assertEquals("Live radio", shownTitle());
		host.audioService.onCompletion(host.audioService.player);
		settle();
		assertTrue(host.audioService.isStopped());
		// Once stopped, the screen's title is empty.
		assertEquals("", shownTitle());
	}

	@Test
	public void shuffleAndRepeatIndicatorsCycleAndPersistAndReachTheService() {
		list.getChildAt(0).performClick();
		settle();
		// Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
		// starting from OFF.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		// The shuffle mode is stored by its enum name under PLAYLIST_MODE, in a preference file
		// named after AudioActivity rather than after the screen class.
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.mivorio.dev614192.app669766.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		// The repeat-all menu item sets the mode directly instead of cycling it.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

		// Re-preparing the options menu after the submenu opens must check the items that match
		// the service's current modes.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode);
		android.view.Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		list.getChildAt(1).performClick();
		settle();
		// The share item sends ACTION_SEND with "Listening to " followed by the playing title.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));

		// A context item in group 4 shares the row given by its id, here row 3, Live radio. Its
		// text also carries the stream address after the title.
		RoboMenuItem rowShare = new RoboMenuItem(3);
		rowShare.setGroupId(4);
		screen.onContextItemSelected(rowShare);
		assertEquals("Listening to Live radio http://localhost:8000/stream",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("There is no current track", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopFromTheMenuStopsTheService() {
		list.getChildAt(1).performClick();
		settle();
		// Stop from the options menu is settled before checking, because the service changes state
		// only after the posted work has run.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		settle();
		assertTrue(host.audioService.isStopped());
	}

	@Test
	public void savedStateSurvivesARotation() {
		list.getChildAt(1).performClick();
		settle();
		// The shown title is saved under StatusText. A new screen set up from that bundle shows it
		// again before any service work is delivered.
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		assertEquals("Tone C", saved.getString("StatusText"));
		Audio196478 rotated = Robolectric.buildActivity(Audio196478.class).setup(saved).get();
		assertEquals("Tone C", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
	}
}
