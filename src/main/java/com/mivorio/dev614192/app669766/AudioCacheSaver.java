/*
 * IntentService that writes the map from the AUDIO_CACHE extra to the app-private file named by
 * FILENAME, as UTF-8 JSON, on its worker thread. MODE_PRIVATE replaces any earlier file. Any
 * exception, including a missing map extra, turns the result into ERROR. The stream is closed
 * either way.
 */
package com.mivorio.dev614192.app669766;

import android.app.IntentService;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Writes an AudioCacheMap to an app-private file and says how it went: SAVED or ERROR, with the
 * file's name.
 */
public class AudioCacheSaver extends IntentService {
	static final String PREFIX = "com.mivorio.dev614192.app669766.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(map.toJson().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		done.putExtra(PREFIX + "extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
