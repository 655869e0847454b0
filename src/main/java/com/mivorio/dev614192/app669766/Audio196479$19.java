package com.mivorio.dev614192.app669766;

import android.widget.Toast;

final class Audio196479$19 implements Runnable {
	final Audio196479 audio;

	Audio196479$19(Audio196479 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        // Removes dialog 3 and shows a long toast instead of track info.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
