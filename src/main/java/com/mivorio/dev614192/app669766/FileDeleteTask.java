/*
 * Runs File.delete off the main thread, then hands the boolean result to the callback on the main
 * thread once the task ends.
 */
package com.mivorio.dev614192.app669766;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; further arguments have no effect.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
