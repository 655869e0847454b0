/*
 * Runnable that closes owner's progress dialog, hides its refresh action and shows the track info
 * dialog from the item's title and description. refreshTrackInfoDisplay runs before the fields
 * change, and updateTrackInfoText runs after all of them are set, so the shown text holds this
 * item's values.
 */
package com.mivorio.dev614192.app669766;

/**
 * Shows the track info dialog without fetched track details.
 *
 */
final class Audio196481_ItemInfoFallback implements Runnable {
	
	final AudioItem item;

	Audio196481_ItemInfoFallback(Audio196481 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	final Audio196481 owner;

	@Override
	public final void run()
	{
		// Matches the TrackInfoListener path, except that artist, album and year are always empty.
		owner.removeDialog(Audio196481.DIALOG_CANCEL_TRACK_INFO);
		owner.hideRefreshAction();
		owner.refreshTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		// The trackInfo fields are filled before the dialog is shown.
		owner.showDialog(Audio196481.DIALOG_TRACK_INFO);
	}

}
