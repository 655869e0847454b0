/*
 * Holds a track lookup's result: a song title that is never null, plus SHOUTcast server counters
 * that the lookup tasks fill in after construction.
 */
package com.mivorio.dev614192.app669766;

/**
 * What a lookup found for a track: its song title and, for a SHOUTcast stream, the server's
 * status.
 */
public class ResolvedTrack {
	private static final ResolvedTrack EMPTY = new ResolvedTrack("");

	private final String songTitle;
	/**
	 * 1 while the stream's source is online, 0 while it is not.
	 */
	int serverStatus;
	int currentListeners;
	int totalListeners;
	int peakListeners;
	int maxListeners;
	/**
	 * In kbps.
	 */
	int bitrate;

	ResolvedTrack(String songTitle) {
		// A null title becomes an empty string, so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The one result that means nothing was found; it is compared by reference.
	 */
	static ResolvedTrack empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
