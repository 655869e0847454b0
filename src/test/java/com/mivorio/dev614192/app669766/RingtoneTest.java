/*
 * Checks the Audio196478 screen's set-as-sound context actions. For each of ringtone, notification
 * and alarm, the chosen track is written to external storage, inserted into MediaStore with the
 * matching type flag and made that type's default. It also covers a live stream being refused and
 * a declined storage permission clearing the pending request. choose sends a context item whose
 * group picks the sound type and whose id picks the row, so the three int constants must match the
 * group ids the screen uses.
 */
package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Broadcasts whose action starts with this prefix come from SetRingtoneService; the
	 * declined-permission test expects none.
	 */
	private static final String PREFIX = "com.mivorio.dev614192.app669766.SetRingtoneService.";
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM = 3;

	private final Host host = new Host();

	/**
	 * External storage is reported as mounted in every test. The write permission is granted only
	 * on request, so the ungranted path can be tested.
	 */
	private Audio196478 screen(boolean storageGranted) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (storageGranted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		Audio196478 screen = Robolectric.buildActivity(Audio196478.class).setup().get();
		LauncherScreenTest.rowTitles((RecyclerView) screen.findViewById(R.id.recycler));
		return screen;
	}

	/**
	 * The row goes in as the item id and the sound type as its group. Idling the main looper runs
	 * whatever the selection posts.
	 */
	private static void choose(Activity screen, int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachTypesDefaultSoundPointsAtTheNewFile() {
		Audio196478 screen = screen(true);
		int[] groups = {RINGTONE, NOTIFICATION_SOUND, ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM};
		for (int i = 0; i < groups.length; i++) {
			// Group i is paired with row i, so the ringtone, notification sound and alarm come
			// from rows 0, 1 and 2.
			choose(screen, groups[i], i);
			host.deliverStartedIntents();
			// The type's default URI is queried for its file path and type flag. The flag must be
			// 1, and each written file must be 8044 bytes long.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
			Cursor row = screen.getContentResolver().query(uri,
					new String[] {MediaStore.MediaColumns.DATA, flags[i]}, null, null, null);
			assertTrue(row.moveToFirst());
			File file = new File(row.getString(0));
			assertEquals(1, row.getInt(1));
			row.close();
			assertEquals(8044, file.length());
		}
		// The alarm's default must point into external audio media.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM).toString()
				.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void aLiveStreamIsRefusedWithItsToast() {
		Audio196478 screen = screen(true);
		// A one-row playlist whose only track is typed stream is given to the service before a
		// second screen is built.
		Playlist live = new Playlist.PlaylistExpander("Audio196478/playlist_669766_614192_196478", "Live").addTracks(
				new String[] {"http://localhost:8000/"}, new String[] {"Radio"}, new String[] {""},
				new String[] {"stream"}).build();
		host.audioService.setPlaylist(live);
		// The service already plays this list, so the screen takes it over when it connects.
		Audio196478 liveScreen = Robolectric.buildActivity(Audio196478.class).setup().get();
		// Alarm on that stream row is refused with a toast. The external media table must have no
		// row afterwards, which is what the query's moveToFirst checks.
		choose(liveScreen, ALARM, 0);
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(screen.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
				.moveToFirst() ? "inserted" : null);
	}

	@Test
	public void decliningTheStorageRequestClearsThePendingAction() {
		Audio196478 screen = screen(false);
		// With the permission ungranted and a rationale required, the selection shows a dialog
		// instead of writing, and its negative button declines.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(screen, NOTIFICATION_SOUND, 0);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Write-settings access coming back later finds nothing left to do.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		host.deliverStartedIntents();
		// No broadcast from the ringtone service means no sound was set.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.noneMatch(b -> b.getAction().startsWith(PREFIX)));
	}
}
