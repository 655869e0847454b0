/*
 * Exercises Audio196481_PlaylistManager by calling onHandleIntent directly, with a local HTTP
 * server on the thread side that serves an RSS feed. Each request carries a file name and the ids
 * of the Audio196481 track arrays as extras. The manager reports each outcome as a broadcast whose
 * action names it, with a STATUS extra holding a PlaylistStatus name, and it keeps its playlist
 * where the static getPlaylist and setPlaylist reach it. Two latches let a test hold the feed
 * response open, so a CANCEL can arrive while the fetch is in flight. The last two tests run the
 * podcast screen end to end against the same feed.
 */
package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.mivorio.dev614192.app669766.";
	private static final String ACTION = PREFIX + "Audio196481.PlaylistManager.action.";
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

	/**
	 * Builds an RSS 2.0 channel with one item per name. Each item has the description "About "
	 * plus the name and an audio/mpeg enclosure on the test server whose path is the lower-cased
	 * name plus .mp3; for example, "Two" gives two.mp3.
	 */
	private static String feed(String... episodes) {
		StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Test</title>");
		for (String episode : episodes) {
			feed.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
					.append("</description><enclosure url=\"http://localhost:8765/").append(episode.toLowerCase())
					.append(".mp3\" type=\"audio/mpeg\"/></item>");
		}
		return feed.append("</channel></rss>").toString();
	}

	private HttpServer server;
	/**
	 * Counted down when the server thread enters the feed handler, so a test can wait until the
	 * manager's request has actually arrived.
	 */
	private final CountDownLatch feedRequested = new CountDownLatch(1);
	/**
	 * Lets a held feed response go on. The After method counts it down so a blocked handler always
	 * returns.
	 */
	private final CountDownLatch releaseFeed = new CountDownLatch(1);
	/**
	 * volatile because the server thread reads it while the test thread sets it.
	 */
	private volatile boolean holdFeed;
	/**
	 * Replaced between requests by a test while the server thread reads it, hence volatile.
	 */
	private volatile String feed = feed("One", "Two");
	private Audio196481_PlaylistManager manager;

	@Before
	public void serveFeed() throws Exception {
		// Audio196481's arrays name this feed.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		// Runs on the server's thread. It signals feedRequested before any waiting, then blocks on
		// releaseFeed only when holdFeed is set.
		server.createContext("/feed.xml", exchange -> {
			feedRequested.countDown();
			if (holdFeed) {
				try {
					releaseFeed.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// The length sent in the headers is the UTF-8 byte count, so it matches the body even
			// for non-ASCII titles.
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			} catch (java.io.IOException ignored) {
				// the client went away
			}
		});
		server.start();
		// The service is only created, never started. Tests call onHandleIntent themselves, so the
		// work runs on the test thread except in the cancel test.
		manager = Robolectric.buildService(Audio196481_PlaylistManager.class).create().get();
	}

	@After
	public void stopServer() {
		// Releasing the latch first lets a handler still held in the cancel test finish instead of
		// waiting on a latch nobody will count down.
		releaseFeed.countDown();
		server.stop(0);
	}

	/**
	 * Every action gets the same extras. The action and extra names are built from the manager's
	 * prefixes, so a change there must be matched here.
	 */
	private Intent request(String action) {
		Intent intent = new Intent(ACTION + action);
		intent.putExtra(EXTRA + "FILENAME", "test_playlist.json");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio196481_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio196481_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio196481_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio196481_track_types);
		return intent;
	}

	/**
	 * An empty playlist titled Podcast in folder Audio196481; EXPAND fills it from the feed.
	 */
	private static Playlist shell() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio196481/list", "Podcast");
		return expander.build();
	}

	/**
	 * Returns the most recent broadcast. It throws IndexOutOfBoundsException if nothing has been
	 * broadcast yet.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(manager.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static List<String> titles(Playlist playlist) {
		String[] titles = new String[playlist.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = playlist.getItem(i).title;
		}
		return Arrays.asList(titles);
	}

	@Test
	public void expandFetchesTheFeedAndSaveWritesWhatLoadReadsBack() {
		Audio196481_PlaylistManager.setPlaylist(shell());
		manager.onHandleIntent(request("EXPAND"));
		assertEquals(PREFIX + "Audio196481.PlaylistManager.broadcast.PLAYLIST_EXPANDED", lastBroadcast().getAction());
		Playlist expanded = Audio196481_PlaylistManager.getPlaylist();
		assertEquals(Arrays.asList("One", "Two"), titles(expanded));
		assertEquals("http://localhost:8765/two.mp3", expanded.getUrl(1));
		// Moving the current index to 1 before SAVE lets LOAD prove the index is written and read
		// back.
		expanded.setCurrentIndex(1);

		manager.onHandleIntent(request("SAVE"));
		assertEquals(PREFIX + "Audio196481.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		assertEquals(PlaylistStatus.SAVED, Audio196481_PlaylistManager.getStatus(manager));

		// Clearing the static playlist ensures LOAD really reads the file instead of leaving the
		// expanded list in place.
		Audio196481_PlaylistManager.setPlaylist(null);
		manager.onHandleIntent(request("LOAD"));
		assertEquals(PREFIX + "Audio196481.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		// After a load the status is FRESH, not the SAVED left by the save before it.
		assertEquals(PlaylistStatus.FRESH, Audio196481_PlaylistManager.getStatus(manager));
		Playlist loaded = Audio196481_PlaylistManager.getPlaylist();
		assertEquals(Arrays.asList("One", "Two"), titles(loaded));
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(loaded.isSameAs(expanded));
	}

	@Test
	public void loadOfAMissingOrStaleFileIsNotLoaded() throws Exception {
		// No file has been written in this test yet, so LOAD reports NOT_FOUND.
		manager.onHandleIntent(request("LOAD"));
		assertEquals(PREFIX + "Audio196481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		// The file is saved, then 5 ms pass while the maximum age is 1 ms. The file is therefore
		// older than allowed and LOAD reports STALE.
		new Playlist.PlaylistFile(shell()).save(manager, "test_playlist.json");
		Thread.sleep(5);
		Intent load = request("LOAD");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		manager.onHandleIntent(load);
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsAnExpansionThatIsRunning() throws Exception {
		holdFeed = true;
		Audio196481_PlaylistManager.setPlaylist(shell());
		// EXPAND runs on its own thread because the held handler blocks its fetch. Waiting on
		// feedRequested makes CANCEL arrive only once that fetch is in flight.
		Thread worker = new Thread(() -> manager.onHandleIntent(request("EXPAND")));
		worker.start();
		feedRequested.await();
		// CANCEL goes through onStartCommand on the test thread while the worker is still inside
		// onHandleIntent.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
		// The timeout keeps a missed cancel from hanging the run; the assertions below then fail
		// instead.
		worker.join(10000);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio196481_PlaylistManager.getStatus(manager));
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		// A cancelled expansion leaves the empty Podcast shell as the playlist.
		assertEquals("Podcast", Audio196481_PlaylistManager.getPlaylist().title);
		assertEquals(0, Audio196481_PlaylistManager.getPlaylist().size());
	}

	@Test
	public void thePodcastScreensFirstStartExpandsAndShowsTheEpisodes() {
		// With no saved file, the screen's first start fetches the feed, shows both episodes and
		// leaves the status SAVED once the started intents are delivered.
		Host host = new Host();
		Audio196481 screen = Robolectric.buildActivity(Audio196481.class).setup().get();
		host.deliverStartedIntents();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(Arrays.asList("One", "Two"), LauncherScreenTest.rowTitles(list));
		assertEquals(PlaylistStatus.SAVED, Audio196481_PlaylistManager.getStatus(screen));
		assertNull(shadowOf(screen).getNextStartedService());
	}

	@Test
	public void aRefreshWhileAnEpisodePlaysKeepsThatEpisodeAndWhatFollowsIt() {
		// The first feed has three episodes. After row 1, Two, starts playing, the next feed puts
		// Zero in front.
		feed = feed("One", "Two", "Three");
		Host host = new Host();
		Audio196481 screen = Robolectric.buildActivity(Audio196481.class).setup().get();
		host.deliverStartedIntents();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		LauncherScreenTest.rowTitles(list);
		list.getChildAt(1).performClick();
		host.deliverStartedIntents();
		assertEquals("Two", host.audioService.player.item.title);

		feed = feed("Zero", "One", "Two", "Three");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.deliverStartedIntents();
		// After the refresh the playing episode keeps its identity although its row moved from 1
		// to 2. The next completion then plays Three, the episode after it in the new list.
		assertEquals(Arrays.asList("Zero", "One", "Two", "Three"), LauncherScreenTest.rowTitles(list));
		assertEquals("Two", host.audioService.getCurrentItem().title);
		assertTrue(list.getChildAt(2).isActivated());
		host.audioService.onCompletion(host.audioService.player);
		host.deliverStartedIntents();
		assertEquals("Three", host.audioService.player.item.title);
	}
}
