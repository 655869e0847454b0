/*
 * Relays a track lookup's outcome to outer. A resolved track goes to showTrackInfo; an error at
 * most stores text for outer to read.
 */
package com.mivorio.dev614192.app669766;

/**
 * Only error codes -1 and -3 keep the response text; other codes are dropped.
 */
final class Audio196478_ResolvedTrackCallback implements ResultListener.ResultCallback {
    final Audio196478 outer;
    final AudioItem item;

    Audio196478_ResolvedTrackCallback(Audio196478 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        // Passes the resolved track on with the item this callback was created for.
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String response, int code) {
        // No error code closes a dialog or notifies the user here, so whatever outer is showing
        // stays as it is.
        switch (code) {
            case -1:
            case -3:
                outer.lastBadHtml = response;
                break;
            default:
                break;
        }
    }
}
