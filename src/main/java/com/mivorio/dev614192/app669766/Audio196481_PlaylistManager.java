/*
 * A background IntentService that loads, expands and saves one playlist, handling each request
 * intent in turn on its worker thread. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can read progress through the static helpers. Results go
 * out as broadcasts, and the resulting playlist is kept in the static lastPlaylist. LOAD reads a
 * file and fills lastPlaylist. EXPAND builds a full playlist from lastPlaylist plus four
 * string-array resources and can then save it. SAVE writes lastPlaylist, and CANCEL is intercepted
 * early in onStartCommand to flag the running work.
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

public class Audio196481_PlaylistManager extends IntentService {
	
	/**
	 * Shared across instances. EXPAND reads it as its shell and SAVE writes it out; a successful
	 * load or expand replaces it, and setPlaylist can replace it too.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the in-flight load or save, so the main thread can mark it cancelled while the worker
	 * is still using it.
	 */
	private volatile Playlist.PlaylistFile storage;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by CANCEL and never cleared here, so any later LOAD in the same instance ends as
	 * CANCELLED_LOADING, and any later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	public Audio196481_PlaylistManager() {
		super("Audio196481_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Returns a playlist only if the load neither failed nor was cancelled, and the file is fresh
	 * enough. If the load was cancelled or failed without an exception, it returns null and the
	 * caller's LOADING status is left in place. The time is taken before loading, so load time is
	 * not counted. Example: with a limit of 86,400,000 and a file timestamp 172,800,000 ms old,
	 * the status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxStaleTimeMillis) {
		Playlist result = null;
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					final long timeStale = now - storage.timestamp;
					// A limit of zero or less turns off the age check. A timestamp in the future
					// gives a negative age, which counts as stale.
					if (maxStaleTimeMillis <= 0 || (timeStale >= 0 && timeStale <= maxStaleTimeMillis)) {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status name; if the key has never been written, it answers UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static void setPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intentResult = new Intent();
					intentResult.setAction("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					intentResult.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentResult);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failing status first and receivers can
	 * tell the cause apart.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intentResult = new Intent();
		intentResult.setAction("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.ERROR");
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intentResult.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intentResult.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intentResult);
	}

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A load in progress is marked cancelled, but a save is left to finish.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is still busy with an earlier intent. The intent still goes to super and later
		// reaches onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME");
				// The default age limit is 24 hours, which is 86,400,000 ms.
				final long maxStaleTimeMillis = intent.getLongExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
	
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxStaleTimeMillis);
					
					// Any of three cancel signals overrides whatever status loadPlaylist set,
					// turning the outcome into CANCELLED_LOADING.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							// broadcast the result
							final Intent intentResult = new Intent();
							intentResult.setAction("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = loadedPlaylist;
							intentResult.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentResult);
						} else {
							// The status comes from loadPlaylist, for example STALE or NOT_FOUND,
							// so receivers learn why no playlist came back.
							final Intent intentResult = new Intent();
							intentResult.setAction("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							intentResult.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.STATUS", status.name());
							intentResult.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentResult);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	
				// Captured once so that a concurrent setPlaylist cannot swap the shell partway
				// through.
				final Playlist shell = lastPlaylist;
				if (shell != null) {
					final String shellId = shell.id;
					final int resIdFiles = intent.getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdTitles = intent.getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdDescriptions = intent.getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdTypes = intent.getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename passes this test, but
					// savePlaylist then rejects it and the request ends as ERROR_SAVING.
					final boolean doSave = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shell.id);
						return;
					} else if (shell != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(shell.id, shell.title);
							if (expander != null) {
								final String[] files = res.getStringArray(resIdFiles);
								final String[] titles = res.getStringArray(resIdTitles);
								final String[] descriptions = res.getStringArray(resIdDescriptions);
								final String[] trackTypes = res.getStringArray(resIdTypes);
								// The shell's metadata is copied onto the expander, then build()
								// produces a new playlist with the resource tracks added.
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = shell.description;
								currentExpander.artwork = shell.artwork;
								currentExpander.author = shell.author;
								currentExpander.category = shell.category;
								newPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
		
					// Checked after building because CANCEL can arrive on the main thread during
					// addTracks. A cancelled result is thrown away even if it was fully built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shellId);
						newPlaylist = null;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast the result
						if (newPlaylist != null) {
							final Intent intentResult = new Intent();
							intentResult.setAction("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast goes out, so receivers that call
							// getPlaylist get the expanded playlist.
							lastPlaylist = newPlaylist;
							intentResult.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(intentResult);
						}
		
						// save file
						if (doSave) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, shellId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.action.SAVE".equals(action)) {
				// Set here so that a bad filename still passes through SAVING before savePlaylist
				// records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME");
				savePlaylist(lastPlaylist, filename);
			} else if ("com.mivorio.dev614192.app669766.Audio196481.PlaylistManager.action.CANCEL".equals(action)) {
				// should have been handled by onStartCommand
			}
		}
	}
	
}
