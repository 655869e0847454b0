/*
 * IntentService that loads the cache map named by the FILENAME extra on its worker thread and
 * answers with a broadcast limited to this package. The file is read whole, decoded as UTF-8 JSON
 * and parsed by AudioCacheMap.fromJson. The map travels in the AUDIO_CACHE extra. Any failure
 * other than a missing file, such as bad JSON or an unknown state name, switches the action to
 * ERROR. Both results carry the file name so a receiver can match its request.
 */
package com.mivorio.dev614192.app669766;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap back from an app-private file: LOADED with the map (an empty one where
 * there is no file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	static final String PREFIX = "com.mivorio.dev614192.app669766.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap map;
			try {
				InputStream in = openFileInput(filename);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					// Reads in 4096-byte chunks until read returns -1, so a file of any length is
					// gathered whole before parsing.
					for (int n; (n = in.read(buffer)) != -1; ) {
						text.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				map = AudioCacheMap.fromJson(text.toString("UTF-8"));
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap();
			}
			done.putExtra(PREFIX + "extra.AUDIO_CACHE", map);
		} catch (Exception e) {
			e.printStackTrace();
			done.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
		}
		// Category, package and file name are added after the try, so the ERROR broadcast carries
		// them too.
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		done.putExtra(PREFIX + "extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
