package com.mivorio.dev614192.app669766;

/**
 * Handles the result of fetching stream info for an audio item.
 *
 */
final class Audio196481_ResolvedTrackCallback implements ResultListener.ResultCallback
{
	final AudioItem item;

	Audio196481_ResolvedTrackCallback(Audio196481 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	final Audio196481 owner;

	@Override
	public final void onResolved(ResolvedTrack streaminfo)
	{
		// Passes the fetched stream info and the item to the owner.
		owner.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Codes -1 and -3 keep the returned string in lastBadHtml. All other codes are ignored.
		switch (i)
		{
		case -1:
		case -3: 
			owner.lastBadHtml = s;
			return;

		default:
			return;
		}
	}
}
