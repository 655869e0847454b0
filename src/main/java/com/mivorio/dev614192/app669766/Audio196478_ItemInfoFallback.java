/*
 * Runnable that closes outer's progress dialog and shows the track info dialog built from the item
 * alone. The fields are set before the text is rebuilt, and the text is rebuilt before
 * showingTrackInfo is raised and the dialog opens.
 */
package com.mivorio.dev614192.app669766;

final class Audio196478_ItemInfoFallback implements Runnable {
    final AudioItem item;
    final Audio196478 outer;

    Audio196478_ItemInfoFallback(Audio196478 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    /**
     * Fallback that shows only the item's title and description. Every other field is blank.
     */
    public final void run() {
        outer.removeDialog(Audio196478.DIALOG_GETTING_TRACK_INFO);
        outer.stopRefreshProgress();
        outer.refreshTrackInfoDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The text is rebuilt only after every field is set, so it carries this item's values
        // rather than an earlier track's.
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio196478.DIALOG_TRACK_INFO);
    }
}
