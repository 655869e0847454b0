/*
 * Turns a TrackInfo result, which may be null, into outer's track info fields and shows them.
 * Artist, album and year come from the result; title and description come from the item captured
 * at construction. The shoutcast field is always blanked.
 */
package com.mivorio.dev614192.app669766;

final class Audio196478_TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio196478 outer;

    Audio196478_TrackInfoCallback(Audio196478 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog closes before the track info dialog opens.
        outer.removeDialog(Audio196478.DIALOG_GETTING_TRACK_INFO);
        outer.stopRefreshProgress();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year become blank strings. Title and description
        // always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked in both branches, so a value left over from an earlier
        // lookup never appears.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The text is rebuilt only after every field is set, so it reflects this result alone.
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        // This runs between the text update and showDialog, the same order as in Audio196479,
        // where the call drops the dialog built for earlier text.
        outer.refreshTrackInfoDisplay();
        // The track info dialog opens last, after every field and the showing flag are set.
        outer.showDialog(Audio196478.DIALOG_TRACK_INFO);
    }
}
