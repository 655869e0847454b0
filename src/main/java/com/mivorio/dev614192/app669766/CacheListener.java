/*
 * Callback told each time a cached file's status changes.
 */
package com.mivorio.dev614192.app669766;

interface CacheListener {
	void onStateChanged(String file, CacheItem.Status status);
}
