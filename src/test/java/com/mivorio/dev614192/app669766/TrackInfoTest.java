/*
 * Tests the track-info dialog that the context item in group 6 opens for a row. A local HTTP
 * server serves the comma-separated status page read for the live entry. setUp makes AsyncTask
 * work run inline, so a lookup finishes during the looper idle that follows the menu selection.
 * Two tests swap in an executor that drops tasks, leaving the lookup pending. infoDialog returns
 * the latest dialog's scroll view, and shown requires both a section's heading and its text to be
 * visible.
 */
package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The row of Audio196478's list that holds Live radio. The server's port and path must match
	 * that entry.
	 */
	private static final int LIVE_ROW = 3;
	private HttpServer server;
	/**
	 * Replaced by a test before the dialog opens while the server thread reads it, hence volatile.
	 */
	private volatile String statusPage = "<html><body>3,1,5,32,2,128,Song Title</body></html>";
	private Host host;

	@Before
	public void serveStatusPage() throws Exception {
		// Audio196478's live entry is on this port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Background work runs at once on the submitting thread, so the lookup is already finished
		// when the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = new Host();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Builds the screen, lays out its rows, selects the info item for the given row, then idles so
	 * the result reaches the dialog.
	 */
	private static <T extends Activity> T openTrackInfo(Class<T> screenClass, int row) {
		T screen = Robolectric.buildActivity(screenClass).setup().get();
		LauncherScreenTest.rowTitles((RecyclerView) screen.findViewById(R.id.recycler));
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static View infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must still be showing. Its scrollview is the root that section views
		// are looked up from.
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.scrollview);
	}

	private static String text(View dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Section ids are found by name with _heading and _text suffixes. For a section with no such
	 * ids, getIdentifier returns 0 and the lookup finds no view, so this throws instead of
	 * returning false.
	 */
	private static boolean shown(View dialog, String section) {
		int heading = dialog.getResources().getIdentifier(section + "_heading", "id", "com.mivorio.dev614192.app669766");
		int text = dialog.getResources().getIdentifier(section + "_text", "id", "com.mivorio.dev614192.app669766");
		return dialog.findViewById(heading).getVisibility() == View.VISIBLE
				&& dialog.findViewById(text).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aLiveStreamShowsItsServersStatusAndOnlySectionsWithText() {
		openTrackInfo(Audio196478.class, LIVE_ROW);
		View dialog = infoDialog();
		// The title is the track title, a blank line, then the song from the status page. The
		// page's numeric fields become the five lines expected below.
		assertEquals("Live radio\n\nSong Title", text(dialog, R.id.title_text));
		assertEquals("Server is online\nListeners: 3 of 2\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps",
				text(dialog, R.id.shoutcast_text));
		assertTrue(shown(dialog, "shoutcast"));
		// Description shows because the live entry has one; artist, album and year stay hidden
		// because the lookup gave none.
		assertTrue(shown(dialog, "description"));
		assertFalse(shown(dialog, "artist"));
		assertFalse(shown(dialog, "album"));
		assertFalse(shown(dialog, "year"));
	}

	@Test
	public void anUnreadableStatusPageGivesTheEmptyResult() {
		// A body without the comma fields leaves the title as the bare track title and hides the
		// status section. The description still comes from the track arrays.
		statusPage = "<html><body>not a status</body></html>";
		openTrackInfo(Audio196478.class, LIVE_ROW);
		View dialog = infoDialog();
		assertEquals("Live radio", text(dialog, R.id.title_text));
		assertFalse(shown(dialog, "shoutcast"));
		assertEquals("A live stream from the local SHOUTcast server.", text(dialog, R.id.description_text));
	}

	@Test
	public void anAssetShowsItsMetadata() {
		// The host's part: what the device's media framework would read from the asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning fork");
		openTrackInfo(Audio196478.class, 0);
		assertEquals("Tone A\n\nTuning fork - A", text(infoDialog(), R.id.title_text));
	}

	@Test
	public void aUrlShowsItsMetadata() throws Exception {
		String url = "http://127.0.0.1:8000/episode.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode");
		// A single url-typed episode is saved under the screen's playlist file before the screen
		// starts, and it becomes row 0 in the list.
		Playlist episodes = new Playlist.PlaylistExpander("Audio196481/playlist_669766_614192_196481", "Podcast")
				.addTracks(new String[] {url}, new String[] {"One"}, new String[] {"First"}, new String[] {"url"}).build();
		new Playlist.PlaylistFile(episodes).save(host.app, "Audio196481_playlist.json");
		Audio196481 screen = Robolectric.buildActivity(Audio196481.class).setup().get();
		host.deliverStartedIntents();
		LauncherScreenTest.rowTitles((RecyclerView) screen.findViewById(R.id.recycler));
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = infoDialog();
		assertEquals("One\n\nEpisode", text(dialog, R.id.title_text));
		assertEquals("First", text(dialog, R.id.description_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() {
		// The lookup is left waiting in the background.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		Audio196478 screen = openTrackInfo(Audio196478.class, LIVE_ROW);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Cancelling the progress dialog must clear both the screen's task field and its dialog
		// field, and close the dialog.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen.trackInfoTask);
		assertNull(screen.gettingTrackInfo);
		assertFalse(progress.isShowing());
	}

	@Test
	public void aLookupInProgressRestartsAfterARotation() {
		// The first lookup is held pending so it is still in progress when state is saved. The
		// executor is made inline again before the rotated screen is built, so the restarted
		// lookup completes.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		org.robolectric.android.controller.ActivityController<Audio196478> controller =
				Robolectric.buildActivity(Audio196478.class).setup();
		RoboMenuItem item = new RoboMenuItem(LIVE_ROW);
		item.setGroupId(6);
		controller.get().onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
		android.os.Bundle saved = new android.os.Bundle();
		controller.saveInstanceState(saved);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio196478 rotated = Robolectric.buildActivity(Audio196478.class).setup(saved).get();
		// The system shows the managed progress dialog again (Robolectric keeps no managed dialogs).
		rotated.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		// The rotated screen's dialog shows the same title and song as a lookup that finished
		// normally.
		assertEquals("Live radio\n\nSong Title", text(infoDialog(), R.id.title_text));
	}
}
