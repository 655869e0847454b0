/*
 * Bound and started service that plays a Playlist through one PlaybackControl at a time. Actions
 * arrive through onStartCommand and go to play, pause, stop, skip or rewind. playCurrent releases
 * any old player, sets a data source and prepares asynchronously; the prepared listener seeks to
 * trackIndex, starts playback and reports Playing. setState mirrors each state into the playlist
 * and broadcasts it within the package, and completion advances the list or stops. Audio focus
 * changes reach FocusHelper, which may pause or resume playback.
 */
package com.mivorio.dev614192.app669766;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of a Playlist: an asset through its file descriptor under the list's folder, a
 * URL as a stream. Screens bind it and send it the actions below.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum FocusState { Focused, NoFocusCanDuck, NoFocus }

	static final String PREFIX = "com.mivorio.dev614192.app669766.";
	static final String CHANNEL_ID = "playback";

	/**
	 * Asks the system for audio focus and passes its changes on to the service.
	 */
	final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
		boolean request(int streamType) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// True only when the system grants focus. A missing AudioManager counts as refused.
			return audioManager != null && audioManager.requestAudioFocus(this, streamType,
					AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandon() {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}
		}

		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
				// Playback resumes only if autoPlay is set, by a transient loss or by setAutoPlay,
				// and playback is still paused.
				if (autoPlay && state == PlaybackState.Paused) {
					resume();
				}
			} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				// Ducking keeps playback going. Only the focus state changes, and no volume is
				// lowered here.
				focusState = FocusState.NoFocusCanDuck;
			} else {
				// Any other change is a loss that pauses playback. AUDIOFOCUS_LOSS sets autoPlay
				// to false, so a later gain doesn't resume.
				focusState = FocusState.NoFocus;
				if (state == PlaybackState.Playing) {
					// A short loss resumes by itself once focus comes back.
					autoPlay = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
					// fromUser is false, so pause keeps the autoPlay value just set.
					pause(false);
				}
			}
		}
	}

	/**
	 * Last known focus. acquireAudioFocus skips the request while this is Focused.
	 */
	FocusState focusState = FocusState.NoFocus;
	FocusHelper focusHelper;
	/**
	 * Change this through setState so the playlist and the broadcast receivers follow.
	 */
	PlaybackState state = PlaybackState.Stopped;
	/**
	 * Null when no track is loaded, because releasePlayer clears it.
	 */
	PlaybackControl player;
	/**
	 * Where in the next track playback starts, in milliseconds.
	 */
	int trackIndex;
	/**
	 * Set by a transient focus loss or by setAutoPlay, and cleared by a user pause.
	 */
	private boolean autoPlay;
	private Playlist playlist;
	private String statusText = "";
	/**
	 * The last PLAYER_TYPE extra. play keeps it when an intent leaves the extra out, and every
	 * state broadcast carries it.
	 */
	private int playerType;

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new FocusHelper();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		// The system won't restart the service after its process is killed, so nothing is
		// redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (focusHelper != null) {
			focusHelper.abandon();
		}
		super.onDestroy();
	}

	int getNotificationId() {
		// A fixed id, so updateNotification replaces the same notification each time.
		return 3;
	}

	int getRequestCode() {
		// All notification actions share this request code. Their actions differ, so each still
		// gets its own PendingIntent.
		return 4;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getSkipAction() {
		return PREFIX + "audio.action.SKIP";
	}

	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	/**
	 * Empty hooks for subclasses, called on stop, completion, start and pause, when a track is
	 * selected, and to save a paused position.
	 */
	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onTrackSelected(String filepath) {
	}

	protected void savePlaybackPosition(String url, long position) {
	}

	void acquireAudioFocus() {
		// Focus is requested only when the service doesn't hold it. If the request is refused,
		// focusState stays as it was and callers go on playing.
		if (focusState != FocusState.Focused && focusHelper != null
				&& focusHelper.request(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public AudioItem getCurrentItem() {
		// Null when no playlist is set.
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getTitle() {
		AudioItem item = getCurrentItem();
		return item != null ? item.title : "";
	}

	public String getNowPlayingText() {
		return statusText;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist, the defaults are SEQUENTIAL and OFF.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// True only while a non-asset item is actually playing; a stream that is paused or
		// preparing gives false.
		return isPlaying() && item != null && item.isStream();
	}

	public boolean isPrepared() {
		// prepared is set only in the prepared listener, so a player that is still preparing
		// counts as not prepared.
		return player != null && player.prepared;
	}

	/**
	 * Whether the service should start playing again by itself once it regains audio focus.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public int getDuration() {
		// Returns -1 when no player is prepared or when the track is a live stream, which has no
		// length.
		return isPrepared() && !player.live ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		// Runs only when the player supports SEEK_TO; the new position is then broadcast.
		if (player != null && player.supports(PlaybackControl.Command.SEEK_TO)) {
			player.seekTo(position);
			Intent intent = broadcastIntent("broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	void setState(PlaybackState newState) {
		// The state is copied into the playlist so whoever holds the list sees it. The broadcast
		// carries the state name, the player type and the current item, which may be null.
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = broadcastIntent("broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
		sendBroadcast(intent);
	}

	void setStatusText(String text) {
		statusText = text;
		Intent intent = broadcastIntent("broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}

	private Intent broadcastIntent(String action) {
		// Each action is prefixed, put in the default category and limited to this package, so
		// only the app's receivers get it.
		Intent intent = new Intent(PREFIX + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}

	/**
	 * Plays the track at the TRACK_INDEX extra, or the list's current one; the track that is loaded
	 * goes on where it is, and resumes if it was paused.
	 */
	void play(Intent intent) {
		// This is read before the playlist check, so even a play that fails updates playerType.
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		if (playlist == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
		// A prepared, not stopped player on the same item is kept: a paused one resumes and a
		// playing one continues. A player still preparing isn't prepared yet, so it gets replaced.
		if (isPrepared() && state != PlaybackState.Stopped && AudioItem.isSameItem(playlist.getItem(index), player.item)) {
			if (state == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		// An out-of-range index, for example 5 in a list of 3, falls back to 0.
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	private void playCurrent() {
		AudioItem item = getCurrentItem();
		// With no current item there is nothing to play, so the service stops.
		if (item == null) {
			stop();
			return;
		}
		// The old player is released first, so only one player exists at a time.
		releasePlayer();
		player = new PlaybackControl();
		player.live = item.type.isLiveStream();
		player.item = item;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The track starts here; onPrepared, which a subclass may replace, reports it.
				player.prepared = true;
				// Seeks only for a positive position and only when the player supports it.
				// trackIndex is reset either way, so it applies to this track only.
				if (trackIndex > 0 && player.supports(PlaybackControl.Command.SEEK_TO)) {
					player.seekTo(trackIndex);
				}
				trackIndex = 0;
				player.start();
				AudioService.this.onPrepared(mp);
			}
		});
		// Completion and errors go to this service's own handlers.
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// An asset plays through its descriptor range, found under the playlist's folder,
				// and the descriptor is closed once setDataSource has it.
				AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.url);
			}
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(item.title + ": " + e.getMessage());
			return;
		}
		// Hook, focus, status text, the Preparing state and the TRACK_CHANGED broadcast all come
		// before prepareAsync, so listeners know the track before it starts.
		onTrackSelected(item.url);
		acquireAudioFocus();
		setStatusText(item.title);
		setState(PlaybackState.Preparing);
		sendBroadcast(broadcastIntent("broadcast.TRACK_CHANGED"));
		// Returns at once. The prepared listener carries on from there.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Reached through the prepared listener after start, not registered on the player
		// directly.
		setState(PlaybackState.Playing);
		onPlaybackStarted();
		updateNotification();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
		// When advance reports no next track, playback stops.
		if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer the error is handled, so onCompletion isn't called
		// afterwards.
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendError(getTitle() + ": error " + what);
		return true;
	}

	private void sendError(String message) {
		Intent intent = broadcastIntent("broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void resume() {
		acquireAudioFocus();
		// Callers reach this only while Paused with a prepared player, so player is not null here.
		player.start();
		setState(PlaybackState.Playing);
		onPlaybackStarted();
		updateNotification();
	}

	/**
	 * Pauses a playing track; fromUser also drops a pending resume after a loss of focus.
	 */
	void pause(boolean fromUser) {
		// Acts only in the Playing state with a player that supports PAUSE; otherwise nothing
		// changes.
		if (state == PlaybackState.Playing && player != null && player.supports(PlaybackControl.Command.PAUSE)) {
			if (fromUser) {
				autoPlay = false;
			}
			player.pause();
			AudioItem item = getCurrentItem();
			if (item != null) {
				// The position goes to the hook before the Paused state is broadcast.
				savePlaybackPosition(item.url, player.getCurrentPosition());
			}
			setState(PlaybackState.Paused);
			onPlaybackPaused();
			updateNotification();
		}
	}

	void stop() {
		releasePlayer();
		// The service always leaves the foreground and removes the notification, but the state
		// broadcast and hook run only on a real change.
		stopForeground(true);
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
	}

	/**
	 * The next track, as the user asks for it.
	 */
	void skip() {
		// Uses a MANUAL advance. When the playlist reports no next track, the current track keeps
		// playing.
		if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
			playCurrent();
		}
	}

	/**
	 * The previous track.
	 */
	void rewind() {
		if (playlist != null && playlist.previous()) {
			playCurrent();
		}
	}

	/**
	 * Plays the URL the intent carries, as a list of its own.
	 */
	void openUrl(Intent intent) {
		String url = intent.getDataString();
		// Builds a one-track playlist from the URL, replaces any current list with it and plays it
		// at once. A null or empty URL does nothing.
		if (url != null && url.length() > 0) {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(url, url);
			expander.addTracks(new String[] {url}, new String[] {url}, new String[] {""}, new String[] {"url"});
			setPlaylist(expander.build());
			playlist.setCurrentIndex(0);
			playCurrent();
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		// Only a paused service replays the intent; a stopped or playing one ignores it.
		if (isPaused()) {
			play(intent);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Clearing the field also makes isPrepared false.
			player = null;
		}
	}

	/**
	 * Shows what plays, with actions to pause, play and stop, while the service runs in front.
	 */
	void updateNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. Creating one again with the same id
		// leaves the existing channel in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.button_play)
				.setContentTitle(getTitle())
				.setContentText(getNowPlayingText());
		// The first action toggles, Pause while playing and Play otherwise, and Stop is always
		// added.
		if (isPlaying()) {
			builder.addAction(0, getString(R.string.pause), serviceIntent(getPauseAction()));
		} else {
			builder.addAction(0, getString(R.string.play), serviceIntent(getPlayAction()));
		}
		builder.addAction(0, getString(R.string.stop), serviceIntent(getStopAction()));
		Notification notification = builder.build();
		// Puts the service in the foreground under the fixed id, replacing the previous
		// notification.
		startForeground(getNotificationId(), notification);
	}

	private PendingIntent serviceIntent(String action) {
		// An explicit intent to the runtime class, so a subclass receives its own actions back.
		Intent intent = new Intent(action, null, this, getClass());
		// FLAG_IMMUTABLE is added only from Android M on, where it exists.
		return PendingIntent.getService(this, getRequestCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
	}
}
