/*
 * Relays a stream info fetch to owner, keeping the item captured at construction. An error never
 * closes a dialog or notifies the user here; at most it stores the response text for owner to
 * read.
 */
package com.mivorio.dev614192.app669766;

/**
 * Handles the result of fetching stream info for an audio item.
 *
 */
final class Audio196481_ResolvedTrackCallback implements ResultListener.ResultCallback
{
	final AudioItem item;

	Audio196481_ResolvedTrackCallback(Audio196481 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	final Audio196481 owner;

	@Override
	public final void onResolved(ResolvedTrack track)
	{
		// Passes the fetched stream info and the item to the owner.
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String response, int code)
	{
		// Codes -1 and -3 keep the returned string in lastBadHtml. All other codes are ignored.
		switch (code)
		{
		case -1:
		case -3: 
			owner.lastBadHtml = response;
			return;

		default:
			return;
		}
	}
}
