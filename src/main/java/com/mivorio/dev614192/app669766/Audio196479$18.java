package com.mivorio.dev614192.app669766;

final class Audio196479$18 implements Runnable {
	final Audio196479 audio;
	final AudioItem item;

	Audio196479$18(Audio196479 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshProgress();

		audio.refreshTrackInfoDisplay();
		// No lookup data is used here. Only title and description come from the item, and every
		// other track field is emptied before dialog 2 is shown.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
