/*
 * Download requests queue on the IntentService worker thread and run one after another, while
 * CANCEL intents are also noted at once in onStartCommand, on the main thread, in a synchronized
 * set shared with the worker. Each download writes to a .part file, renames it over the target
 * only when complete, and reports every outcome through broadcast().
 */
package com.mivorio.dev614192.app669766;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
	static final String PREFIX = "com.mivorio.dev614192.app669766.";

	/**
	 * Holds the FROM_URI of each pending cancel; it is written on the main thread and read on the
	 * worker thread, so it is synchronized.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is seen at once, while the worker is still downloading.
		if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		// When the CANCEL intent itself reaches the queue, any entry still in the set is dropped,
		// so a cancel that matched no running download does not stop a later download of the same
		// URI.
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
		boolean overwrite = intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false);
		ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
		File target = new File(toPath);
		// For example, toPath "/x/a.mp3" writes to "/x/a.mp3.part", so the target never holds a
		// partial file.
		File temp = new File(toPath + ".part");
		try {
			// An existing target counts as done unless OVERWRITE is set; no connection is opened.
			if (target.exists() && !overwrite) {
				broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
				return;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				conn.setRequestProperty("Accept", accept);
			}
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			try {
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code);
				}
				String type = conn.getContentType();
				// Parameters are cut off, so "audio/mpeg; charset=x" is checked as "audio/mpeg"; a
				// missing content type is checked as "".
				String mime = type != null ? type.split(";")[0].trim() : "";
				if (refused != null && refused.contains(mime)) {
					throw new IOException("Unacceptable content type " + mime);
				}
				broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
				target.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						// Checked after each read, so a cancel takes effect within one 8192-byte
						// buffer; remove() also consumes the entry.
						if (cancelled.remove(fromUri)) {
							// Closed before the delete so the partial file is released; the close
							// in finally then has no further effect.
							out.close();
							temp.delete();
							broadcast("CANCELLED", fromUri, toPath, autoplay, null);
							return;
						}
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				conn.disconnect();
			}
			// Rename replaces the target only after the whole body is written and the stream
			// closed.
			if (!temp.renameTo(target)) {
				throw new IOException("Unable to write " + toPath);
			}
			broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
		} catch (IOException | RuntimeException e) {
			temp.delete();
			broadcast("ERROR", fromUri, toPath, autoplay, e.getMessage());
		}
	}

	private void broadcast(String what, String fromUri, String toPath, boolean autoplay, String message) {
		// For example, what "DOWNLOADED" gives the action PREFIX +
		// "FileDownloader.broadcast.DOWNLOADED".
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
		intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
		intent.putExtra(PREFIX + "extra.AUTOPLAY", autoplay);
		if (message != null) {
			intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		}
		sendBroadcast(intent);
	}
}
