package com.mivorio.dev614192.app669766;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

/**
 * Only the track info part of this screen: the lookup's result shown in dialog 2, and dialog 3
 * while the lookup runs.
 */
public class Audio196479 extends MivorioActivity {
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	volatile String lastBadHtml;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String trackInfoText = "";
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
				if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()
						&& resolvedTrack.getSongTitle().length() > 0) {
					trackInfoTitle = item.title + "\n\n" + resolvedTrack.getSongTitle();
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				updateTrackInfoText();
				showingTrackInfo = true;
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
		if (id == DIALOG_TRACK_INFO) {
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setMessage(trackInfoText).setPositiveButton(R.string.ok, null).create();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}
}
