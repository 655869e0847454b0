/*
 * Reads a track's metadata from an asset's file descriptor range and converts it with
 * UrlInfoTask's shared helper. The retriever is released and the descriptor closed in finally,
 * even when reading fails, so each descriptor serves only one call.
 */
package com.mivorio.dev614192.app669766;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of an asset that ships with the app.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	ResolvedTrack resolve(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return UrlInfoTask.fromMetadata(retriever);
		} finally {
			retriever.release();
			afd.close();
		}
	}
}
