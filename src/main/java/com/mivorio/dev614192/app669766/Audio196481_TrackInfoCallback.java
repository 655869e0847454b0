/*
 * Builds owner's track info from a TrackInfo result, which may be null, and from the item captured
 * at construction, then shows the dialog. The shoutcast field is always blanked, and title and
 * description always come from the item.
 */
package com.mivorio.dev614192.app669766;

/**
 * Shows the track info dialog once track info has been fetched.
 *
 */
final class Audio196481_TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;

	Audio196481_TrackInfoCallback(Audio196481 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	final Audio196481 owner;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio196481.DIALOG_CANCEL_TRACK_INFO);
		// Takes the place that stopRefreshProgress holds in Audio196479's callbacks.
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// Without track info, these fields are emptied so values from an earlier track are not
		// shown.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Building the text before every field is set would show a mix of this track and the
		// previous one.
		owner.updateTrackInfoText();
		// All trackInfo fields and the showing flag are set before the track info dialog is shown.
		owner.showingTrackInfo = true;
		// This runs between the text update and showDialog, the same order the other track info
		// callbacks use.
		owner.refreshTrackInfoDisplay();
		owner.showDialog(Audio196481.DIALOG_TRACK_INFO);
	}
}
