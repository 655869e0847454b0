/*
 * Keeps a map of cached audio items keyed by source URI inside an Android service, and hands the
 * slow work of downloading files and saving or loading the map to other services started by
 * intent. Results come back as broadcasts to three receivers registered in onCreate. Intents to
 * onStartCommand and calls through the binder reach the same methods, which forward the
 * CacheSession queries and setters to the current map, or return defaults once onDestroy has
 * dropped it. Saving and loading are tracked by file name: savingFileName and loadingFileName stop
 * the same job from starting twice and filter out replies for other files, while
 * pendingLoadFileName holds a load that must wait until the current map has been saved. Each state
 * change the map reports to its listener is rebroadcast as STATUS_CHANGE and passed to an optional
 * listener.
 */
package com.mivorio.dev614192.app669766;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The class implements CacheSession itself, so a client holding the bound service uses the same
 * interface as the map, and each override forwards to the cache field after a null check.
 */
public class AudioCacheService extends Service implements CacheSession {
	
	/**
	 * Every CacheSession call is forwarded to this map. A finished load replaces it wholesale, and
	 * onDestroy sets it to null, after which queries return false, NONE, an empty item or "".
	 */
	private CacheSession cache = new AudioCacheMap();
    private final Handler handler = new Handler();
	private boolean loading;
	private boolean saving;
	/**
	 * Name of the file the current map was loaded from; it stays empty until the first LOADED
	 * reply, and while it is empty onDestroy and queuePlayback have nothing to save.
	 */
	private String loadedFileName = "";
	/**
	 * File of the load in flight, or empty; loadCache refuses a second request for the same name,
	 * and the loader receiver ignores replies for any other name.
	 */
	private String loadingFileName;
	/**
	 * A load that queuePlayback defers until the save of the current map ends; the saver receiver
	 * starts it on SAVED, CANCELLED or ERROR alike.
	 */
	private String pendingLoadFileName = "";
	/**
	 * File of the save in flight, or empty; it plays the same de-duplicating and reply-filtering
	 * role for saves that loadingFileName plays for loads.
	 */
	private String savingFileName;
    /**
     * Optional extra observer; the wrapper listeners read this field at each event, so replacing
     * it needs no re-registration on the map.
     */
    private CacheListener listener;

