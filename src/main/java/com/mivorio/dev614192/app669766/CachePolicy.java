/*
 * Answers the cache's policy questions with static checks: files are written and kept only while
 * external storage is mounted, and automatic downloading is always off.
 */
package com.mivorio.dev614192.app669766;

import android.os.Environment;

/**
 * When the cache may write files, keep them and download by itself.
 */
final class CachePolicy {
	static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Downloaded files count as cached only while the storage that holds them is there.
	 */
	static boolean keepFiles() {
		return isStorageReady();
	}

	/**
	 * Queued tracks wait to be asked for: no setting turns automatic downloads on.
	 */
	static boolean autoDownload() {
		return false;
	}
}
