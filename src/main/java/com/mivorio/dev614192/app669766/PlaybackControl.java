/*
 * Extends MediaPlayer with flags that gate commands: supports() allows nothing before preparation
 * and refuses SEEK_TO on live sources.
 */
package com.mivorio.dev614192.app669766;

import android.media.MediaPlayer;

/**
 * The service's player: a MediaPlayer that knows which commands its source allows.
 */
class PlaybackControl extends MediaPlayer {
	enum Command { SEEK_TO, PAUSE }

	/**
	 * A live stream has no position to seek to.
	 */
	boolean live;
	boolean prepared;
	AudioItem item;

	boolean supports(Command command) {
		// For example, a prepared live source gives PAUSE true and SEEK_TO false.
		return prepared && (command != Command.SEEK_TO || !live);
	}
}
