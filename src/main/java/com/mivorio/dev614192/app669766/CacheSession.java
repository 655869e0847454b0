/*
 * Per-URL view of the cache: readers look up items, status and paths by URL, and writers update
 * progress, state, file path and completion, with a listener told of status changes.
 */
package com.mivorio.dev614192.app669766;

/**
 * The cache of downloaded tracks, one CacheItem for each URL.
 */
interface CacheSession {
	void setListener(CacheListener listener);

	boolean hasItem(String fromUrl);

	boolean isDownloaded(String fromUrl);

	CacheItem.Status getStatus(String fromUrl);

	CacheItem getItem(String fromUrl);

	String getCachePath();

	String getFilePath(String fromUrl);

	String getTempPath(String fromUrl);

	String createFilePath(String fromUrl);

	void setProgress(String fromUrl, int progress);

	/**
	 * Sets progress and state in one call.
	 */
	void setItemState(String fromUrl, int progress, CacheItem.Status state);

	void setState(String fromUrl, CacheItem.Status state);

	void setFilePath(String fromUrl, String filePath);

	void setCompleted(String fromUrl, boolean completed);
}
