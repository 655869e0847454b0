package com.mivorio.dev614192.app669766;

/**
 * Shows the track info dialog once track info has been fetched.
 *
 */
final class Audio196481_TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;

	Audio196481_TrackInfoCallback(Audio196481 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	final Audio196481 owner;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// Without track info, these fields are emptied so values from an earlier track are not
		// shown.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		// All trackInfo fields and the showing flag are set before showDialog(2) runs.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDisplay();
		owner.showDialog(2);
	}
}
