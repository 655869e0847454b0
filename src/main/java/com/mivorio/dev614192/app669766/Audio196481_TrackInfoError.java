package com.mivorio.dev614192.app669766;

import android.widget.Toast;

/**
 * Tells the user that track info could not be retrieved.
 *
 */
final class Audio196481_TrackInfoError implements Runnable
{
	Audio196481_TrackInfoError(Audio196481 audio)
	{
		owner = audio;
	}

	final Audio196481 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
