/*
 * Drives AudioCacheService against a local HTTP server and checks its broadcasts, item states and
 * files. The server answers any .html path with 20 bytes of text/html and every other path with
 * 3000 bytes of audio/wav, which lets one download succeed and another fail on content type.
 * AsyncTasks run inline on the calling thread, and settle drains the main looper and the intents
 * started through the Host, so each request finishes before its assertions. Results are read from
 * the application's recorded broadcasts, newest first.
 */
package com.mivorio.dev614192.app669766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String PREFIX = "com.mivorio.dev614192.app669766.";

	private HttpServer server;
	private String base;
	private Host host;
	private AudioCacheService cache;

	@Before
	public void serve() throws Exception {
		// Port 0 asks for any free port; the port actually bound goes into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = new byte[page ? 20 : 3000];
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
			// The length is sent with the headers, so the body is not chunked.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Storage is reported as mounted so the cache's external storage counts as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Running tasks inline takes thread timing out of the tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = new Host();
		// The test uses the Host's instance, the same one that screens bind to.
		cache = host.cacheService;
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void settle() {
		// Idles first so posted work can start services, delivers those intents, then idles again
		// for the broadcasts and callbacks they post.
		shadowOf(Looper.getMainLooper()).idle();
		host.deliverStartedIntents();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastCacheIntent() {
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// Searches from the newest broadcast and skips STATUS_CHANGE ones; returns null when no
		// other cache broadcast was sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			String action = sent.get(i).getAction();
			if (action.startsWith(PREFIX + "AudioCache.broadcast.") && !action.endsWith("STATUS_CHANGE")) {
				return sent.get(i);
			}
		}
		return null;
	}

	private String lastCacheBroadcast() {
		Intent last = lastCacheIntent();
		// Keeps the text after the prefix, so a DOWNLOADED broadcast gives DOWNLOADED.
		return last == null ? null : last.getAction().substring((PREFIX + "AudioCache.broadcast.").length());
	}

	private void download(String url) {
		Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD");
		intent.putExtra(PREFIX + "extra.FROM_URI", url);
		// The service is called directly with start id 1 rather than through startService.
		cache.onStartCommand(intent, 0, 1);
		settle();
	}

	@Test
	public void aDownloadIsCachedAndASecondRequestFindsIt() {
		// The first request downloads all 3000 bytes into a file whose name ends with _track.wav.
		download(base + "track.wav");
		assertEquals("DOWNLOADED", lastCacheBroadcast());
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(base + "track.wav"));
		File file = new File(cache.getFilePath(base + "track.wav"));
		assertEquals(3000, file.length());
		assertTrue(file.getName().endsWith("_track.wav"));

		// A repeated request finds the file, broadcasts ALREADY_IN_CACHE and leaves the item READY
		// rather than DOWNLOADED.
		download(base + "track.wav");
		assertEquals("ALREADY_IN_CACHE", lastCacheBroadcast());
		assertEquals(CacheItem.Status.READY, cache.getStatus(base + "track.wav"));
	}

	@Test
	public void anUnacceptableTypeEndsInError() {
		// The text/html response is refused: the ERROR broadcast names the URL and the content
		// type, and no file is left behind.
		download(base + "page.html");
		assertEquals("ERROR", lastCacheBroadcast());
		assertEquals(base + "page.html", lastCacheIntent().getStringExtra(PREFIX + "extra.FILE"));
		assertEquals("Unacceptable content type text/html", lastCacheIntent().getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.Status.ERROR, cache.getStatus(base + "page.html"));
		assertFalse(new File(cache.getFilePath(base + "page.html")).exists());
	}

	@Test
	public void deleteRemovesTheFileAndMakesTheItemReadyAgain() {
		download(base + "track.wav");
		String path = cache.getFilePath(base + "track.wav");
		Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE");
		delete.putExtra(PREFIX + "extra.FROM_URI", base + "track.wav");
		// Deleting removes the file and resets the item to READY, so isDownloaded turns false.
		cache.onStartCommand(delete, 0, 2);
		settle();
		assertEquals("DELETED", lastCacheBroadcast());
		assertFalse(new File(path).exists());
		assertEquals(CacheItem.Status.READY, cache.getStatus(base + "track.wav"));
		assertFalse(cache.isDownloaded(base + "track.wav"));
	}

	@Test
	public void aSavedMapLoadsBackAndAnotherFileIsLoadedOnlyAfterTheSave() {
		// Loading a.dat first gives the cache a current map to save later.
		cache.queuePlayback("a.dat");
		settle();
		assertEquals("LOADED", lastCacheBroadcast());
		download(base + "track.wav");
		// Progress 77 is set so the test can check that the reload restores it.
		cache.setProgress(base + "track.wav", 77);

		// Only broadcasts sent from here on are examined for the save and load order.
		int before = shadowOf(host.app).getBroadcastIntents().size();
		cache.queuePlayback("b.dat");
		settle();
		List<String> order = new ArrayList<String>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents().subList(before,
				shadowOf(host.app).getBroadcastIntents().size())) {
			if (intent.getAction().matches(".*AudioCache.broadcast.(SAVED|LOADED)")) {
				// replaceAll drops everything up to the last dot, so an entry reads, for example,
				// SAVED a.dat.
				order.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(PREFIX + "extra.FILENAME"));
			}
		}
		// a.dat must be saved before b.dat is loaded, and b.dat holds no entry for the track.
		assertEquals("[SAVED a.dat, LOADED b.dat]", order.toString());
		assertFalse(cache.hasItem(base + "track.wav"));

		// Loading a.dat again restores the item's state, progress, completed flag and file.
		cache.queuePlayback("a.dat");
		settle();
		CacheItem item = cache.getItem(base + "track.wav");
		assertEquals(CacheItem.Status.DOWNLOADED, item.state);
		assertEquals(77, item.progress);
		assertTrue(item.completed);
		assertEquals(3000, new File(item.filePath).length());
	}

	@Test
	public void theListScreenBringsCacheEntriesInLineWithFilesAndPlaybackWhenTheCacheConnects() {
		org.robolectric.android.controller.ActivityController<Audio196478> controller =
				org.robolectric.Robolectric.buildActivity(Audio196478.class).setup();
		settle();
		android.support.v7.widget.RecyclerView list = controller.get().findViewById(R.id.recycler);
		LauncherScreenTest.rowTitles(list);
		// Clicking the first row starts playback, which leaves tone_a.wav as the entry later
		// expected to be PLAYING.
		list.getChildAt(0).performClick();
		settle();
		// These entries are put out of line with reality: tone_c.wav claims to be playing and
		// tone_e.wav claims to be complete.
		cache.setState("tone_c.wav", CacheItem.Status.PLAYING);
		cache.setCompleted("tone_e.wav", true);
		// Cycling the activity through pause and resume reconnects it to the cache, which is when
		// the entries are brought back in line.
		controller.pause().stop().start().resume();
		settle();
		// Afterwards only the track actually playing stays PLAYING, tone_c.wav drops to STOPPED
		// and tone_e.wav loses its completed flag.
		assertEquals(CacheItem.Status.PLAYING, cache.getStatus("tone_a.wav"));
		assertEquals(CacheItem.Status.STOPPED, cache.getStatus("tone_c.wav"));
		assertFalse(cache.getItem("tone_e.wav").completed);
	}

	@Test
	public void theScreensCacheMenuGroupsDownloadAndDeleteThroughTheBoundService() throws Exception {
		// Writes a one-episode playlist to the file the Audio196481 screen loads at start.
		Playlist episodes = new Playlist.PlaylistExpander("Audio196481/playlist_669766_614192_196481", "Podcast")
				.addTracks(new String[] {base + "one.wav"}, new String[] {"One"}, new String[] {""}, new String[] {"url"})
				.build();
		new Playlist.PlaylistFile(episodes).save(host.app, "Audio196481_playlist.json");
		Audio196481 screen = org.robolectric.Robolectric.buildActivity(Audio196481.class).setup().get();
		settle();
		// Only the group id is set, because the screen picks the action by group.
		org.robolectric.fakes.RoboMenuItem cacheAndPlay = new org.robolectric.fakes.RoboMenuItem(0);
		cacheAndPlay.setGroupId(11);
		screen.onContextItemSelected(cacheAndPlay);
		settle();
		// Group 11 leads to a finished download and a last broadcast with AUTOPLAY true.
		assertTrue(cache.isDownloaded(base + "one.wav"));
		assertTrue(shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1)
				.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		org.robolectric.fakes.RoboMenuItem delete = new org.robolectric.fakes.RoboMenuItem(0);
		delete.setGroupId(19);
		// Group 19 deletes through the same bound service and ends in DELETED.
		screen.onContextItemSelected(delete);
		settle();
		assertEquals("DELETED", lastCacheBroadcast());
	}
}
