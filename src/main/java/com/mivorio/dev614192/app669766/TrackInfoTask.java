/*
 * Base class for lookups: a subclass implements resolve, which runs off the main thread, and this
 * class turns null results and exceptions into the shared empty result.
 */
package com.mivorio.dev614192.app669766;

import android.os.AsyncTask;

/**
 * Looks a track up in the background and hands the result to its listener on the main thread;
 * any failure gives ResolvedTrack.empty().
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ResolvedTrack> {
	interface Listener {
		void onResult(ResolvedTrack resolvedTrack);
	}

	private final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	abstract ResolvedTrack resolve(P source) throws Exception;

	@SafeVarargs
	@Override
	protected final ResolvedTrack doInBackground(P... sources) {
		try {
			// Only the first parameter is used; calling execute with none throws inside the try
			// and so also gives the empty result.
			ResolvedTrack track = resolve(sources[0]);
			return track != null ? track : ResolvedTrack.empty();
		} catch (Exception e) {
			return ResolvedTrack.empty();
		}
	}

	@Override
	protected void onPostExecute(ResolvedTrack resolvedTrack) {
		// AsyncTask skips onPostExecute for a cancelled task, so a cancelled lookup reports
		// nothing.
		if (listener != null) {
			listener.onResult(resolvedTrack);
		}
	}
}