	/**
	 * Each receiver field is non-null exactly while registered: onCreate creates one only when the
	 * field is null, and onDestroy unregisters it and nulls it, so none is registered or
	 * unregistered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver; 
    private AudioCacheSaverReceiver saverReceiver; 
    private AudioCacheLoaderReceiver loaderReceiver; 
	
	@Override
	public IBinder onBind(Intent intent) {
	    // Each bind returns a new ServiceBinder around this service.
	    return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		// The field initializer already creates a map, so this only replaces a null map or one
		// equal to AudioCacheMap.EMPTY.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
			this.cache = new AudioCacheMap(); 
		// set listener
        if (cache != null) {
            // The wrapper fans each change out twice, first as a STATUS_CHANGE broadcast and then
            // to the listener field if set. A map that replaces this one on LOADED needs its own
            // wrapper.
            cache.setListener(new CacheListener() {
                
                @Override
                public void onStateChanged(String file, CacheItem.Status status) {
                    broadcastStatus(file, status);
                    if (listener != null)
                        listener.onStateChanged(file, status);
                }
            });
        }
		
		// register for download intents
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app669766.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614192.app669766.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614192.app669766.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614192.app669766.FileDownloader.broadcast.ERROR");
            // An intent that carries a category matches only a filter listing it, so broadcasts
            // sent with CATEGORY_DEFAULT, as this class sends its own, still reach the receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        // register for save intents
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app669766.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614192.app669766.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614192.app669766.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering also resets the save bookkeeping, so a new service instance starts
                // with no save in flight; the loader block below does the same for loads.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        // register for load intents
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app669766.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614192.app669766.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614192.app669766.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
	}
	
	/**
	 * From Android 13 (TIRAMISU) the flagged overload is used, and RECEIVER_NOT_EXPORTED stops
	 * other apps from delivering to these receivers. Older versions take no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action; an unknown action, START and SET_ITEM do nothing beyond
		// making sure the service exists with its receivers registered.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev614192.app669766.AudioCache.action.START")) {
			// do nothing, just start
		} else if (action.equals("com.mivorio.dev614192.app669766.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FILENAME");
			// A null or empty FILENAME falls back to the default cache file, so SAVE_CACHE and
			// LOAD_CACHE sent without a name both use that one file.
			if (file == null || file.length() == 0)
				 file = "com.mivorio.dev614192.app669766_cache.dat";
			saveCache(file);
		} else if (action.equals("com.mivorio.dev614192.app669766.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FILENAME");
			if (file == null || file.length() == 0)
				 file = "com.mivorio.dev614192.app669766_cache.dat";
			loadCache(file);
		} else if (action.equals("com.mivorio.dev614192.app669766.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.mivorio.dev614192.app669766.AudioCache.action.DOWNLOAD")) {
			// Missing OVERWRITE and AUTOPLAY extras read as false; a missing FROM_URI makes
			// startDownload return false without side effects.
			startDownload(intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FROM_URI"), 
					intent.getBooleanExtra("com.mivorio.dev614192.app669766.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev614192.app669766.extra.AUTOPLAY", false));
		} else if (action.equals("com.mivorio.dev614192.app669766.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FROM_URI"));
		}
		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
    }
	
	@Override
	public void onDestroy() {
        // unregister the download receiver
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }
        // unregister the save receiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        // unregister the load receiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
		// save the current cache map
        saveCache(loadedFileName);
		// remove the listener
        if (cache != null) {
            cache.setListener(null);
        }
		// From here on every forwarding method returns its default, and save, load, download and
		// delete requests return early.
		this.cache = null;
	}
	
	/**
	 * Starts the saver service with the whole map and the target name, and is skipped when the
	 * name is empty, the map is null or a save to that same name is already in flight. Example:
	 * saving "a.dat" twice before its reply starts one save; "b.dat" in between starts another and
	 * replaces savingFileName, so only b's reply is then handled.
	 */
	private void saveCache(String fileName) {
		// save if there is anything to save
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			// setup intent with data to save
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The cast throws ClassCastException if cache holds any CacheSession other than an
			// AudioCacheMap.
			saveIntent.putExtra("com.mivorio.dev614192.app669766.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveIntent.putExtra("com.mivorio.dev614192.app669766.extra.FILENAME", fileName);
			// start saving service
			saving = true;
			savingFileName = fileName;
			startService(saveIntent);
		}
	}
	
	/**
	 * Load the cache from the file with the specified name
	 * @param newFileName
	 */
	void loadCache(String newFileName) {
		// nothing to load
		if (newFileName == null || newFileName.length() == 0 || cache == null || newFileName.equals(loadingFileName))
			return;
		// Only the loader's LOADED reply replaces the map; this method records the name and starts
		// the service.
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.mivorio.dev614192.app669766.extra.FILENAME", newFileName);
		// start loading service
		loading = true;
		loadingFileName = newFileName;
		startService(loadIntent);
		// Starting the pending file clears it, so the saver receiver does not start the same load
		// a second time.
		if (newFileName.equals(pendingLoadFileName))
			pendingLoadFileName = "";
	}
	
	/**
	 * Load a new or old playlist based on the specified fileName
	 * @param fileName
	 */
	public void queuePlayback(String fileName) {
		// fileName must be non-null; an empty name is ignored.
		if (fileName.length() > 0) {
			// if there is no loaded cache, then load it now
			if (loadedFileName == null || loadedFileName.length() == 0) {
				// With nothing loaded yet the file loads at once. Otherwise a different file waits
				// for a save: with "a.dat" loaded, queueing "b.dat" sets pending to b and saves a,
				// and the SAVED reply for a then calls loadCache("b.dat"). Queueing "a.dat" again
				// just clears pending.
				loadCache(fileName);
			} else {
				// if the file is a new one, then set it as pending and save the cache
				if (!fileName.equals(loadedFileName)) {
					// set the pending cache to load
					pendingLoadFileName = fileName;
					// save the currently loaded cache
					saveCache(loadedFileName);
				} else {
					// currently loaded, clear pending
					pendingLoadFileName = "";
				}
			}
		}
	}
	
