/*
 * Holds one URL's cache record as plain mutable fields; empty() returns one shared instance, so a
 * change made to it is seen by every caller.
 */
package com.mivorio.dev614192.app669766;

/**
 * The cache's record of one URL: its status, download progress, file and whether the file is
 * complete.
 */
public class CacheItem {
	enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	Status state = Status.NONE;
	int progress;
	String filePath = "";
	boolean completed;

	static CacheItem empty() {
		return EMPTY;
	}
}
