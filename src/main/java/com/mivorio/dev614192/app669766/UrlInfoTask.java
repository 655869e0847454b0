/*
 * Reads a remote track's tags with MediaMetadataRetriever in the background and builds a
 * ResolvedTrack from them; fromMetadata also works on a retriever that is already set up.
 */
package com.mivorio.dev614192.app669766;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track on a server.
 */
class UrlInfoTask extends TrackInfoTask<String> {
	UrlInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	ResolvedTrack resolve(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload with a header map is the one that accepts a network URL; the release in
			// finally frees the retriever even when reading fails.
			retriever.setDataSource(url, new HashMap<String, String>());
			return fromMetadata(retriever);
		} finally {
			retriever.release();
		}
	}

	/**
	 * The song title is "artist - title" where both are known; the bitrate is in kbps.
	 */
	static ResolvedTrack fromMetadata(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		// A missing or empty title gives the shared empty result, even when the artist is known.
		if (title == null || title.length() == 0) {
			return ResolvedTrack.empty();
		}
		ResolvedTrack track = new ResolvedTrack(artist != null && artist.length() > 0 ? artist + " - " + title : title);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		// A track read this way is marked as online.
		track.serverStatus = 1;
		// The metadata bitrate is in bits per second, so 128000 becomes 128; a value that is not a
		// number throws NumberFormatException.
		track.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
		return track;
	}
}
