/*
 * Screen that presents a track info lookup: a progress dialog while the lookup runs, then a
 * message dialog with the gathered text. The nested callbacks write the trackInfo fields and call
 * updateTrackInfoText to join them into trackInfoText. They then call refreshTrackInfoDisplay to
 * drop the old dialog, so showDialog builds a new one through onCreateDialog from the current
 * text. ResolvedTrackCallback posts its work through handler. The other callbacks touch the
 * dialogs directly, so they must run on the main thread.
 */
package com.mivorio.dev614192.app669766;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Only the track info part of this screen: the lookup's result shown in dialog 2, and dialog 3
 * while the lookup runs.
 */
public class Audio196479 extends MivorioActivity {
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * A write from one thread reaches readers on another because the field is volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * Set to true each time the track info dialog is shown. Nothing in this class sets it back.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Read by onCreateDialog only when the dialog is built, so changing it alone doesn't update a
	 * dialog that already exists.
	 */
	private String trackInfoText = "";
	/**
	 * Bound to the looper of the thread that creates the activity. showTrackInfo posts its work
	 * here.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.audio_context_menu_track_info);
	}

	/**
	 * Shows what a lookup found, on the main thread, as the other screens do.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// The song title is added only for a real result: not null, not the shared empty
				// instance (compared by identity), and with a non-empty title. For example, item
				// title Radio and song title Tune give Radio, a blank line, then Tune.
				if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()
						&& resolvedTrack.getSongTitle().length() > 0) {
					trackInfoTitle = item.title + "\n\n" + resolvedTrack.getSongTitle();
				}
				// Artist, album and year are not taken from the ResolvedTrack, so they are blanked
				// rather than left from an earlier track.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				updateTrackInfoText();
				showingTrackInfo = true;
				// This drops the cached dialog so that showDialog calls onCreateDialog with the
				// new text. Without it, Android would reuse the dialog built for the previous
				// track.
				refreshTrackInfoDisplay();
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * This screen has no refresh action, so there is no spinner to stop.
	 */
	void stopRefreshProgress() {
	}

	/**
	 * Joins the title and each section that has text into the dialog's text.
	 */
	void updateTrackInfoText() {
		// Null or empty sections are skipped, so no double gaps appear. For example, an empty
		// title, artist A, an empty album and description D give the no-title string, then A, then
		// D, each separated by a blank line.
		StringBuilder text = new StringBuilder(trackInfoTitle != null && trackInfoTitle.length() > 0
				? trackInfoTitle : getString(R.string.track_has_no_title));
		for (String section : new String[] {trackInfoArtist, trackInfoAlbum, trackInfoYear,
				trackInfoShoutcast, trackInfoDescription}) {
			if (section != null && section.length() > 0) {
				text.append("\n\n").append(section);
			}
		}
		trackInfoText = text.toString();
	}

	/**
	 * Drops the dialog built for earlier info, so that the next showDialog builds it anew.
	 */
	void refreshTrackInfoDisplay() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id until removeDialog runs; later showDialog calls reuse the dialog it
		// built.
		if (id == DIALOG_TRACK_INFO) {
			// A null listener still lets the OK button close the dialog.
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setMessage(trackInfoText).setPositiveButton(R.string.ok, null).create();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		// Other ids go to the base class.
		return super.onCreateDialog(id);
	}

	/**
	 * Receives the stream info for an item, or the page content of a failed lookup.
	 */
	static final class ResolvedTrackCallback implements ResultListener.ResultCallback {
		final Audio196479 audio;
		final AudioItem item;

		ResolvedTrackCallback(Audio196479 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResolved(ResolvedTrack streamInfo) {
			// Display goes through showTrackInfo's handler post, so this may be called from any
			// thread.
			audio.showTrackInfo(item, streamInfo);
		}

		@Override
		public final void onError(String html, int errorType) {
			// Only error types -3 and -1 keep the page content in lastBadHtml; other types are
			// ignored.
			switch (errorType) {
				case -3:
				case -1:
					audio.lastBadHtml = html;
					break;
			}
		}
	}

	/**
	 * Fills the fields from a TrackInfo and shows the dialog directly, without posting, so it has
	 * to be delivered on the main thread.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio196479 audio;
		final AudioItem item;

		TrackInfoCallback(Audio196479 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

			audio.stopRefreshProgress();

			audio.trackInfoTitle = item.title;
			// A null trackInfo still shows the track info dialog, with artist, album and year set to empty
			// strings and title and description taken from the item.
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}

			// The shoutcast field is always cleared.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// The text is rebuilt after every field is set.
			audio.updateTrackInfoText();

			audio.showingTrackInfo = true;
			// Removes the old dialog so showDialog builds one with this text.
			audio.refreshTrackInfoDisplay();
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Runnable that shows the dialog from the item alone when no lookup data is used.
	 */
	static final class ItemInfoFallback implements Runnable {
		final Audio196479 audio;
		final AudioItem item;

		ItemInfoFallback(Audio196479 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			audio.stopRefreshProgress();

			// Here the dialog is removed before the fields change. That order still works, because
			// the new dialog is built only at showDialog, after the text update.
			audio.refreshTrackInfoDisplay();
			// No lookup data is used here. Only title and description come from the item, and every
			// other track field is emptied before the track info dialog is shown.
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.updateTrackInfoText();

			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Runnable for a failed lookup: it closes the progress dialog and shows a long toast, and it
	 * leaves the fields and showingTrackInfo untouched.
	 */
	static final class TrackInfoError implements Runnable {
		final Audio196479 audio;

		TrackInfoError(Audio196479 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
