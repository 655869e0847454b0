/*
 * Declares the callback for a track lookup, which reports either a resolved track or a page that
 * failed.
 */
package com.mivorio.dev614192.app669766;

final class ResultListener {
	interface ResultCallback {
		void onResolved(ResolvedTrack track);

		/**
		 * The page that could not be read, with a negative code for the kind of failure.
		 */
		void onError(String response, int code);
	}
}
