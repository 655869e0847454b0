package com.mivorio.dev614192.app669766;

final class Audio196478_TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio196478 outer;

    Audio196478_TrackInfoCallback(Audio196478 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before the track info dialog 2 opens.
        outer.removeDialog(3);
        outer.stopRefreshProgress();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year become blank strings. Title and description
        // always come from the item.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDisplay();
        // Dialog 2 opens last, after every field and the showing flag are set.
        outer.showDialog(2);
    }
}
