/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of player controls, and drives
 * playback by sending intents to a bound AudioService, whose broadcasts update the seek bar, title
 * and play/pause buttons. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio196478_PlaylistManager, whose broadcasts swap the
 * new list in and align it with the list the service is playing. A second bound AudioCacheService
 * handles downloads, and CacheStateTask brings its per-track cache state in line with the player.
 * Context menu entries set a track as ringtone, notification or alarm sound once permissions
 * allow, share text, or fetch track info for a dialog. Services are bound and receivers registered
 * in onStart and released in onStop, while shuffle and repeat modes persist in shared preferences.
 */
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
import android.content.res.AssetFileDescriptor;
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

/**
 * Serves as the click listener for the control buttons and, through the PlaylistAdapter that
 * refreshList creates with this activity passed in twice, as the listener for row taps and row
 * context menus.
 */
public class Audio196478 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener { 
	/**
	 * Background color of the control bar, taken from the toolbar swatch when one arrives.
	 */
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * List shown in the RecyclerView. It is null until onCreate builds it or a manager broadcast
	 * delivers it, so every user of it checks for null. It may be replaced by the service's own
	 * instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached title view. playTrackAt and onStop reset it to null, and updateSeekBar takes a null
	 * value as the signal to read the now-playing text from the service again.
	 */
	private TextView titleView;

	/**
	 * -1 until onCreate looks up the string id of the app's name.
	 */
	int appNameId = -1;
	/**
	 * ARGB color for the main control icons and time texts, replaced by updateControlColors once a
	 * theme or swatch color is known.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Dimmer color that the shuffle and repeat indicators use while their mode is off, and that
	 * the other controls do not use.
	 */
	private int themeIconColor = 0xdfffffff;

	/**
	 * Refresh action of the options menu. It is null before the menu exists or when the item was
	 * removed, in which case startRefreshProgress only records the request.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onCreate, onStop and onRestart load, save or reload the list, and it survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList with a bound service, or the next service connection, starts
	 * track 0 and clears the flag.
	 */
	private boolean pendingRefresh;
	/**
	 * Records that a refresh spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu starts it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true for expandable playlists.
	 */
	private boolean needRefreshAction;

