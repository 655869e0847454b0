package com.mivorio.dev614192.app669766;

/**
 * Receives the stream info for an item, or the page content of a failed lookup.
 */
final class Audio196479$16 implements ResultListener.ResultCallback {
	final Audio196479 audio;
	final AudioItem item;

	Audio196479$16(Audio196479 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the page content in lastBadHtml; other types are
		// ignored.
		switch (errorType) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}
}
