/*
 * Runs playlist loading, expanding and saving as background work, handling one intent at a time on
 * the IntentService worker thread and reporting each outcome by broadcast. Every status change is
 * also written to shared preferences, so other components can poll progress through the static
 * query helpers without holding the service. LOAD reads a file and, if it is fresh enough,
 * publishes it as the process-wide current playlist. EXPAND builds a new playlist from that
 * current one plus string-array resources, and can save it afterwards. SAVE writes the current
 * playlist to a file. A CANCEL intent is caught in onStartCommand before it is queued, so it can
 * stop work that is already running.
 */
package com.mivorio.dev614192.app669766;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio196478_PlaylistManager extends IntentService {
    /**
     * File helper of the most recent load or save. It is volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread. LOAD and EXPAND handling read it on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus, which also persists it. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send this value as their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single intent and a single service instance within the
     * process. LOAD and EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio196478_PlaylistManager() {
        super("Audio196478_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loaded without being cancelled or failing, and its age
     * is within the limit; otherwise it returns null. Status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled or failed load that throws nothing leaves the caller's LOADING in
     * place. Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms before
     * now, the age exceeds the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        try {
            if (playlistFile != null) {
                // The clock is read before the load, so the age is measured from the request and
                // not from when reading ends.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                long ageInMilliseconds = 0;
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // A timestamp later than now gives a negative age, which fails the >= 0 test
                    // below. Such a file counts as stale unless the max age is non-positive.
                    ageInMilliseconds = now - playlistFile.timestamp;

                    // A non-positive maximum age means the cached file never goes stale.
                    if (maxAgeMilliseconds <= 0
                            || (ageInMilliseconds
                            >= 0 && ageInMilliseconds
                            <= maxAgeMilliseconds)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status; if none was ever stored, it returns UNKNOWN. The stored string
     * must be a PlaylistStatus constant name, as setStatus writes, because valueOf accepts nothing
     * else.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one in setStatus, or queries would read a different
        // store.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching any file. Otherwise the status goes SAVING, then SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING if save throws an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the shared field makes this save file the one a CANCEL marks. onDestroy
            // leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notifyIntent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a static query made after this returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * The status extra is taken from the field, so callers must call setStatus before this method.
     * The filename and playlist-id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            notifyIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            notifyIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(notifyIntent);
    }

    /**
     * All three query helpers read the persisted status, not the field. They therefore work from
     * any context, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = loadStatus(context);
        result = (status == PlaylistStatus.EXPANDING);

        return result;
    }

    /**
     * True while a LOAD or an EXPAND intent is being handled, since each of those sets its status
     * first.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = loadStatus(context);
        result =
                (status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING);

        return result;
    }

    /**
     * True during SAVE handling and during EXPAND handling, including a save that follows an
     * expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = loadStatus(context);
        result =
                (status == PlaylistStatus.SAVING
                        || status == PlaylistStatus.EXPANDING);

        return result;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * A pending or running file operation is marked cancelled only when the status is not SAVING.
     * A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null
                    && (playlistFile.isPending()
                    || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn and dispatches on the action
     * string. Intents with an unknown action, or null, do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before any file work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent
                                .getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME");

                // The default max age is 86,400,000 ms, which is 24 hours.
                final long maxAge =
                        intent
                                .getLongExtra(
                                        "com.mivorio.dev614192.app669766.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // A load that succeeded is still thrown away if a cancel arrived. Cancellation
                    // shows as the flag, the file's cancelled state, or a cancelled expander left
                    // over from an earlier EXPAND.
                    if (!cancelled &&
                            (playlistFile == null
                                    || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            // Tell the app that the playlist has been loaded successfully.
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is set before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            Audio196478_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            notifyIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notifyIntent);
                        } else {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left. That is STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING if the file was
                            // cancelled or failed without throwing.
                            notifyIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.STATUS", status.name());
                            notifyIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notifyIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // EXPAND needs a current playlist, normally set by an earlier LOAD.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist =
                        Audio196478_PlaylistManager.getCurrentPlaylist();
                Playlist newPlaylist = null;
                String playlistId = null;
                String filePath;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each of the four ids must name a string-array resource. An id left at the
                    // default 0 names none, and getStringArray would then throw.
                    final int filesArrayResId =
                            intent
                                    .getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId =
                            intent
                                    .getIntExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId =
                            intent
                                    .getIntExtra(
                                            "com.mivorio.dev614192.app669766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                            0);
                    final int trackTypesArrayResId =
                            intent
                                    .getIntExtra(
                                            "com.mivorio.dev614192.app669766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                            0);
                    filePath = intent
                            .getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME (null) still passes this emptiness check. savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filePath)
                                    && intent
                                    .getBooleanExtra(
                                            "com.mivorio.dev614192.app669766.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);
                    // A cancel that arrived before the build stops EXPAND here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the shared field so onStartCommand or
                            // onDestroy can cancel it while addTracks or build runs.
                            expander =
                                    new Playlist.PlaylistExpander(
                                            loadedPlaylist.id,
                                            loadedPlaylist.title);
                            if (expander != null) {
                                String[] filesArray =
                                        res.getStringArray(filesArrayResId);
                                String[] titlesArray =
                                        res.getStringArray(titlesArrayResId);
                                String[] descriptionsArray =
                                        res
                                                .getStringArray(descriptionsArrayResId);
                                String[] trackTypesArray =
                                        res.getStringArray(trackTypesArrayResId);
                                // Metadata is copied from the current playlist, so the expanded
                                // playlist keeps its author, artwork, album and genre.
                                expander.author = loadedPlaylist.author;
                                expander.artwork = loadedPlaylist.artwork;
                                expander.album = loadedPlaylist.album;
                                expander.genre = loadedPlaylist.genre;
                                newPlaylist =
                                        expander.addTracks(filesArray,
                                                titlesArray, descriptionsArray,
                                                trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked after the build and wins even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell the app that the playlist has been expanded successfully.
                        if (newPlaylist != null) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // As in LOAD, the current playlist is replaced before the broadcast is
                            // sent.
                            Audio196478_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            notifyIntent.putExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(notifyIntent);
                        }

                        // Save if requested.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists, for example when EXPAND runs before
                    // any successful LOAD.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVE writes whatever getCurrentPlaylist holds. A null playlist leads to
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist =
                        Audio196478_PlaylistManager.getCurrentPlaylist();
                String filename =
                        intent
                                .getStringExtra("com.mivorio.dev614192.app669766.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This is why CANCEL can
     * act while another intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev614192.app669766.Audio196478.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                // The flag is set first, so a LOAD or EXPAND that is still in progress sees it at
                // its later check.
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // After stopSelf, super.onStartCommand still queues the CANCEL intent, which
                // onHandleIntent ignores.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
