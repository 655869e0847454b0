/*
 * Fetches a SHOUTcast status page in a background task and turns its comma-separated body into a
 * ResolvedTrack. resolve downloads the page with ten-second connect and read timeouts and hands
 * the text to parse, which can also be called on its own. Any exception, including a malformed
 * number, reaches TrackInfoTask, which reports the empty result.
 */
package com.mivorio.dev614192.app669766;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast v1 server's status page, <stream URL>/7.html: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and the song title.
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {
	ShoutcastInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	ResolvedTrack resolve(String streamUrl) throws Exception {
		URL base = new URL(streamUrl);
		HttpURLConnection conn = (HttpURLConnection) new URL(base, "/7.html").openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// SHOUTcast only answers its status page to a browser.
		conn.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// A cancelled task stops reading and parses whatever has arrived so far.
			for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
				page.write(buffer, 0, n);
			}
			return parse(page.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	static ResolvedTrack parse(String page) {
		// Strips every tag, even across lines: <html><body>5,1,9,100,7,128,Band -
		// Song</body></html> leaves 5,1,9,100,7,128,Band - Song.
		String body = page.replaceAll("(?s)<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the title, so a body ending in Band - Song, Live
		// yields that whole text as values[6].
		String[] values = body.split(",", 7);
		if (values.length < 7) {
			// With fewer than seven fields the page is not a status line, and the shared empty
			// result is returned.
			return ResolvedTrack.empty();
		}
		ResolvedTrack track = new ResolvedTrack(values[6].trim());
		track.currentListeners = Integer.parseInt(values[0].trim());
		track.serverStatus = Integer.parseInt(values[1].trim());
		track.peakListeners = Integer.parseInt(values[2].trim());
		track.maxListeners = Integer.parseInt(values[3].trim());
		track.totalListeners = Integer.parseInt(values[4].trim());
		track.bitrate = Integer.parseInt(values[5].trim());
		return track;
	}
}
