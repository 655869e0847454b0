/*
 * Callback through which a TrackInfo is handed over.
 */
package com.mivorio.dev614192.app669766;

interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
