/*
 * Runnable for a failed lookup: it closes outer's progress dialog and shows a long toast, and it
 * changes no track info field.
 */
package com.mivorio.dev614192.app669766;

import android.widget.Toast;

final class Audio196478_TrackInfoError implements Runnable {
    final Audio196478 outer;

    Audio196478_TrackInfoError(Audio196478 audio) {
        outer = audio;
    }

    public final void run() {
        outer.removeDialog(Audio196478.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
