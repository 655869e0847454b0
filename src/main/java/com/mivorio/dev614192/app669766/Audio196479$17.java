package com.mivorio.dev614192.app669766;

final class Audio196479$17 implements TrackInfoListener {
	final Audio196479 audio;
	final AudioItem item;

	Audio196479$17(Audio196479 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
				audio.removeDialog(3);
		
				audio.stopRefreshProgress();

				audio.trackInfoTitle = item.title;
				// A null trackInfo still shows dialog 2, with artist, album and year set to empty
				// strings and title and description taken from the item.
				if (trackInfo != null) {
					audio. trackInfoArtist = trackInfo.artist;
					audio. trackInfoAlbum = trackInfo.album;
					audio. trackInfoYear = trackInfo.year;
				} else {
					audio. trackInfoArtist = "";
					audio. trackInfoAlbum = "";
					audio. trackInfoYear = "";
				}
				
				// The shoutcast field is always cleared.
				audio. trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;
				audio.updateTrackInfoText();
		
				audio.showingTrackInfo = true;
				audio.refreshTrackInfoDisplay();
				audio.showDialog(2);
	}
}
