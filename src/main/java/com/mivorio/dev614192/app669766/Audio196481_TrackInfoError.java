/*
 * Runnable for a failed fetch: it closes owner's progress dialog, then shows a long toast, and
 * owner's track info fields stay as they were.
 */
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
		owner.removeDialog(Audio196481.DIALOG_CANCEL_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
