/*
 * A background service that loads, expands and saves a Playlist on its worker thread, handling one
 * queued intent at a time and reporting each outcome as a broadcast. onHandleIntent picks a path
 * by action string: LOAD goes through loadPlaylist, EXPAND builds a new playlist with a
 * PlaylistExpander, and SAVE goes through savePlaylist, which the expand path may also call. Every
 * step records its progress with setStatus, which also persists it so other components can query
 * it through the static helpers. The static currentPlaylist links the paths: load and expand set
 * it, expand and save read it. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags the running loader or expander and stops the service.
 */
package com.mivorio.dev614192.app669766;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio196479_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a service instance that stops after its queue empties; EXPAND and
	 * SAVE need it to be set first, by a successful LOAD or EXPAND or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio196479_PlaylistManager() {
		super("Audio196479_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN when none has been written
	 * yet; the stored text must be an enum constant name for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				pStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return pStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		
		pStatus = getStatus(contextWrapper);
		return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		
		pStatus = getStatus(contextWrapper);
		return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus pStatus = null;
		
		pStatus = getStatus(contextWrapper);
		return (pStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The in-memory field feeds broadcastError, and the synchronous commit puts the status on disk
	 * before any broadcast that follows, so a receiver calling getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, because the broadcast carries its name so receivers can tell
	 * outcomes such as NOT_FOUND and CANCELLED_LOADING apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled here, so destroying the service does not abandon a file
		// write, while an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {			
			if (null != loader) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		boolean saveExpandedPlaylist;

		if (null == intent) {
			return;
		}
		
		final String action = intent.getAction();

		if ("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);				
			Playlist playlist;
			final String filename = intent.getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME");
			// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// The result counts as cancelled if the cancel flag, the loader or the expander
			// reports it, and CANCELLED_LOADING then replaces whatever status loadPlaylist set.
			if (!cancelled && !(null != loader && loader.isCancelled()) && !(null != expander && expander.isCancelled())) { 
				if (null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} else {
					// A null playlist leaves the status from loadPlaylist (NOT_FOUND, STALE or
					// ERROR_LOADING), or LOADING if the loader reported failure, and that status
					// is sent along.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			Playlist playlist = null;
			
			final Resources res;
			// The static reference is copied once so the rest of this path works on one playlist
			// even if currentPlaylist is replaced meanwhile.
			Playlist originalPlaylist = currentPlaylist;
			if (null == originalPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String originalPlaylistId = originalPlaylist.id;

			final int filesResId = intent.getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String expandedPlaylistFilename = intent.getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME");
			// Saving requires the flag and a non-empty filename; a null filename still passes this
			// test, and savePlaylist then reports it as ERROR_SAVING.
			saveExpandedPlaylist = (!"".equals(expandedPlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			// A CANCEL that arrived before this point stops the work before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			
			res = this.getResources();
			if (null != res) {
				// Kept in the field so onStartCommand and onDestroy can cancel it while addTracks
				// or build runs.
				expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
				if (null != expander) {
					files = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);
					
					expander.author = originalPlaylist.author;
					expander.artwork = originalPlaylist.artwork;
					expander.album = originalPlaylist.album;
					expander.genre = originalPlaylist.genre;
					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			
			// Cancellation is checked before the result, so a cancelled expansion reports
			// CANCELLED_EXPANDING even if build returned a playlist.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The expanded playlist becomes current before the broadcast, so receivers calling
				// getCurrentPlaylist see it.
				currentPlaylist = playlist;
				broadcastIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				sendBroadcast(broadcastIntent);
				
				// The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(playlist, expandedPlaylistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if ("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME");
			Playlist playlistToSave = currentPlaylist;
			savePlaylist(playlistToSave, filename);
		} else if ("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh, otherwise null with the status
	 * explaining why. The age is measured from a clock reading taken before the load: with the
	 * default limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE. A timestamp in
	 * the future gives a negative age and is also STALE, and a limit of zero or less turns the
	 * check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// Stored in the field so a CANCEL can set its state to CANCELLED mid-load.
		loader = new Playlist.PlaylistFile();
		if (null != loader) {
			try {
				long currentMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timestamp = loader.timestamp;
					long age = currentMillisecs - timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or an empty filename before touching storage, reporting both cases
	 * as ERROR_SAVING with a broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		if (null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again here because the expand path enters this method while the status is EXPANDED;
		// SAVING also keeps onDestroy from cancelling the write.
		setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field, so a CANCEL during the write sets this object's state
		// as well.
		loader = new Playlist.PlaylistFile(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Runs on the main thread before the intent joins the worker queue, so CANCEL acts at once
	 * instead of waiting behind running work; the intent is still queued, and onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (null != intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev614192.app669766.Audio196479.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
