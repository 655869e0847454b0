package com.mivorio.dev614192.app669766;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio196481 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


	/**
	 * These codes serve both as runtime-permission request codes and as the pendingRequestCode
	 * value, and saveSoundWithPermission and onRequestPermissionsResult map each one to a
	 * RingtoneManager type (ringtone, notification, alarm).
	 */
	private static final int RINGTONE_REQUEST_CODE   = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE      = 3;

	/**
	 * Used only for the system write-settings screen started by requestSettingsPermission; its
	 * value sits outside 1 to 3 so onActivityResult can tell that result apart from the sound
	 * codes.
	 */
	private static final int SETTINGS_REQUEST_CODE       = 50;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each item added in onPopulateContextMenu takes one of these values as its group and the row
	 * position as its item id, so onContextItemSelected can read both the action and the row back
	 * from the chosen MenuItem.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static final String EVENT_NAME           = "Audio";

	/**
	 * Named preferences file holding only REPEAT_MODE and PLAYLIST_MODE; it is separate from
	 * getPreferences(MODE_PRIVATE), which holds listIndex, playerState and currentTrack.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev614192.app669766.AudioActivity";


	/**
	 * Ids passed to showDialog: DIALOG_CANCEL_TRACK_INFO is a cancellable progress dialog whose
	 * preparation starts the info fetch, and DIALOG_TRACK_INFO shows the result once showTrackInfo
	 * has filled the trackInfo fields.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_CANCEL_TRACK_INFO = 3;


	/**
	 * Lowercases EVENT_NAME and appends a suffix, so "Audio" becomes "audio_event".
	 */
	private static String getEventName() {
		return EVENT_NAME.toLowerCase() + "_event";
	}


	/*
  Receives state updates from the audio service.
 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action the filter in onStart lets through arrives here; the guard below drops
			// them all unless the service currently holds a playlist that isSameAs this screen's
			// playlist.
			String action = intent.getAction();

			// Process intents only if we are playing this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// The state extra must hold the name of a PlaybackState constant, because valueOf
			// throws for any other string, including a missing (null) extra.
			if ("com.mivorio.dev614192.app669766.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614192.app669766.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast arriving afterwards
						// in a new start cycle looks the view up again before resetting it to 0.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedTime("0:00");
						updatePlayPauseButtons(false);
						// The blink Runnable switches the elapsed time between VISIBLE and
						// INVISIBLE, so stopping the timer can leave the text hidden; the states
						// that stop blinking force it visible again.
						if (blinkTask != null && currentTimeText != null) {
							blinkTask.stop();
							// Make sure the time field is visible
							currentTimeText.setVisibility(View.VISIBLE);
						}


						// Clear the title unless it shows the "no track" message
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					// While the service prepares a track, the title comes straight from the
					// service and the bar and elapsed time restart at zero; the pause button is
					// shown because true is passed to updatePlayPauseButtons.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeText != null) {
							blinkTask.stop();
							// Make sure the time field is visible
							currentTimeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedTime("0:00");
						break;
					// Paused is the only state that starts the blink timer; Stopped, Preparing and
					// Playing stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					case Playing: {
						// updateSeekBar reads the duration and position from the service and,
						// while it is playing, schedules progressUpdater to run again every 1000
						// ms.
						updateSeekBar();

						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeText != null) {
							blinkTask.stop();
							// Make sure the time field is visible
							currentTimeText.setVisibility(View.VISIBLE);
						}
					}
					break;
					default:
						break;
				}

				// Refresh, in case the cache status has changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev614192.app669766.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same position value drives both the bar progress and the elapsed-time
					// text, so it has to share units with the bar maximum, which updateSeekBar
					// sets from getDuration.
					int seekPos = intent.getIntExtra("com.mivorio.dev614192.app669766.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setElapsedTime(TimeFormat.format(seekPos));
				}
			}
			else if ("com.mivorio.dev614192.app669766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the "no track" message; otherwise, when the service
				// is stopped and the title already shows something other than that message, the
				// title is blanked. For example a stopped service whose title reads an error
				// message will show "".
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				}
				else if (audioService != null) {
					// Don't show the now playing text if we are stopped and
					// the status text is not the "no track" message
					if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackName = "";
					}
				}

				setTrackTitle(trackName);
			}
			else if ("com.mivorio.dev614192.app669766.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev614192.app669766.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.ERROR_MESSAGE");
				// A missing error message leaves the title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/*
  Receives updates from the cache service.
 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast it receives is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/*
	 Receives updates from the ringtone service.
*/
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions that onStart registers for this receiver land here and are ignored, so
			// the outcome of SetRingtoneService produces no change on screen.
			String action = intent.getAction();
			if ("com.mivorio.dev614192.app669766.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev614192.app669766.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}

		}
	}

	/*
	 Receives updates from the playlist manager service.
*/
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because it compares the
				// service playlist with the old one: true when the service has no playlist or
				// holds one isSameAs the old playlist, false when it plays something else or when
				// no service is bound.
				boolean needTrackReset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Preserve the repeat and shuffle modes on the new playlists
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the result through a static slot; a null playlist leaves the
				// screen as it was.
				Playlist newPlaylist = Audio196481_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Linking runs before refreshList so the adapter receives a playlist whose
					// current index and player state already match the service.
					linkPlaylistToService(playlist);

					refreshList();
					// Load the repeat and shuffle modes
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the loaded branch saves here; the expand branch relies on the
					// SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
					savePlaylist();

					// linkPlaylistToService may already have handed this playlist over; this
					// repeats the hand-over whenever the service held nothing or the same
					// playlist.
					if (needTrackReset) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();
					// A paused service restarts the blink, since the blink state does not survive
					// the view refresh.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded from the saved file, the playlist is rebuilt from
				// resources through an expand request, which also shows the refresh spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Leave the current track alone, as long as we're not switching
				// between two different, incompatible playlists
				boolean needTrackReset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Preserve the repeat and shuffle modes on the new playlists
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio196481_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					linkPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needTrackReset) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// Runs whether or not a playlist came back, so the spinner started by
				// expandPlaylist stops after any expand result.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
				// the spinner, so other errors leave it running until onStop hides it.
				String statusName = intent.getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}

			}
		}

	}

	// Links the given playlist to the one held by the audio service and hands it over
	private void linkPlaylistToService(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist. When the service holds a
		// playlist that isSameAs the new one, the current track position is carried over and the
		// player state copied; when it holds an unrelated playlist, the method returns early and
		// the service keeps playing its own.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist isEqualTo the current screen playlist, the index
				// search is skipped and only the player state is copied before the hand-over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// Do the two playlists appear to be the same?
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// Returning here skips the setPlaylist call at the end, so an unrelated
						// playlist in the service is left alone.
						return;
					}

					// The service's index is kept if the new playlist has the same item there;
					// otherwise the item is searched by identity and then by URL. For example, if
					// the service plays index 3 and the new list gained one track in front, index
					// 3 no longer matches and indexOf finds the item at 4.
					int playingTrackIndex = servicePlaylist.getCurrentIndex();
					if (playingTrackIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playingTrackIndex = newPlaylist.indexOf(currentItem);
							if (playingTrackIndex == -1) {
								playingTrackIndex = newPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							playingTrackIndex = -1;
						}
					}

					// Verify the track index before applying it
					if (newPlaylist.isValidIndex(playingTrackIndex)) {
						newPlaylist.setCurrentIndex(playingTrackIndex);
					}
				}

				// Copy the player state
				newPlaylist.playerState = audioService.getState();
			}

			// Associate the playlist to the service
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * onStart sets serviceBinding before binding; this callback stores the service and sets
	 * serviceBound, and onStop clears both flags.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Runs before the playlist checks so the seek bar and buttons show the service state
			// as soon as it is known.
			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			// Three cases: a service with no or an empty playlist receives this screen's playlist
			// without autoplay; a service already holding a playlist isSameAs this one makes the
			// screen adopt the service's instance, so both share one current index; any other
			// playlist in the service is left playing.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The audio service is not playing anything yet
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {

					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending refresh starts the first track once a service exists and then clears
				// the flag, so it fires once.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}

			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private String buildListeningText(AudioItem audioItem) {
		String trackName = "";
		// Builds "title (artist, album, genre)" from the non-empty parts, adds the URL for
		// streams, falls back to the bare URL when there is no title, and returns "" when the item
		// is null or has neither.
		if (audioItem != null) {
			String currentTrack = audioItem.title;
			String currentUrl = audioItem.url;

			if (currentTrack != null && currentTrack.length() > 0) {
				trackName = currentTrack;
				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String genreName = audioItem.genre;

				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasGenre = genreName != null && genreName.length() > 0;
				// Worked example: title "Song", artist "A", no album, genre "G" gives "Song (A,
				// G)"; with only an album "B" it gives "Song (B)"; with no artist, album or genre
				// it stays "Song".
				if (hasArtist || hasAlbum || hasGenre) {
					trackName += " (";
					if (hasArtist) {
						trackName += artistName;
						if (hasAlbum) {
							trackName += ", " + albumName;
						}
						if (hasGenre) {
							trackName += ", " + genreName;
						}
					}
					else if (hasAlbum){
						trackName += albumName;
						if (hasGenre) {
							trackName += ", " + genreName;
						}
					}
					else if (hasGenre) {
						trackName += genreName;
					}

					trackName += ")";
				}

				// Streams get a space and their URL after the title, for example "Song (A) "
				// followed by the stream address.
				if (audioItem.isStream()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.url;
				}
			}
			else if (currentUrl != null && currentUrl.length() > 0) {
				trackName = audioItem.url;
			}
		}

		// A non-empty name is wrapped in the listening_to string; an empty one returns "", which
		// callers replace with the app name.
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	private void saveSoundWithPermission(int requestCode, int index) {
		// The index is kept in a field because the permission result carries only the request
		// code; every path that ends the flow resets both fields to -1.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale shown, a confirm dialog asks first; its positive
			// button requests the permission, and its negative button or a cancel drop the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog (
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog gives the same listener to both buttons, so
								// the button id in which decides between requesting and dropping.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio196481.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});


			}
			else {
				// Without a rationale the permission is requested at once, and the answer arrives
				// in onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// With storage permission already granted, the code maps directly to a RingtoneManager
			// type; an unknown code does nothing, but the pending fields are still cleared.
			switch (requestCode) {
				case RINGTONE_REQUEST_CODE:
					setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_CODE:
					setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		// Load the list from file
		Intent intent = new Intent("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.action.LOAD", null, this, Audio196481_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", "Audio196481_playlist.json");
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	void showTrackInfo(final AudioItem audioItem, final ResolvedTrack resolvedTrack) {

		// Clearing these first keeps the progress dialog's cancel listener from cancelling a task
		// that has already delivered its result.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// The work is posted to handler, which was created with the activity on the main
			// thread, so the dialog calls run there whatever thread delivers the result.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Removing rather than dismissing the progress dialog makes the next
					// showDialog create it again, so its onPrepareDialog starts a fresh fetch.
					removeDialog(DIALOG_CANCEL_TRACK_INFO);

					// Show a dialog with details about the selected item
					String newLine = System.getProperty("line.separator");
					// A resolved result yields the entry title, two line breaks and the song title
					// (or the entry title alone when the song title is empty), plus the status
					// lines; an empty result shows the entry title only and records the URL in
					// lastBadHtml.
					if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
						String playlistEntryName = audioItem.title;
						if (resolvedTrack.getSongTitle().length() > 0) {
							trackInfoTitle = playlistEntryName + newLine + newLine + resolvedTrack.getSongTitle();
						}
						else {
							trackInfoTitle = playlistEntryName;
						}

						// A serverStatus value of 0 means offline, and any other value means online.
						String shoutcastStatusText = ((resolvedTrack.serverStatus == 0)
								? getString (R.string.metadata_status_offline)
								: getString (R.string.metadata_status_online)) + newLine;

						// Each statistic takes its own line through the separator; the bitrate
						// comes last and has no trailing separator.
						shoutcastStatusText += getString (
								R.string.metadata_current_listeners,
								new Object[] { resolvedTrack.currentListeners, resolvedTrack.totalListeners }) + newLine;
						shoutcastStatusText += getString (R.string.metadata_peak_listeners, new Object[] { resolvedTrack.peakListeners }) + newLine;
						shoutcastStatusText += getString (R.string.metadata_max_listeners, new Object[] { resolvedTrack.maxListeners }) + newLine;
						shoutcastStatusText += getString (R.string.metadata_bitrate, new Object[] { resolvedTrack.bitrate });

						trackInfoShoutcast = shoutcastStatusText;
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
						// With its URL stored here, hasChangedHtml returns false for this item, so
						// a later info request on the same live stream shows the empty result
						// without fetching again.
						lastBadHtml = audioItem.url;
					}
					// These three stay empty in every path here, so onPrepareDialog hides the
					// artist, album and year rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;
					// A new result opens at the top; only a restored instance state carries a
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasChangedHtml(audioItem.url);
				}
			});
		}
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as click, context-menu and owner
			// object; later calls only swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter (
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio196481);

				recyclerView.setAdapter(playlistAdapter);
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restores the first fully visible row that savePreferences stored under "listIndex",
			// defaulting to the top.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int pos = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}

			// A pending refresh plays the first track if the service is stopped, or if it is
			// paused on a different playlist; a service paused on this same playlist is left
			// paused. The flag clears only once both a playlist and a service exist.
			if (refreshPending) {
				// Update the service after the list has been refreshed
				if (playlist != null && audioService != null) {
					boolean trackReset = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !trackReset)) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// The stored name defaults to OFF, and valueOf either returns a constant or throws, so the
		// playlist and service fallbacks are reached only when no preferences object comes back.
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			String repeatStateName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatStateName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		// Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			String shuffleStateName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleStateName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE only changes the tint to the active colour and keeps the current drawable;
			// SEQUENTIAL and any other mode reset the shuffle icon and use the inactive colour.
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			// Setting SHUFFLE shuffles this playlist at once; switching back to SEQUENTIAL changes
			// only the mode and does not restore the earlier order.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		// The service playlist receives the mode even when it belongs to a different screen, so
		// the change reaches whatever the service is playing.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Don't shuffle the same playlist twice
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Persisting here is what getShuffleMode reads back, so the mode survives restarts and is
		// reapplied to each new playlist; commit writes synchronously.
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// The menu paths pass null and so change the mode silently; only the shuffle button passes
		// a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// ONE_TRACK switches to the single-repeat icon; ALL_TRACKS uses the normal repeat icon
			// in the active colour; OFF and any other mode show the normal icon in the inactive
			// colour.
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, to this playlist and to preferences, so both playback and
		// later reloads keep it.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// PlaylistAdapter.ItemClickListener interface implementation

	@Override
	public void onItemSelected(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}

	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio196481_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The playlist shown in the list; PlaylistManagerReceiver may replace it, onServiceConnected
	 * may swap in the service's instance, and the same object is passed to
	 * audioService.setPlaylist.
	 */
	private Playlist playlist;

	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu exists; onCreateOptionsMenu applies
	 * it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; it is true for expandable playlists
	 * and is saved across instance state.
	 */
	private boolean needRefreshAction;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private boolean playlistExpandable;
	/**
	 * When set, refreshList or onServiceConnected starts the first track once both a playlist and
	 * a service are available.
	 */
	private boolean refreshPending;

	private boolean retainingConfig;

	/**
	 * -1 in both means no ringtone, notification or alarm request is waiting; they carry the
	 * choice across the permission and settings round trips.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;


	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;

	private Toast toast = null;

	/**
	 * Placeholders until applyToolbarTheme, called at the end of onCreate, sets them from the
	 * toolbar theme or the swatch text colour.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call in onStart or playTrack until onStop, so onStart does not
	 * bind twice while a connection is pending.
	 */
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * cacheService is non-null only between onServiceConnected and onStop; paths that need it fall
	 * back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	volatile String lastBadHtml; // Last invalid HTML we loaded and would ignore, to avoid an infinite loop

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Once connected, the cache service is told to queue playback for the cache file and a
		// CacheSyncTask reconciles each item's cache state in the background.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.queuePlayback("Audio196481_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio196481.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	private CacheSession pendingLoader;


	/**
	 * The last text passed to setTrackTitle; it is saved across instance state and compared with
	 * the "no track" message when deciding whether to blank the title.
	 */
	private String statusText;

	// Timer that blinks the elapsed time while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Each tick shows the text if blinkOn is set and hides it otherwise, then flips the
			// flag: starting from false, the ticks go INVISIBLE, VISIBLE, INVISIBLE and so on.
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	/**
	 * Created during construction on the main thread, so posted Runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Recorded once in onCreate from the default display; -1 means no display was returned.
	 */
	private int displayRotation = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * These fields back the track info dialog and are saved and restored with the instance state,
	 * so the dialog text survives a configuration change.
	 */
	boolean showingTrackInfo;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem trackInfoItem; // Temporarily set when we're loading
	/**
	 * The running info fetch; onDestroy and the progress dialog's cancel listener cancel it.
	 */
	TrackInfoTask trackInfoTask;

	private int toolbarColor;

	/**
	 * Resolved once in onCreate and used for the fallback share text when no track text is
	 * available.
	 */
	int appNameId = -1;

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		LinearLayout musicControlContainer;

		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			musicControlContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlContainer != null) {
				// Set the layout background to the toolbar's background
				musicControlContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme (textColor);
	}

	private void applyToolbarTheme(int textColor) {

		// The active colour comes from textColor, or from the toolbar theme's primary text colour
		// when textColor is -1; the inactive colour is then derived from the theme's secondary
		// text colour, falling back to the active colour when there is no toolbar theme.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat icons start in the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator recolour them once the modes are known.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio196481_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The control layout is inflated into the stub; with NO_ID the inflated root keeps the
			// id from its own layout instead of taking one from the stub.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				// Hide the controls
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Every control button shares this activity's onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);

		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}


		// RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// The layout manager is kept in a field because savePreferences reads the first visible
		// row from it and refreshList scrolls it.
		layoutManager = new LinearLayoutManager(this);
		// Use a linear layout manager
		recyclerView.setLayoutManager(layoutManager);


		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}

		boolean restoringTrackInfo;
		// Restores the track info fields and refresh-menu flags saved by onSaveInstanceState under
		// the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when an info fetch was in progress (the item was saved) or the dialog was open;
			// it forces the playlist load below to use a maximum age of 0.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back on screen, since the view text is not restored here.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		refreshPending = false;

		// When the manager is idle, an expandable playlist is loaded from file, while any other is
		// built at once from the resource arrays and shown. When the manager is already busy, its
		// broadcasts will deliver the playlist; only a fresh start recomputes the expandable flag,
		// and the spinner is shown if an expansion is running.
		if (!Audio196481_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio196481_track_types, R.array.Audio196481_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; with the info dialog being shown
				// or restored the age is 0 instead.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio196481/playlist_669766_614192_196481";
				expander = expander.withResources(
						this,
						R.array.Audio196481_track_files,
						R.array.Audio196481_track_titles,
						R.array.Audio196481_track_descriptions,
						R.array.Audio196481_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {

			// Playlist is expanded
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio196481_track_types, R.array.Audio196481_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio196481_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the theme colours until onToolbarSwatchReady supplies a text colour.
		applyToolbarTheme(-1);
	}


	@Override
	public void onPopulateContextMenu(ContextMenu menu, int position) {
		// Only a valid row gets items; each item carries the row position as its id so the handler
		// can find the track again.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item also needs hasTelephony, which treats a missing telephony manager
			// as a phone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen the stored request is retried;
		// saveSoundWithPermission then checks the storage permission and clears the pending fields
		// once the flow ends.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// No permission, and not much we can do with it.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// super runs for every request code, including the settings one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		// The item id is the row position; -1 goes to super untouched.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				// Writing system sounds needs the write-settings grant first (requested through
				// the settings screen) and then the storage permission handled by
				// saveSoundWithPermission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveSoundWithPermission(RINGTONE_REQUEST_CODE, position);
					} else {
						requestSettingsPermission(RINGTONE_REQUEST_CODE, position);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveSoundWithPermission(NOTIFICATION_REQUEST_CODE, position);
					}
					else {
						requestSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveSoundWithPermission(ALARM_REQUEST_CODE, position);
					}
					else {
						requestSettingsPermission(ALARM_REQUEST_CODE, position);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text comes from buildListeningText; an empty result falls
							// back to "listening to" plus the app name.
							String listeningText = buildListeningText(audioItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// trackInfoItem must be set before showDialog, because onPrepareDialog for
						// the progress dialog reads it to choose and start the fetch.
						trackInfoItem = audioItem;
						showDialog(DIALOG_CANCEL_TRACK_INFO);
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable items that are not live streams are fetched; without a
					// bound cache service the request goes to AudioCacheService as an intent, with
					// AUTOPLAY true here and false in the next case.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.url, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev614192.app669766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev614192.app669766.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // Download without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.url, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev614192.app669766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev614192.app669766.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel the download
				// Cancelling needs the bound cache service; with none bound the request is
				// dropped.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15: // Play the selected track
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only when the service holds a playlist isSameAs this one and
				// the row is its current track.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // Reset the playback position
				// For the current track the service seeks to 0 and the cached progress resets; for
				// any other row only the cached progress resets, which needs a bound cache
				// service. The list redraws only if something was reset.
				if (audioService != null && playlist != null) {
					boolean refreshList;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
						}
						refreshList = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(position), 0);
						refreshList = true;
					}
					else {
						refreshList = false;
					}

					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// With the cache service bound the file is deleted directly; otherwise a
						// DELETE intent is sent to AudioCacheService.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev614192.app669766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			// Groups handled above report true even when their conditions skipped the action, so
			// super is not consulted for them.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The Activity creates each managed dialog once per id and calls onPrepareDialog on every
		// show, so both cases fill in their content in onPrepareDialog rather than here.
		switch (id) {
			case DIALOG_TRACK_INFO:


				// Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
				// offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// OK and cancel both clear showingTrackInfo, which stops
								// onPrepareDialog from filling the view and is saved with the
								// instance state.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface  dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_CANCEL_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog builds it again and starts a new fetch; with no task it does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
					    if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_CANCEL_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Fills the dialog only while showingTrackInfo is set; each of the artist, album,
				// year, status and description rows shows its heading, divider and text when its
				// value is non-empty and is hidden (GONE) otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView infoTextView;
					infoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (infoTextView != null) {
						// An empty or null title shows the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							infoTextView.setText(trackInfoTitle);
						}
						else {
							infoTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
					View infoLine = trackInfoView.findViewById(R.id.artist_line);
					infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoArtist);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					infoHeading = trackInfoView.findViewById(R.id.album_heading);
					infoLine = trackInfoView.findViewById(R.id.album_line);
					infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoAlbum);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					infoHeading = trackInfoView.findViewById(R.id.year_heading);
					infoLine = trackInfoView.findViewById(R.id.year_line);
					infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoYear);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
					infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoShoutcast);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}

					infoHeading = trackInfoView.findViewById(R.id.description_heading);
					infoLine = trackInfoView.findViewById(R.id.description_line);
					infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.VISIBLE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoDescription);
							infoTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the newly set text is laid out;
								// scrolling at once could clamp the offset to the old content
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run ()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (infoHeading != null) {
							infoHeading.setVisibility(View.GONE);
						}
						if (infoLine != null) {
							infoLine.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case DIALOG_CANCEL_TRACK_INFO: {
				// Runs each time the progress dialog is shown and picks the fetch: a live stream
				// with a URL other than lastBadHtml queries the stream, a live stream matching it
				// shows the empty result at once, an asset is read through a file descriptor, and
				// anything else is fetched by URL.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String url = audioItem.url;
						if (hasChangedHtml(url)) {

							trackInfoItem = audioItem;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onResult(ResolvedTrack resolvedTrack) {
									showTrackInfo(audioItem, resolvedTrack);
								}
							};

							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							trackInfoTask = task;
							task.execute(url);
						}
						else {
							showTrackInfo(audioItem, ResolvedTrack.empty());
						}
					}
					else {
						trackInfoItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onResult(ResolvedTrack resolvedTrack) {
								showTrackInfo(audioItem, resolvedTrack);
							}
						};

						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String trackName = audioItem.url;
								String folder = playlist.folder;
								// Folder "sounds" with track "a.mp3" gives "sounds/a.mp3"; a null
								// or empty folder leaves "a.mp3".
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + trackName : trackName;

								task.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, ResolvedTrack.empty());
										}
									});
								}
							}
						}
						else {
							UrlInfoTask task = new UrlInfoTask(listener);
							trackInfoTask = task;
							task.execute(audioItem.url);
						}
					}
				}
				else if (handler != null) {
					// With no item to fetch, the progress dialog is removed on a later turn of the
					// main loop rather than while it is being prepared.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_CANCEL_TRACK_INFO);
						}
					});
				}
			}
			break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate (R.menu.audio_list_options_menu, menu);
		// Share is forced into the action bar with its own icon, or removed entirely when
		// disabled.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; its reference lets
		// showRefreshAction put a spinner on it, and a spinner requested earlier is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu item matching the stored shuffle and repeat modes
		// is checked, so the menu follows changes made through the buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				switch (getRepeatMode()) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.share:
				String listeningText = "";
				// With a prepared service the text is the service's now-playing text (unless it is
				// the "no track" message) plus the stream URL; otherwise it comes from this
				// playlist's current item. For example, a playing stream yields "listening to" the
				// title, then a space and the URL.
				if (audioService != null && audioService.isPrepared()) {
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
						listeningText = getString (R.string.listening_to, currentTrack);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}

						listeningText += audioItem.url;

					}

				}
				else {

					if (playlist != null) {
						// Make sure there's a valid index
						if (playlist.getCurrentIndex() != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							listeningText = buildListeningText(audioItem);
						}
					}
				}

				// An empty text falls back to "listening to" plus the app name, so the share
				// intent always carries some text.
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position and state first, then rebuilds the playlist from
				// resources through the manager.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Returning false also passes these items to super after the mode has been
				// changed.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				// Without a playlist the repeat items are left unhandled and go to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}



	private View trackInfoView;

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so refreshList can restore the scroll position after the screen
		// returns.
		savePreferences();

		retainingConfig = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running info fetch and drops the service reference so nothing later acts on
		// it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// The first fully visible row is stored, with NO_POSITION saved as 0; the player state
			// and current index are stored only when a playlist exists.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			// Store values between instances here
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", pos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts it at the playlist's current
				// index, or 0 without a playlist; nothing happens until a service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev614192.app669766.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev614192.app669766.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this playlist, prev and next go to the service;
				// otherwise only the local current index moves and the list redraws to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				else { 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
				// the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString (R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, ALL_TRACKS to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString (R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString (R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,getString (R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}


	private boolean hasChangedHtml(String url) {
		// False for a null URL and for the URL stored in lastBadHtml; true for any other, so a URL
		// that once gave an empty result is not fetched again.
		return url != null && !url.equals(lastBadHtml);
	}

	// Whether the cached copy of the given item exists on disk
	private boolean cachedFileExists(String url) {
		// Needs a bound cache service and a non-empty URL, and then checks that a file exists at
		// the path the service gives for it.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read, since each request asks for the single storage
		// permission; a grant sets the sound for the stored index.
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case ALARM_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whether the permission was granted, denied or answered
		// under another code.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist rechecks the manager: EXPANDED triggers another expansion
		// and SAVED reloads the file with a one-day maximum age (86,400,000 ms).
		if (playlistExpandable) {
			AdManager.resume();

			// Handle the update of the playlist manager
			PlaylistStatus status = Audio196481_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// The expander here gets no resource arrays; the array ids travel in the intent instead,
		// and the built playlist goes to the manager's static slot before the service starts.
		Intent intent = new Intent("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio196481_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio196481/playlist_669766_614192_196481";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio196481_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILES_RES_ID", R.array.Audio196481_track_files);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio196481_track_titles);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio196481_track_descriptions);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio196481_track_types);

		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", "Audio196481_playlist.json");
		// Asks the manager to save the expanded playlist, so the PLAYLIST_EXPANDED handler does
		// not save again.
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner stays until a PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast, or onStop.
		showRefreshAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private static boolean initialized = true;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress; onPause clears the flag.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is pending; the scroll offset is read from the live
		// dialog view only while it is showing.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The two flags keep onStart from binding a second time while a connection is bound or
		// pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev614192.app669766.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614192.app669766.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's return value becomes cacheBound, so a failed bind is tried again on
			// the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so every start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app669766.broadcast.STATE_CHANGED");
			filter.addAction ("com.mivorio.dev614192.app669766.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.mivorio.dev614192.app669766.broadcast.POSITION_CHANGED");
			filter.addAction ("com.mivorio.dev614192.app669766.broadcast.TRACK_CHANGED");
			filter.addAction ("com.mivorio.dev614192.app669766.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver !=	null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app669766.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.mivorio.dev614192.app669766.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}

		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}

		}

		// Refreshes the bar from the service state right away; updateSeekBar disables the bar when
		// no service is bound.
		updateSeekBar();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Store the playlist
		if (playlistExpandable && !Audio196481_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync task holds a reference to this activity, so it is cancelled before the services
		// it reads are released.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset so the next onStart binds again. A bind still pending is undone too.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbinding also drops cacheService, so later actions send intents to AudioCacheService
		// instead.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so later updates look them up again.
		titleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	private void savePlaylist() {
		// The manager receives only the file name in the intent; the playlist itself goes through
		// its static slot, set before the service is started.
		Intent intent = new Intent("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.action.SAVE", null, this, Audio196481_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", "Audio196481_playlist.json");

		Audio196481_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}


	@Override
	protected void onUserLeaveHint() {
	}

	/*
    Event handlers for managing ringtone actions
*/

	private boolean canWriteSettings() {

		boolean canWrite = true;

		// Before Android M (API 23) no write-settings grant is needed, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {

				canWrite = false;
			}
		}

		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; a device reporting PHONE_TYPE_NONE does
		// not, which hides the ringtone item and blocks setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestSettingsPermission(int requestCode, int index) {
		// Stores the request so onActivityResult can retry it after the system write-settings
		// screen returns with SETTINGS_REQUEST_CODE.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				 new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Points the settings screen at this app's own package entry.
								intent.setData(Uri.parse("package:com.mivorio.dev614192.app669766"));
								startActivityForResult(intent, SETTINGS_REQUEST_CODE);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				 new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
	}

	private void setSoundFor(int index, int type) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and telephony for ringtones; each failure shows a toast and stops. Otherwise
		// SetRingtoneService is started with the item, the playlist folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

						return;
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev614192.app669766.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.mivorio.dev614192.app669766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev614192.app669766.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @param type RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
	 */
	private String getSoundTypeName (
			int type)
			 {


		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString (R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString (R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString (R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/*
    Music playback handlers
*/

	private void setTrackTitle (String title) {

		// statusText is updated even when the view is missing, so the title can still be saved and
		// restored.
		statusText = title;

		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	private void setElapsedTime (String time) {

		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime (String time) {

		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showRefreshAction() {
		// Before the menu exists the request is only recorded; onCreateOptionsMenu shows the
		// spinner when it finds the refresh item.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		// Clears any deferred request too, so a later menu creation does not show the spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Pulls the position from the service once per run and reschedules itself every 1000
			// ms while the service is playing, so the loop ends on pause or stop; a position of -1
			// shows "0:00".
			if (audioService != null && seekBar != null) {
				// Pull the current time
				int audioPos = audioService.getCurrentPosition();
				if (audioPos != -1) {
					seekBar.setProgress(audioPos);
					setElapsedTime(TimeFormat.format(audioPos));
				}
				else {
					seekBar.setProgress(audioPos);
					setElapsedTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Continue updating
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

		}
	};

	private void updateSeekBar() {
		// Looked up again on each call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is disabled unless a bound service is playing this screen's playlist.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar maximum is the track duration, so progress values use the same units
					// as getCurrentPosition and seekTo.
					seekBar.setMax(audioService.getDuration());
					// playTrack clears titleText, so this refreshes the title after a new track
					// starts.
					if (titleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int audioPos = audioService.getCurrentPosition();
					if (audioPos != -1) {
						seekBar.setProgress(audioPos);
						setElapsedTime(TimeFormat.format(audioPos));
					}
					else {
						seekBar.setProgress(0);
						setElapsedTime("0:00");
					}

					int audioDuration = audioService.getDuration();
					if (audioDuration != -1) {
						setTotalTime(TimeFormat.format(audioDuration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Continue updating the audio position
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only drags by the user seek the service; progress set from code
								// is ignored here.
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									setElapsedTime(TimeFormat.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);

				// Called after the listener is set so the buttons match whether the service is
				// playing.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False without a bound service or a playlist; otherwise it depends on the service holding
		// a playlist isSameAs this one.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean animatedStart) {

		boolean playing;
		// The pause button shows only when animatedStart is true and the service is playing this
		// playlist; otherwise play is shown. For example, a Playing broadcast for another screen's
		// playlist never reaches here, while a Stopped one shows play.
		if (animatedStart && isPlayingThisPlaylist()) {
			playing = true;
		}
		else {
			playing = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);

			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void playTrack(int index) {

		if (playlist != null) {
			// The local index moves even when no service is bound, so the list shows the
			// selection; the item itself comes from the adapter at the same index.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (playlistAdapter == null) ? null : (AudioItem) playlistAdapter.getItem(index);

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev614192.app669766.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing titleText makes updateSeekBar fetch the new now-playing text.
				titleText = null;

				// An unbound service is bound with the play intent; onServiceConnected then
				// refreshes the screen, otherwise updateSeekBar does it at once.
				if (!serviceBound) {
					// Make sure we can send to the audio service
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					// Update the seek bar -- will also refresh the text
					updateSeekBar();
				}

			}
		}

	}

	// New info opens at the top of the dialog.
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	// Drops the dialog built for earlier info, so that the next showDialog builds it anew.
	void refreshTrackInfoDisplay() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	// Synchronizes the cache states of the playlist items with the cache and audio services
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reaches the playlist, both services and the list through
		 * this reference.
		 */
		Audio196481 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks the playlist and returns whether any cache entry changed. With a bound audio
			// service it also drops stale completion flags, starts queued downloads when
			// auto-download is on, stops entries marked as playing that are not current, and marks
			// the current item as playing, streaming or paused; without one it only drops stale
			// completion flags.
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CachePolicy.keepFiles();
				boolean autoDownload = CachePolicy.autoDownload();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in as current, so no
					// row here counts as current.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks for cancellation on each item, so onStop can end it between
					// items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Forget cached entries whose file is gone
								if (cacheItem.completed && !(storageAvailable && activity.cachedFileExists(url))) {
									activity.cacheService.setCompleted(url, false);
									changed = true;
								}
								CacheItem.Status status = cacheItem.state;
								// Queued entries are downloaded only under auto-download and only
								// for downloadable items that are not live streams.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.url, false, false);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setState(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.Status.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setState(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the completion flags are checked, and a flag
					// is cleared when file keeping is off or the file is gone.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).completed
									&& !(storageAvailable && activity.cachedFileExists(url))) {
								activity.cacheService.setCompleted(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