	@Override
	public boolean hasItem(String fromUrl) {
		// The query methods all follow this pattern: delegate to the map while it exists,
		// otherwise return a fixed default.
		return cache != null && cache.hasItem(fromUrl);
	}
	
	@Override
	public boolean isDownloaded(String fromUrl) {
		return cache != null && cache.isDownloaded(fromUrl);
	}
	
	@Override
	public CacheItem.Status getStatus(String fromUrl) {
		return cache != null ? cache.getStatus(fromUrl) : CacheItem.Status.NONE;
	}
	
	@Override
	public CacheItem getItem(String file) {
		return cache != null ? cache.getItem(file) : CacheItem.empty();
	}
	
	@Override
	public String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}
	
	@Override
	public String getFilePath(String fromUrl) {
		return cache != null ? cache.getFilePath(fromUrl) : "";
	}
	
	@Override
	public String getTempPath(String fromUrl) {
		return cache != null ? cache.getTempPath(fromUrl) : "";
	}
	
	@Override
	public String createFilePath(String fromUrl) {
		return cache != null ? cache.createFilePath(fromUrl) : "";
	}
	
	/**
	 * Returns false when the map is null, the URI is empty or storage is not ready; returns true
	 * once a download is started or the file is found already cached. A map entry marked
	 * downloaded whose file has vanished falls through to a fresh download.
	 */
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
		boolean success = true;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// check to see if the file is already downloaded
			if (!overwrite && cache.isDownloaded(fromUri)) {
				String toPath = cache.getFilePath(fromUri);
				// file path name exists
				if (new File(toPath).exists()) {
					// A cached file that still exists on disk is marked READY and announced with
					// ALREADY_IN_CACHE carrying its path and the autoplay flag, and no download
					// starts.
					cache.setState(fromUri, CacheItem.Status.READY);
					// broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.TO_PATH", toPath);
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);	
					return success;
				}
			}
			// ok to start
			if (CachePolicy.isStorageReady()) {
				// set state
				cache.setState(fromUri, CacheItem.Status.QUEUED);
				// make sure the cache directory exists
				(new File(cache.getCachePath())).mkdirs();
				// create the temp file path name
				String toPath = cache.createFilePath(fromUri);
				// The new path is stored in the map before the intent is built, and TO_PATH is
				// read back from the map, so the download writes where later getFilePath calls
				// look.
				cache.setFilePath(fromUri, toPath);
				// setup download service
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.mivorio.dev614192.app669766.extra.TO_PATH", cache.getFilePath(fromUri));
				downloadIntent.putExtra("com.mivorio.dev614192.app669766.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev614192.app669766.extra.AUTOPLAY", autoplay);
				// The downloader always gets OVERWRITE false; the caller's overwrite flag only
				// decided whether the cache check above was skipped.
				downloadIntent.putExtra("com.mivorio.dev614192.app669766.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev614192.app669766.extra.UNACCEPTABLE_MIME_TYPES", list);
				// start downloading service
				startService(downloadIntent);	
			} else {
				success = false;
			}
		} else {
			success = false;
		}
		return success;
	}
	
	

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when a client binds again
	 * after all have unbound.
	 */
	@Override
    public boolean onUnbind(Intent intent) {
    	// allow rebinding
        return true;
    }
	
	/**
	 * Only a DOWNLOADING item gets a cancel intent; QUEUED and every other state are left alone.
	 * The downloader's CANCELLED reply is what sets the item to CANCELLED, through the receiver
	 * below.
	 */
	public void cancelDownload(String fromUrl) {
		if (cache != null && fromUrl != null && fromUrl.length() > 0) {
			CacheItem.Status status = cache.getStatus(fromUrl);
			if (status == CacheItem.Status.QUEUED) {
				// queued downloads are left as they are
			} else if (status == CacheItem.Status.DOWNLOADING) {
				// ask the download service to cancel
				Intent cancelIntent = new Intent("com.mivorio.dev614192.app669766.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		        // The cancel intent names the URI to cancel by its FROM_URI extra, the same key
		        // used to start it.
		        cancelIntent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", fromUrl);
		        startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns false only when a precondition fails: null map, empty URL, storage not ready or an
	 * item not marked downloaded. It returns true even if no path is stored, and the delete's
	 * outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public boolean deleteCachedFile(final String fromUrl) {
		boolean success = true;
		if (cache != null && fromUrl != null && fromUrl.length() > 0 && CachePolicy.isStorageReady() && cache.isDownloaded(fromUrl)) {
			final String filePath = cache.getFilePath(fromUrl);
			if (filePath != null && filePath.length() > 0) {
				// actual file
				File sourceFile = new File(filePath);
				// When the file exists the item is reset only after a successful delete; when it
				// is already gone the item is reset at once below, with no broadcast.
				if (sourceFile.exists()) { 
					// delete the file in the background
					(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							// Runs when the background delete finishes. On success the item is
							// marked not completed and READY again, through the service's own
							// setters, which skip the map once onDestroy has dropped it.
							if (success) {
								setCompleted(fromUrl, false);
								setState(fromUrl, CacheItem.Status.READY);
								broadcastDeleted(fromUrl, filePath);
							} else
								broadcastError(fromUrl, getString(R.string.unable_to_delete_file, filePath));
						}})).execute(filePath);
				} else {
					// Goes to the map directly, which is still present because the check above
					// required it.
					cache.setCompleted(fromUrl, false);
					cache.setState(fromUrl, CacheItem.Status.READY);
				}
				
			}	
		} else {
			success = false;
		}
		return success;
	}
	
	/**
	 * Sends the message under ERROR_MESSAGE with the file under FILE; the overload below sends an
	 * empty FILE and no message.
	 */
	private void broadcastError(String file, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FILE", file);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Used for save and load failures and for download errors with no message, so receivers cannot
	 * tell which file failed.
	 */
	void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status travels as its enum name, so a receiver gets it back with
	 * CacheItem.Status.valueOf.
	 */
	void broadcastStatus(String fromUri, CacheItem.Status status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FILE", fromUri);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Save and load cancellations are reported with the cache file name under FILENAME, not under
	 * FILE as status and error broadcasts use.
	 */
	void broadcastCancelled(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FILENAME", file);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Inner receiver that updates the outer service's map from download broadcasts, ignoring any
	 * URI the map does not hold. DOWNLOADING and DOWNLOADED are re-sent under this service's own
	 * actions with the same extras.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614192.app669766.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && cache.hasItem(fromUrl)) {
					String toPath = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.TO_PATH");
					cache.setState(fromUrl, CacheItem.Status.DOWNLOADING);
					// broadcast the event down the call chain
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", fromUrl);
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.TO_PATH", toPath);
					sendBroadcast(broadcastIntent);	
				}
			}
			if ("com.mivorio.dev614192.app669766.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && cache.hasItem(fromUrl)) {
					final String toPath = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.TO_PATH");
					// Completion is recorded before the state moves to DOWNLOADED.
					cache.setCompleted(fromUrl, true);
					cache.setState(fromUrl, CacheItem.Status.DOWNLOADED);
					// check to see if there was an autoplay request
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614192.app669766.extra.AUTOPLAY", false);
					// broadcast the event down the call chain
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FROM_URI", fromUrl);
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.TO_PATH", toPath);
					// The AUTOPLAY value received here, false if absent, is passed on unchanged.
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);	
				}
			} else if ("com.mivorio.dev614192.app669766.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && cache.hasItem(fromUrl)) {
					cache.setState(fromUrl, CacheItem.Status.CANCELLED);
				}
			} else if ("com.mivorio.dev614192.app669766.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && cache.hasItem(fromUrl)) {
					cache.setState(fromUrl, CacheItem.Status.ERROR);	
					String message = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.ERROR_MESSAGE");
					// A non-empty message gives a broadcast naming the file; otherwise the generic
					// error with an empty FILE is sent.
					if (message != null && message.length() > 0) {
						broadcastError(fromUrl, message);
					} else
						broadcastError();
				}
			}
		} 
    }
	
	/**
	 * Replies for any file other than savingFileName are ignored. SAVED, CANCELLED and ERROR each
	 * clear the save bookkeeping and then start a pending load, so a deferred load runs whether or
	 * not the save succeeded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614192.app669766.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FILENAME");
				if (file != null && file.equals(savingFileName)) {
					// broadcast the event down the call chain
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FILENAME", file);
					sendBroadcast(broadcastIntent);	
					// save was successful, so turn off the saving features
					saving = false;
					// Clearing the name lets a later save to the same file start again.
					savingFileName = "";
					// load any pending cache data
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}	
				}
			} else if ("com.mivorio.dev614192.app669766.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FILENAME");
				if (file != null && file.equals(savingFileName)) {
					broadcastCancelled(file);
					// save was cancelled, so turn off the saving features
					saving = false;
					savingFileName = "";
					// load any pending cache data
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}					
				}
			} else if ("com.mivorio.dev614192.app669766.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FILENAME");
				if (file != null && file.equals(savingFileName)) {
					// broadcast that there was an error
					broadcastError();
					// turn off the saving features
					saving = false;
					savingFileName = "";
					// load any pending cache data
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}					
				}
			}
		} 
    }
	
	/**
	 * Replies for any file other than loadingFileName are ignored. On LOADED the received map
	 * replaces the current one, and loadedFileName switches to that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614192.app669766.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FILENAME");
				if (file != null && file.equals(loadingFileName)) {
					loadedFileName = file;
					// The map is read back as a Parcelable extra, so the service holds the map
					// object taken from the intent, and the old map is dropped without being saved
					// here.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev614192.app669766.extra.AUDIO_CACHE");
					// Clears pending when it names the file just loaded, so the saver receiver
					// will not load it again.
					if (file.equals(pendingLoadFileName))
						pendingLoadFileName = "";
					// add listener
		            cache.setListener(new CacheListener() {
		                
		                @Override
		                public void onStateChanged(String file, CacheItem.Status status) {
		                    broadcastStatus(file, status);
		                    if (listener != null)
		                        listener.onStateChanged(file, status);
		                }
		            });
					// broadcast the event down the call chain
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614192.app669766.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev614192.app669766.extra.FILENAME", file);
					sendBroadcast(broadcastIntent);	
					// turn off the loading features
					loading = false;
					// Clearing the name lets the same file be loaded again later.
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev614192.app669766.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FILENAME");
				if (file != null && file.equals(loadingFileName)) {
					// On cancel or error the current map and loadedFileName stay as they were.
					broadcastCancelled(file);
					// load was cancelled, so turn off the loading features
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev614192.app669766.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev614192.app669766.extra.FILENAME");
				if (file != null && file.equals(loadingFileName)) {
					broadcastError();
					// load failed, so turn off the loading features
					loading = false;
					loadingFileName = "";
				}
			}
		} 
    }

    @Override
    public void setListener(CacheListener listener) {
        // Replaces the single extra listener; null removes it. Status broadcasts continue either
        // way.
        this.listener = listener;
    }

    @Override
    public void setProgress(String file, int progress) {
        // The setters forward to the map and do nothing once onDestroy has set it to null.
        if (cache != null)
            cache.setProgress(file, progress);
    }

    @Override
    public void setItemState(String file, int progress, CacheItem.Status state) {
        if (cache != null)
            cache.setItemState(file, progress, state);
    }

    @Override
    public void setState(String file, CacheItem.Status state) {
        if (cache != null)
            cache.setState(file, state);
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        if (cache != null)
            cache.setFilePath(fromUri, filePath);
        
    }

    @Override
    public void setCompleted(String fromUri, boolean completed) {
        if (cache != null)
            cache.setCompleted(fromUri, completed);
    }

}
