/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads the item, the asset folder and the ringtone type from extras named under
 * PREFIX, then opens the audio from the app's assets or from its URL. It stores the audio through
 * the media store and sets the stored entry as that type's default sound. copy moves the bytes and
 * closes both streams. Every outcome ends in exactly one broadcast, limited to this package.
 */
package com.mivorio.dev614192.app669766;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it that type's default sound; broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "com.mivorio.dev614192.app669766.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type defaults to ringtone; any type other than alarm or notification is filed
		// under Ringtones.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			String name = item.url.substring(item.url.lastIndexOf('/') + 1);
			InputStream in = item.isAsset()
					? getAssets().open(item.assetPath(folder))
					: new URL(item.url).openStream();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Only a .wav ending picks audio/x-wav; every other name is labelled audio/mpeg.
			values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
			// Only the flag that matches the chosen type is true, and IS_MUSIC is false, so the
			// entry is listed as that one kind of sound.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file in the shared folder, and the track is written
				// through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("The media store did not take " + name);
				}
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				// Before Android Q the file is written to the public folder first and then
				// registered by its absolute path in DATA.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The mkdirs result is not checked; a folder that cannot be made surfaces as an
				// IOException from FileOutputStream.
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (uri == null) {
					throw new IOException("The media store did not take " + file);
				}
			}
			// This is reached only when one of the two paths produced a URI, which is returned to
			// receivers as a string extra.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result.putExtra(PREFIX + "URI", uri.toString());
		} catch (IOException | RuntimeException e) {
			result.setAction(PREFIX + "ERROR");
			// String.valueOf turns a null message into the text null.
			result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Setting the package limits the broadcast to receivers in this app.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// Reads in 8 KiB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Both streams are closed even when reading or writing throws.
			in.close();
			out.close();
		}
	}
}