	private CacheSession cacheSession;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Shared by every instance of this activity, so its state outlives a single activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean firstRun = true;
	/**
	 * Request code for the system write-settings screen. It is kept apart from RINGTONE,
	 * NOTIFICATION_SOUND and ALARM (1 to 3), which are used as runtime permission request codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Sound type (RINGTONE, NOTIFICATION_SOUND or ALARM) and track row waiting on a permission
	 * dialog or on the settings screen. -1 means nothing is waiting. Both values are cleared on
	 * denial, cancel or completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Switches for the context and options menu entries. onContextItemSelected checks them again,
	 * so an entry still does nothing while its switch is off.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuOptionEnabled = true;
	
   	/**
   	 * Evaluates to "audio_event".
   	 */
   	private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_" + "event"; 
   	}

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
      	return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
     	return getString(R.string.Audio196478_activity_title);
    }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, because
	 * play, pause, prev and the others exist only in the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio196478_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id that the inflated layout gives its own root.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The button may already be cached by an earlier updatePlayPauseButtons call, so it is
		// looked up only when still null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, which lets it skip relayout of itself when
		// the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The app name id is looked up once per instance; -1 marks it as not yet read.
		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}
		boolean restoringTrackInfo;
		// Restores the track info dialog and refresh state written by onSaveInstanceState under
		// the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog counts as restoring track info, which changes
			// the age limit passed to loadPlaylist below.
			restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title view is filled again from the saved status text, so a rotation keeps the
			// last shown message.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// A recreated activity never inherits a request to autoplay track 0.
		pendingRefresh = false;
		// The manager is asked to load only when it is not already loading or expanding; otherwise
		// its coming broadcast delivers the list to this instance.
		if (!Audio196478_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio196478_track_types,
					R.array.Audio196478_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Without track info to restore, the load passes PLAYLIST_MAX_AGE_MILLIS (86400000
				// ms, one day) as the age limit; while an info dialog is being restored it passes
				// 0 instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				// A fixed playlist is built at once from the four resource arrays with the stored
				// shuffle and repeat modes, and refreshList puts it into the adapter.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Audio196478_track_files,
						R.array.Audio196478_track_titles,
						R.array.Audio196478_track_descriptions,
						R.array.Audio196478_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start while the manager is busy, the flags are worked out again from the
			// resources; on recreation the restored values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio196478_track_types, R.array.Audio196478_track_files);
			}
			// The spinner is deferred through startProgressWhenReady when the menu does not exist
			// yet.
			if (Audio196478_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Hardware volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, 
    		(LinearLayout) findViewById(R.id.contentAdLayout)); 
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes the control colors come from the toolbar theme until a swatch color arrives
		// through onToolbarSwatchReady.
		updateControlColors(-1);
	}

	/**
	 * Cancels any running track info lookup and drops the references to it, to the item being
	 * fetched and to the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Return from the write-settings screen opened by requestWriteSettingsPermission. If writing
	 * is now allowed, the remembered sound request goes on to the storage permission step;
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the list scroll position and playlist state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * color -1 means the swatch has no background color, so the control bar keeps its own.
	 * textColor goes to updateControlColors, where -1 likewise falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		updateControlColors(textColor);
	}

	// Colors the player controls; -1 takes the text color of the toolbar theme.
	private void updateControlColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			iconColor = color;
		}
		// The indicators start with the main icon color and switch to the theme's secondary text
		// color when a toolbar theme is set.
		themeIconColor = iconColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// Shuffle and repeat are painted with the dimmer color here; updateShuffleIndicator
			// and updateRepeatIndicator switch them to iconColor when their mode is on.
			shuffle.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when playing is true and the service
	 * is on this activity's playlist, so a service playing some other list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		int showPause;
		
		boolean isPlaying = playing && isPlayingCurrentPlaylist(); 
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) 
				playButton.setVisibility(View.GONE);
			else 
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			showPause = isPlaying ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(showPause);
		}
	}
	
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Each control either sends an action intent to the bound service or, when the service is not
	 * on this playlist, changes only the local list. Clicks that need the service are ignored
	 * until it is bound.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// Play hands this playlist to the service and starts at the list's current index,
				// or at 0 when there is no list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;	
					Intent intent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
					intent.putExtra("com.mivorio.dev614192.app669766.extra.TRACK_INDEX", 
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev614192.app669766.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this list, prev is a rewind command to it. Otherwise
				// only the list's cursor moves back, and the rows are redrawn so the highlight
				// follows.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, 
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				// Same split as prev: a skip command when the service plays this list, otherwise a
				// manual advance of the local cursor.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, 
							this, audioService.getClass());
					startService(intent);
				} else {		 
					if (playlist != null) {
						playlist.advance(Playlist.Advance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL turns into
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public void onItemSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onPopulateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Context menu group ids. RINGTONE, NOTIFICATION_SOUND and ALARM also serve as runtime
	 * permission request codes, so onRequestPermissionsResult can tell which sound type was asked
	 * for. The DIALOG_ ids are a separate numbering passed to showDialog.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_AND_PLAY = 11;
	private static final int MENU_CACHE = 12;
	private static final int MENU_PLAY_CACHED = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_CONTINUOUS = 15;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_PLAY_FROM_START = 18;
	private static final int MENU_DELETE_CACHED_FILE = 19;
	
	/**
	 * The item id carries the row position set in onPopulateContextMenu; -1, and groups not listed
	 * here, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) { 
			switch (item.getGroupId()) {
			case RINGTONE:
				if (ringtoneMenuEnabled) {
					// Each sound type needs the write-settings permission first. Without it the
					// user is asked and sent to the system settings screen, and onActivityResult
					// resumes the request.
					if (canWriteSettings()) {
						setRingtoneWithPermission(RINGTONE, position);
					} else {
						requestWriteSettingsPermission(RINGTONE, position);
					}
				}
				break;
			case NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
					}
				}
				break;
			case ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(ALARM, position);
					} else {
						requestWriteSettingsPermission(ALARM, position);
					}
				}
				break;
			case SHARE:
				if (shareMenuEnabled) {
					// Share text comes from formatNowPlaying for the chosen row, with a "listening
					// to" line naming the app as fallback when that text is empty.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = formatNowPlaying(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND); 
							intent.setType("text/plain"); 
							intent.putExtra(Intent.EXTRA_TEXT, text); 
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the actual lookup.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_CACHE_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Only downloadable items that are not live streams are cached. With the
						// cache service bound it is called directly; otherwise a DOWNLOAD intent
						// starts it, with autoplay true here and false for MENU_CACHE.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev614192.app669766.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev614192.app669766.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case MENU_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev614192.app669766.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev614192.app669766.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Queues playback of the cached copy only while the cache service is bound; otherwise
			// the entry does nothing.
			case MENU_PLAY_CACHED:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.queuePlayback(audioItem.url);
					}
				}
				break;
			case MENU_PLAY:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Handled exactly like MENU_PLAY.
			case MENU_PLAY_CONTINUOUS:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				// Pause and stop act only when the row is the current track of the very playlist
				// the service is playing.
				if (audioService != null && playlist != null) { 
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, 
								this, audioService.getClass());
						startService(intent);
					} 
				}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null) { 
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, 
								this, audioService.getClass());
						startService(intent);
					} 
				}
				break;
			case MENU_PLAY_FROM_START:
				// For the current track the service seeks to 0 and the cached progress resets; for
				// any other row only the cached progress resets, and only while the cache service
				// is bound. The rows are redrawn when either reset happened.
				if (audioService != null && playlist != null) { 
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_DELETE_CACHED_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev614192.app669766.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
    /**
     * Overrides with an empty body, so the superclass handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes are the sound type ids passed by setRingtoneWithPermission, and the track
     * comes from pendingTrackIndex stored before the request. A denied or empty result does
     * nothing.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == 
                     PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == 
                    PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } 
                break;
            }
            case ALARM: {
                if (grantResults.length > 0 && grantResults[0] == 
                    PackageManager.PERMISSION_GRANTED) {
                 setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } 
                break;
            }
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
            }
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Content view of the track info dialog, inflated by onCreateDialog and filled by
	 * onPrepareDialog.
	 */
	private View trackInfoView;
    /**
     * Text of the track info dialog, kept in fields so it survives recreation through the saved
     * state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved so the progress dialog restored after
     * recreation can start the lookup again in onPrepareDialog.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last item whose lookup gave no usable info; live streams with this URL are not
     * looked up again.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs. Closing the info dialog by OK or cancel clears
     * showingTrackInfo, so it is not restored; cancelling the progress dialog stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO: {
        	trackInfoView = LayoutInflater.from(this)
        		.inflate(R.layout.audio_track_info, null);
        	dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
        		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) { 
        				showingTrackInfo = false;
        			}
        		}) 
        		.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) { 
        				showingTrackInfo = false;
        			}
        		})
        		.create(); 
        	break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The progress dialog is removed here only while a task exists; otherwise
					// cancelling just closes it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
        	});
        	break;
        }
        default: {
        	dialog = super.onCreateDialog(id);
        }
        }
        return dialog;
    }
    
    /**
     * Fills the dialog fields from a lookup result. Example: item title "Radio" and song title
     * "Now" give "Radio", two line breaks, then "Now". Artist, album and year are always emptied,
     * so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, ResolvedTrack resolvedTrack) {
    	// Uses identity comparison with ResolvedTrack.empty(). A null or empty result leaves only
    	// the item title, no server details, and records the URL in lastBadHtml.
    	if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
    		String lineSep = System.getProperty("line.separator");
    		if (resolvedTrack.getSongTitle().length() > 0) {
    			trackInfoTitle = item.title + lineSep + lineSep 
    				+ resolvedTrack.getSongTitle();
    		} else {
    			trackInfoTitle = item.title;
    		}
    		// Server block: an online or offline line (online when serverStatus is not 0), then
    		// current and total listeners, peak listeners, maximum listeners and bitrate, one per
    		// line.
    		trackInfoShoutcast = (resolvedTrack.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
    			+ lineSep
    			+ getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners, resolvedTrack.totalListeners)
    			+ lineSep
    			+ getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners)
    			+ lineSep
    			+ getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners)
    			+ lineSep
    			+ getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
    	} else {
    		trackInfoTitle = item.title;
    		trackInfoShoutcast = "";
    		lastBadHtml = item.url;
    	}
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.description;
    }

    /**
     * Called by the lookup listeners and the asset error path. The task and pending item are
     * cleared at once, and the dialog change is posted to the handler, so it runs on the main
     * thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) { 
    	trackInfoTask = null;
    	gettingTrackInfo = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				// The progress dialog is replaced by the info dialog. Resetting the scroll
    				// makes a new result open at the top.
    				removeDialog(DIALOG_GETTING_TRACK_INFO);
    				setTrackInfo(item, resolvedTrack);
    				trackInfoScrollY = 0;
					showingTrackInfo = true;
    				showDialog(DIALOG_TRACK_INFO);
    				isDifferentFromLastBad(item.url);
    			}
    		});
    	}
    }
    
	private int rotation = -1;

	/**
	 * Share is pinned to the toolbar or removed; refresh stays only for expandable playlists. A
	 * spinner requested before the menu existed is started now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) { 
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) { 
    	super.onPrepareDialog(id, dialog); 
    	if (id == DIALOG_TRACK_INFO) {
    		if (showingTrackInfo && trackInfoView != null) {
    			{
    				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
    				if (textView != null) {
    					// An empty or null title shows the track_has_no_title text instead of
    					// hiding the section.
    					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    						textView.setText(trackInfoTitle);
    					} else {
    						textView.setText(getString(R.string.track_has_no_title));
    					}
    				}
    			}
    			{
    				View heading = trackInfoView.findViewById(R.id.artist_heading);
    				View divider = trackInfoView.findViewById(R.id.artist_line);
    				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    					if (heading != null) {
    						heading.setVisibility(View.VISIBLE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoArtist);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (heading != null) {
    						heading.setVisibility(View.GONE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    			}
    			{
    				View heading = trackInfoView.findViewById(R.id.album_heading);
    				View divider = trackInfoView.findViewById(R.id.album_line);
    				TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    					if (heading != null) {
    						heading.setVisibility(View.VISIBLE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoAlbum);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (heading != null) {
    						heading.setVisibility(View.GONE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    			}
    			{
    				View heading = trackInfoView.findViewById(R.id.year_heading);
    				View divider = trackInfoView.findViewById(R.id.year_line);
    				TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    				if (trackInfoYear != null && trackInfoYear.length() > 0) {
    					if (heading != null) {
    						heading.setVisibility(View.VISIBLE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoYear);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (heading != null) {
    						heading.setVisibility(View.GONE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    			}
    			{
    				View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    				View divider = trackInfoView.findViewById(R.id.shoutcast_line);
    				TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    					if (heading != null) {
    						heading.setVisibility(View.VISIBLE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoShoutcast);
    						textView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					if (heading != null) {
    						heading.setVisibility(View.GONE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    			}
    			{
    				View heading = trackInfoView.findViewById(R.id.description_heading);
    				View divider = trackInfoView.findViewById(R.id.description_line);
    				TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);
    				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    					if (heading != null) {
    						heading.setVisibility(View.VISIBLE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.VISIBLE);
    					}
    					if (textView != null) {
    						textView.setText(trackInfoDescription);
    						textView.setVisibility(View.VISIBLE);
    						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    						if (scroll != null) {
    							// The scroll position is applied in a posted runnable, after the
    							// dialog has laid out its text; before layout there is nothing to
    							// scroll.
    							scroll.post(new Runnable() {
    								@Override
    								public void run() {
    									scroll.scrollTo(0, trackInfoScrollY);
    								}
    							});
    						}
    					}
    				} else {
    					if (heading != null) {
    						heading.setVisibility(View.GONE);
    					}
    					if (divider != null) {
    						divider.setVisibility(View.GONE);
    					}
    					if (textView != null) {
    						textView.setVisibility(View.GONE);
    					}
    				}
    			}
    		}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
    		// The item is copied into a final local because the listeners and posted runnables
    		// below use it after gettingTrackInfo may have been cleared.
    		final AudioItem item = gettingTrackInfo; 
    		if (item != null) { 
    			if (item.type.isLiveStream()) {
    				// A live stream whose URL last gave no info skips the network and shows empty
    				// info at once.
    				if (isDifferentFromLastBad(item.url)) {
    					gettingTrackInfo = item;
    					//Shoutcast track
    					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
    						@Override
    						public void onResult(ResolvedTrack resolvedTrack) {
    							showTrackInfo(item, resolvedTrack);
    						}
    					};
    					ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
    					trackInfoTask = task;
    					task.execute(new String[]{item.url});
    				} else {
    					showTrackInfo(item, ResolvedTrack.empty());
    				}
    			} else {
    				gettingTrackInfo = item;
    				//Non-shoutcast track
    				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
    					@Override
    					public void onResult(ResolvedTrack resolvedTrack) {
    						showTrackInfo(item, resolvedTrack);
    					}
    				};
    				// Asset tracks are read from the APK under the playlist folder: folder "music"
    				// and URL "a.mp3" open "music/a.mp3", while a null or empty folder opens the
    				// URL as it is.
    				if (item.isAsset()) {
    					AssetInfoTask task = new AssetInfoTask(listener);
    					trackInfoTask = task;
    					try {
							String assetFileName = item.url;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + assetFileName;
							}
    						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ResolvedTrack.empty());
									}
								});
							}
						}
    				} else {
    					UrlInfoTask task = new UrlInfoTask(listener);
    					trackInfoTask = task;
    					task.execute(new String[]{item.url});
    				}
    			}
    		} else {
    			// No item to look up, so the progress dialog is only removed.
    			if (handler != null) {
    				handler.post(new Runnable() {
    					@Override
    					public void run() {
    						removeDialog(DIALOG_GETTING_TRACK_INFO);
    					}
    				});
    			}
    		}
    	}
    }


	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem modeCheck = subMenu.findItem(
						(mode == Playlist.ShuffleMode.SEQUENTIAL ? 
							R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (modeCheck != null) {
					modeCheck.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeCheck = subMenu.findItem(modeId);
				if (modeCheck != null) {
					modeCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Second step of setting a sound: needs the storage permission. It shows a rationale first
	 * when the platform asks for one, requests the permission with the sound type as request code,
	 * or sets the sound at once and clears the pending request when the permission is already
	 * held.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The confirm dialog uses one listener for both buttons; only the positive button
				// leads to the permission request, and the others clear the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio196478.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case RINGTONE:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks whether to open the system settings screen that lets this app write settings. The
	 * result arrives in onActivityResult with REQUEST_CODE_WRITE_SETTINGS, and declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        // The package: URI selects which app's toggle the settings screen shows.
			        intent.setData(Uri.parse("package:com.mivorio.dev614192.app669766"));
			        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
			    	pendingTrackIndex = -1;
					break;
				}
			}
    	}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
		    	pendingTrackIndex = -1;
			}
    	});
	}

	/**
	 * Before API 23 writing settings needs no user grant, so the result is true there.
	 */
	private boolean canWriteSettings() {
    	boolean canWrite = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWrite = Settings.System.canWrite(this);
    	}
    	return canWrite;
	}

	/**
	 * Without a TelephonyManager the device is taken to have a phone; otherwise it needs a phone
	 * type other than PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneRadio() {
		boolean hasPhone = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) { 
			hasPhone = true; 
		} else { 
			hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
		}
    	return hasPhone;
	}

	private String formatNowPlaying(AudioItem item) {
		// Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)", and a
		// stream then adds a space and its URL. An empty title falls back to the URL, or to empty
		// text. Text that is not empty is passed through listening_to.
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.isStream()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Handled items stay true; shuffle items leave handled false, so the superclass also sees them
	 * after the mode changes. Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
    	switch (item.getItemId()) {
    	case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, 
					this, audioService.getClass());
				startService(intent);
			}
			handled = true;
    		break;
    	case R.id.share:
    		{
                //Listening to (title) url
            	String text = "";
                // With a prepared service, the share text is "listening to" the service's
                // now-playing text unless that text is empty or the no_track string, followed by
                // the URL for streams.
                if (audioService != null && audioService.isPrepared()) {
                	String songTitle = audioService.getNowPlayingText();
                	if (songTitle != null && songTitle.length() > 0 
                			&& !songTitle.equals(getString(R.string.no_track))) {
                		text = getString(R.string.listening_to, songTitle);
                	}
                	AudioItem audioItem = audioService.getCurrentItem();
                	if (audioItem != null && audioItem.isStream()) {
                		if (text.length() > 0) {
                			text += " ";
                		}
                		text += audioItem.url;
                	}
                } else {
                	// Without a prepared service, the text comes from the list's current item, or
                	// is empty when the list has no current index.
                	text = playlist != null && playlist.getCurrentIndex() != -1 ? 
                			formatNowPlaying(playlist.getCurrentItem()) : "";
                }

                // Falls back to "listening to" the app name when nothing else produced text.
                if (text.length() == 0) {
                	text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND); 
                intent.setType("text/plain"); 
                intent.putExtra(Intent.EXTRA_TEXT, text); 
                startActivity(intent);
        		handled = true;
    		}
    		break;
    	case R.id.refresh:
    		{
    			// The scroll position is saved before expanding, so refreshList can scroll back to
    			// it when the expanded list arrives.
    			saveListState();
    			expandPlaylist();
    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
    			handled = true;
    		}
    		break;
    		case R.id.shuffle_mode_on:
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			break;
    		case R.id.shuffle_mode_off:
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    			break;
    		case R.id.repeat_mode_off:
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.OFF, null);
    				handled = true;
    			}
    			break;
    		case R.id.repeat_mode_single:
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    				handled = true;
    			}
    			break;
    		case R.id.repeat_mode_all:
    			if (playlist != null) {
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    				handled = true;
    			}
    			break;
    		// Always only shows the no_current_track toast.
    		case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
				handled = true;
    			break;
    	}
    	if (!handled) {
    		handled = super.onOptionsItemSelected(item);
    	}
        return handled;
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is only written while the info
     * dialog shows, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) { 
    	super.onRestoreInstanceState(savedInstanceState); 
    }

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL. Enum valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
	 * SEQUENTIAL fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 
				MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString(PREF_PLAYLIST_MODE, 
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same pattern as getShuffleMode, with OFF as the default repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 
				MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString(PREF_REPEAT_MODE, 
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to this list, shuffling it when switched on, and to the service's list. The
	 * service list is shuffled separately only when there is no local list or its tracks differ
	 * from the local list's. Then it updates the indicator and stores the mode with a synchronous
	 * commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) { 
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE 
					&& ((playlist == null) || !serviceList.hasSameTracks(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name()); 
				editor.commit();
			}
		}
		// Menu selections pass null, so only the control bar taps show a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local list, updates the indicator and stores the
	 * mode; an optional toast confirms it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name()); 
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

    /**
     * Binds both services and registers the three receivers each time the screen becomes visible;
     * onStop undoes all of this. Broadcasts sent while the screen is stopped are missed, so
     * updateSeekBar refreshes the controls from the service here.
     */
    @Override
    protected void onStart() { 
    	super.onStart();
		playerType = PodcastPreferences.getPlayerType(this); 
    	// serviceBinding stops a second bind while the first is still pending; it stays true until
    	// onStop.
    	if (!serviceBound && !serviceBinding) {
    		serviceBinding = true;
    		Intent audioServiceIntent = new Intent("com.mivorio.dev614192.app669766.audio.action.START", null, 
    				this, AudioService.class);
    		audioServiceIntent.putExtra("com.mivorio.dev614192.app669766.extra.PLAYER_TYPE", 0);
    		bindService(audioServiceIntent, serviceConnection, 
    				Context.BIND_AUTO_CREATE);
    	}
    	if (!cacheServiceBound) {
    		// Records whether the bind request was accepted; the connection callback sets the flag
    		// again once connected.
    		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	}
    	if (audioServiceReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614192.app669766.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.mivorio.dev614192.app669766.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.mivorio.dev614192.app669766.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.mivorio.dev614192.app669766.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.mivorio.dev614192.app669766.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
    			registerReceiver(audioServiceReceiver, intentFilter);
    		}
    	}
    	if (setRingtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614192.app669766.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.mivorio.dev614192.app669766.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
    			registerReceiver(setRingtoneReceiver, intentFilter);
    		}
    	}
    	if (playlistManagerReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
    			registerReceiver(playlistManagerReceiver, intentFilter);
    		}
    	}
    	updateSeekBar();
    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev614192.app669766.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * A single toast is reused, so repeated mode taps replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    
    private void showToast(String message) { 
    	if (message != null && message.length() > 0) {
        	if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (toast != null) { 
        		toast.setText(message);    			
    			toast.show();
        	}
    	}
	}

    /**
     * True only with the cache service bound, a non-empty URL and a file at the path the service
     * maps that URL to.
     */
    private boolean cacheFileExists(String url) {
    	return audioCacheService != null && url != null && url.length() > 0
    		&& new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Brings the cache service's records for each track in line with the player on a background
     * thread, stopping early when cancelled. It runs once per cache service connection and is
     * cancelled in onStop. A true result means some record changed, and onPostExecute then redraws
     * the rows.
     */
    final class CacheStateTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed;
			if (playlist != null && audioCacheService != null) {
				boolean keepFiles = CachePolicy.keepFiles();
				boolean autoDownload = CachePolicy.autoDownload();
				if (audioService != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// and isPlayingItem only counts together with isPlaying.
					AudioItem playing = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isPlayingItem = item.isSameAs(playing);
							if (audioCacheService.hasItem(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A completed entry is reset unless files are kept and its file
								// still exists. Example: with keepFiles false, a completed entry
								// is reset even when its file is present.
								if (cacheItem.completed && !(keepFiles && cacheFileExists(url))) {
									audioCacheService.setCompleted(url, false);
									changed = true;
								}
								CacheItem.Status state = cacheItem.state;
								// With auto download on, queued entries start downloading;
								// otherwise entries marked PLAYING or STREAMING are stopped unless
								// they are the track the service is playing now.
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.startDownload(
												item.url, false, false);
									}
								} else if ((state == CacheItem.Status.PLAYING 
										|| state == CacheItem.Status.STREAMING)
										&& !(isPlaying && isPlayingItem)) {
									audioCacheService.setState(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The playing track gets STREAMING or PLAYING from the service's
							// state, or PAUSED when paused; a stopped service leaves its record as
							// it is.
							if (isPlaying && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(url, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										audioCacheService.setState(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setState(url, CacheItem.Status.PAUSED); 	
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the completed flags are checked.
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (audioCacheService.hasItem(url)
									&& audioCacheService.getItem(url).completed
									&& !(keepFiles && cacheFileExists(url))) {
								audioCacheService.setCompleted(url, false);
								changed = true;
							}
						}
					}
				} 
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && recyclerView != null) { 
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	private CacheStateTask cacheTask;

	/**
	 * Last step of setting a sound, reached once permissions allow. It needs mounted external
	 * storage, a valid row and a track that is not a live stream, and a ringtone also needs a
	 * phone radio. SetRingtoneService does the work and reports back through broadcasts to
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int position, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) { 
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast
							.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getSoundTypeName(soundType)), Toast.LENGTH_LONG)
							.show();
					} else {
						boolean canSetRingtone = hasPhoneRadio() || soundType != RingtoneManager.TYPE_RINGTONE;
						if (canSetRingtone) {
				   			Intent intent = new Intent(Audio196478.this, 
				   					SetRingtoneService.class);
				   			intent.putExtra("com.mivorio.dev614192.app669766.SetRingtoneService.AUDIO_ITEM",  
				   					audioItem);
				   			intent.putExtra("com.mivorio.dev614192.app669766.SetRingtoneService.AUDIO_FOLDER",
				   					playlist.folder);
				   			intent.putExtra("com.mivorio.dev614192.app669766.SetRingtoneService.RINGTONE_TYPE", 
				   					soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
		   							Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Audio196478.this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio196478.this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast
				.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(soundType)), Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types handled here; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void setTotalTimeText(String text) { 
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Puts the seek bar and the elapsed time back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Phase of the paused blink: the timer alternately shows and hides the elapsed time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Blinks the elapsed time while playback is paused.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Visibility is restored only when the time view is cached, because the timer only changes
	 * that cached view.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Plays a row by moving the list's cursor, handing the whole list to the service and sending a
	 * play command with the row index. Nothing is sent when there is no adapter item at that index
	 * or no bound service.
	 */
	private void playTrackAt(int indexInPlaylist) {
		if (playlist != null) {
			playlist.setCurrentIndex(indexInPlaylist);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? 
				(AudioItem)adapter.getItem(indexInPlaylist) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, 
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614192.app669766.extra.TRACK_INDEX", indexInPlaylist);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar read the new now-playing text
			// from the service.
			titleView = null;
			// If the service is not bound yet, it is bound with the same play intent; the
			// connection callback then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, 
					Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * list's player state and current track, in the activity's private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String intentAction = intent.getAction();
    		// Neither result needs handling here.
    		if ("com.mivorio.dev614192.app669766.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
        	} else if ("com.mivorio.dev614192.app669766.SetRingtoneService.ERROR".equals(intentAction)) {
        	}
    	}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist, so another
	 * list's playback never touches these controls.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev614192.app669766.broadcast.STATE_CHANGED".equals(intentAction)) {
					String state = intent.getStringExtra(
						"com.mivorio.dev614192.app669766.extra.STATE");
					// Maps each playback state to the controls: preparing and playing show pause,
					// stopped and paused show play, and only paused blinks the elapsed time.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop clears the title unless it currently reads the no_track text.
						if (statusText != null 
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// The rows are redrawn after every state change so they show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev614192.app669766.broadcast.POSITION_CHANGED".equals(intentAction)) {
					if (seekBar != null) {
						int currentPosition = intent.getIntExtra(
							"com.mivorio.dev614192.app669766.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
				} else if ("com.mivorio.dev614192.app669766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. New text that arrives while the service is
					// stopped blanks the title, unless the title currently reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null 
								&& audioService.getState() == AudioService.PlaybackState.Stopped 
								&& statusText != null 
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev614192.app669766.broadcast.TRACK_CHANGED".equals(intentAction)) {
				} else if ("com.mivorio.dev614192.app669766.broadcast.ERROR".equals(intentAction)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * True only when the service is bound, a list exists and the service's playlist is the same as
	 * this list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) 
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stores the text as statusText even when no title view exists, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * A null URL counts as not different, so no lookup starts for it.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private AudioService audioService;
	private boolean serviceBound;
	
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * On connect it takes the service from the binder, queues playback of the named cache file and
	 * starts reconciling cache state. On disconnect it only clears the flags; audioCacheService is
	 * dropped in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() { 
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.queuePlayback("Audio196478_cache.dat");
			cacheTask = new CacheStateTask();
			cacheTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
        	cacheSession = null;
		}
	};

	/**
	 * Redraws both indicators from the stored modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SHUFFLE keeps the current icon and paints it in the main color; any other mode resets the
	 * icon and uses the dimmer color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon in the main color. ALL_TRACKS and OFF share the plain
	 * repeat icon and differ only by color: main for ALL_TRACKS, dimmer for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
					ThemeUtils.resolveColor(Audio196478.this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Each tick flips the elapsed time between shown and hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    	@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * When the service connects, the controls are refreshed and the list is aligned with it. An
	 * empty service list receives this playlist. A service already on the same playlist makes the
	 * activity adopt the service's instance, so both share cursor and state and the adapter shows
	 * it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() { 
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) { 
				startBlinking();
			}
			if (playlist != null && audioService != null) { 
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					//Initialize the service playlist if it did not contain any elements.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0; 
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.trackIndex = 0; 
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A deferred autoplay starts track 0 once the service is available.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateModeIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) { 
        	serviceBound = false;
		}
	};

	/**
	 * Looks up the seek bar again on every call. It stays disabled unless the service plays this
	 * list. When the service is prepared, it sets max, position and both time texts, and schedules
	 * progressUpdater one second later while playing. The listener only forwards moves made by the
	 * user.
	 */
	private void updateSeekBar() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					// -1 from the service means no position yet, shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
    }

	/**
	 * Handles manager results. Both LOADED and EXPANDED adopt the manager's list while keeping the
	 * stored modes, align it with the service and redraw; only LOADED also saves the list and
	 * refreshes the seek bar. NOT_LOADED triggers an expansion, and an ERROR_EXPANDING status
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Worked out before the list is replaced, so the comparison is against the list
				// shown until now; the service gets the new list if it had none or held the old
				// one.
				boolean updateService = audioService != null 
					&& (audioService.getPlaylist() == null 
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
				Playlist loadedList = Audio196478_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) { 
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean updateService = audioService != null 
					&& (audioService.getPlaylist() == null 
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
				Playlist loadedList = Audio196478_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The spinner stops whether or not a list arrived.
				stopRefreshProgress();
			} else if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusName = intent.getStringExtra(
						"com.mivorio.dev614192.app669766.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	// Keeps the service's current track when it moves over to the given list.
	private void syncPlaylistWithService(Playlist oldList) {
		// Callers pass the list that has just become this.playlist. When the service holds a
		// different but matching playlist, the service's current track is found in the new list:
		// first by the service list's index if it still points at the playing item, then by item,
		// then by URL. Then the service's state is copied over.
		if (audioService != null && oldList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo(this.playlist)) {
					if (!serviceList.isSameAs(oldList)) {
						// A service playing an unrelated playlist is left alone and does not
						// receive the new list.
						return;
					}
					int oldIndex = serviceList.getCurrentIndex();
					if (oldIndex == -1 
						|| !AudioItem.isSameItem(serviceList.getItem(oldIndex),
						audioService.getCurrentItem())) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							oldIndex = oldList.indexOf(activeItem);
							if (oldIndex == -1) {
								oldIndex = oldList.indexOf(activeItem.url);
							}
						} else {
							oldIndex = -1;
						}
					}
					if (oldList.isValidIndex(oldIndex)) {
						oldList.setCurrentIndex(oldIndex);
					}
				}
				oldList.playerState = audioService.getState();
			}
			// Reached whenever the service is bound, including when it had no list, so the service
			// always ends up on the new list in that case.
			audioService.setPlaylist(oldList);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Created with the activity on the main thread, so the runnables posted to it change dialogs
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Moves the seek bar and elapsed time once a second and stops rescheduling itself when the
	 * service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) { 
				if (seekBar != null) {
					int cp = audioService.getCurrentPosition();
					if (cp != -1) { 
						seekBar.setProgress(cp);
						setCurrentTimeText(TimeFormat.format(cp));
					} else {
						seekBar.setProgress(cp);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * File name under which the playlist manager saves and loads the expanded playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio196478_playlist.json";
	private static final String PLAYLIST_KEY = "Audio196478/playlist_669766_614192_196478";
	/**
	 * 86400000 ms = 24 hours, the age limit passed to loadPlaylist.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Key of the saved first visible row, written by saveListState and read by refreshList.
	 */
	static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Publishes a playlist configured with the key, modes and class name through the manager's
	 * static current playlist, then starts the manager with the ids of the four resource arrays.
	 * The result arrives as a PLAYLIST_EXPANDED broadcast, and the list is saved to
	 * PLAYLIST_FILENAME afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio196478_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = PLAYLIST_KEY;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Audio196478_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILES_RES_ID", 
				com.mivorio.dev614192.app669766.R.array.Audio196478_track_files);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.TITLES_RES_ID", 
				com.mivorio.dev614192.app669766.R.array.Audio196478_track_titles);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				com.mivorio.dev614192.app669766.R.array.Audio196478_track_descriptions);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				com.mivorio.dev614192.app669766.R.array.Audio196478_track_types);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);		
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it, or
		// until onStop.
		startRefreshProgress();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved row. A deferred autoplay starts track 0 only when the service is stopped, or
	 * paused on another list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this, playlist, R.layout.audio_list_row_audio196478));
			} else { 
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) { 
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The list is set as the manager's current playlist before the service starts, so the save
	 * request finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.action.SAVE", null, 
				this, Audio196478_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio196478_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters the three receivers and drops the cached
	 * views, which onStart and updateSeekBar look up again.
	 */
	@Override
	protected void onStop() { 
    	super.onStop();
    	if (playlistExpandable
    			&& !Audio196478_PlaylistManager
    				.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
    	// serviceBinding is included so a bind still pending is also released.
    	if (serviceBound || serviceBinding) {
    		unbindService(serviceConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
    	if (cacheServiceBound) {
    		unbindService(cacheConnection);
    		cacheServiceBound = false;
    		audioCacheService = null;
    	}
    	if (audioServiceReceiver != null) { 
    		unregisterReceiver(audioServiceReceiver); 
    		audioServiceReceiver = null;
    	}
    	if (setRingtoneReceiver != null) {
    		unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	if (playlistManagerReceiver != null) {
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}
	
	/**
	 * Shows a spinner in place of the refresh icon, or records the request when the menu item is
	 * not there yet.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and any deferred request.
	 */
	void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing the dialog calls the cancel listener.
	 */
	private void showConfirmDialog(String message,	
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = 
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(R.string.ok, onClickListener)
			.setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
			.show();
	}
	
	/**
	 * When coming back after a stop, an expandable list is refreshed according to the manager's
	 * stored status: EXPANDED expands again, SAVED reloads with the one-day limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() { 
    	super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio196478_PlaylistManager.loadStatus(Audio196478.this);
			if (status == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}


	/**
	 * Asks the manager to load the saved playlist file with the given age limit. The receiver in
	 * this class adopts the list on PLAYLIST_LOADED and expands instead on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.action.LOAD", null, 
				Audio196478.this, Audio196478_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}

	@Override
	protected void onResume() { 
    	super.onResume();
	}

	// New info opens at the top of the dialog.
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	// Drops the dialog built for earlier info, so that the next showDialog builds it anew.
	void refreshTrackInfoDisplay() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Player type, read from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True from a bind request until onStop, which keeps onStart from binding twice.
	 */
	private boolean serviceBinding = false;
	
}
