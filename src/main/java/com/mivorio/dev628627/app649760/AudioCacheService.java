/*
 * Keeps one in-memory map of cached audio items and coordinates separate services that download
 * files, load the map from a named file and save it back. Requests arrive as start commands or
 * direct calls, and results return as broadcasts that three inner receivers turn into map updates
 * and re-broadcasts under this service's own actions. loadedFile, loadingFile, savingFile and
 * pendingFile record which cache file is in memory and which load or save is in flight. Switching
 * to another file parks the load in pendingFile, saves the current map and starts the load when
 * that save ends. onCreate registers the receivers and onDestroy unregisters them and starts a
 * final save.
 */
package com.mivorio.dev628627.app649760;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev628627.app649760.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Manages the audio file cache.
 *
 * <p>Starts downloads and deletions of cached audio files, loads and saves
 * the cache map through {@link AudioCacheLoader} and {@link AudioCacheSaver},
 * and broadcasts status changes of the cached items.
 */

public class AudioCacheService extends Service implements CacheClient {

    /**
     * Handles the loader service's outcomes, each honoured only when its file name equals
     * loadingFile, so replies for a load that was replaced by a newer startLoad, or that already
     * finished, are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app649760.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String file = intent.getStringExtra(EXTRA_FILENAME);

                if (file != null && file.equals(loadingFile)) {

                    loadedFile = file;
                    // The whole map is replaced by the one carried in the broadcast, and
                    // loadedFile now names the file that a later loadCache or onDestroy saves this
                    // map into.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // Clears a parked request for the file that has just loaded, so a save that
                    // finishes later does not start the same load a second time.
                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // The forwarding listener from onCreate was attached to the map that has just
                    // been replaced, so it is set again on the new map; without this, item status
                    // changes after a load would produce no STATUS_CHANGE broadcast.
                    cache.setStatusListener(new StatusListener() {

                        @Override
                        public final void onStatusChanged(final String fromUri, final CacheState status) {

                            broadcastStatus(fromUri, status);

                            if (statusListener != null)
                                statusListener.onStatusChanged(fromUri, status);
                        }
                    });

                    sendBroadcast(new Intent()
                        .setAction(AudioCacheService.BROADCAST_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, file));

                    loading = false;
                    // Resetting to an empty name lets startLoad accept this file again later,
                    // since it refuses a name equal to loadingFile.
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev628627.app649760.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String file = intent.getStringExtra(EXTRA_FILENAME);

                if (file != null && file.equals(loadingFile)) {

                    // A cancelled load leaves loadedFile and the current map as they were and only
                    // re-broadcasts the file name under this service's CANCELLED action.
                    broadcastCancelled(file);

                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev628627.app649760.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String file = intent.getStringExtra(EXTRA_FILENAME);

                if (file != null && file.equals(loadingFile)) {

                    // Any detail in the loader's error broadcast is not passed on; broadcastError
                    // sends an empty EXTRA_FILE.
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the saver service's outcomes, matched against savingFile. Each outcome (saved,
     * cancelled or error) ends the save and then starts any load parked in pendingFile, so a
     * requested switch of cache file goes ahead even when the outgoing map was not written.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app649760.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String file = intent.getStringExtra(EXTRA_FILENAME);

                if (file != null && file.equals(savingFile)) {

                    sendBroadcast(new Intent()
                        .setAction(AudioCacheService.BROADCAST_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, file));

                    saving = false;
                    // An empty savingFile lets startSave accept this name again; startSave ignores
                    // only a repeat of the name in flight.
                    savingFile = "";

                    // A load parked by loadCache runs only after the save has finished, so the
                    // outgoing map is persisted before a new map replaces it.
                    if (pendingFile != null && pendingFile.length() > 0) {

                        startLoad(pendingFile);
                        // startLoad already clears pendingFile when the names match, but this line
                        // also clears it when startLoad returned early, for example because the
                        // same file is already loading.
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev628627.app649760.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String file = intent.getStringExtra(EXTRA_FILENAME);

                if (file != null && file.equals(savingFile)) {

                    broadcastCancelled(file);

                    saving = false;
                    savingFile = "";

                    // The same hand-off as after a successful save: the parked load starts even
                    // though this save was cancelled.
                    if (pendingFile != null && pendingFile.length() > 0) {

                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev628627.app649760.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String file = intent.getStringExtra(EXTRA_FILENAME);

                if (file != null && file.equals(savingFile)) {

                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {

                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors downloader progress into the map. Each branch acts only for a non-empty URI that the
     * current map holds, so a download whose URI is absent from the map, for instance after
     * another cache file was loaded, changes nothing and sends nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app649760.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {

                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setStatus(fromUri, CacheState.DOWNLOADING);

                    sendBroadcast(new Intent()
                        .setAction(AudioCacheService.BROADCAST_DOWNLOADING)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri)
                        .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
                }
            }

            // This test stands on its own rather than in the else-if chain above; because the
            // action strings differ, at most one branch still runs for each broadcast.
            if ("com.mivorio.dev628627.app649760.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {

                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The downloaded flag and the DOWNLOADED state are set separately;
                    // deleteCachedFile later reverses both, clearing the flag and setting READY.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);

                    // Autoplay set in download() travels through the downloader and back, and is
                    // passed on unchanged; it defaults to false when the downloader omits it.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    sendBroadcast(new Intent()
                        .setAction(AudioCacheService.BROADCAST_DOWNLOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri)
                        .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay));
                }
            }
            else if ("com.mivorio.dev628627.app649760.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {

                    // A cancelled download only changes the item's state; unlike cancelled loads
                    // and saves, no CANCELLED broadcast of this service is sent.
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            }
            else if ("com.mivorio.dev628627.app649760.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {

                    cache.setStatus(fromUri, CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A non-empty message from the downloader goes out in EXTRA_FILE, not
                    // EXTRA_ERROR_MESSAGE; a missing or empty one falls back to broadcastError,
                    // whose EXTRA_FILE is empty.
                    if (errorMessage != null && errorMessage.length() > 0) {

                        sendBroadcast(new Intent()
                            .setAction(AudioCacheService.BROADCAST_ERROR)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(AudioCacheService.EXTRA_FILE, errorMessage));
                    }
                    else {

                        broadcastError();
                    }
                }
            }
        }
    }

    // service actions
    
	public static final String ACTION_START = "com.mivorio.dev628627.app649760.AudioCache.action.START";
	/**
	 * Like ACTION_START, these are matched in onStartCommand: SAVE_CACHE and LOAD_CACHE take an
	 * optional EXTRA_FILENAME, DOWNLOAD reads EXTRA_FROM_URI, EXTRA_OVERWRITE and EXTRA_AUTOPLAY,
	 * DELETE reads EXTRA_FROM_URI, and SET_ITEM does nothing.
	 */
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev628627.app649760.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev628627.app649760.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev628627.app649760.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev628627.app649760.AudioCache.action.DELETE";
	
    /** Broadcast actions **/

    /** Sent when a file download starts. Contains the URI and path of the file. **/
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev628627.app649760.AudioCache.broadcast.DOWNLOADING";

    /** Sent when the file download completes. Contains the URI and path of the file. **/
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev628627.app649760.AudioCache.broadcast.DOWNLOADED";
    /**
     * Carries EXTRA_FILENAME of a cancelled load or save; cancelled downloads do not produce it.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev628627.app649760.AudioCache.broadcast.CANCELLED";
    /**
     * EXTRA_FILE is empty, a downloader message, or the URI whose deletion failed, and in that
     * last case EXTRA_ERROR_MESSAGE holds a formatted message with the path.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev628627.app649760.AudioCache.broadcast.ERROR";
    /**
     * Carries the state as the enum constant's name in EXTRA_STATUS and the URI in EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev628627.app649760.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Sent by download() when the existing file makes a download unnecessary; carries the URI, the
     * path and the autoplay flag.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev628627.app649760.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Sent after an asynchronous delete succeeds, with the URI and the deleted path.
     */
    public static final String BROADCAST_DELETED = "com.mivorio.dev628627.app649760.AudioCache.broadcast.DELETED";

    /**
     * Sent once the saver confirms the file in savingFile, with that file name.
     */
    public static final String BROADCAST_SAVED = "com.mivorio.dev628627.app649760.AudioCache.broadcast.SAVED";

    /** Sent when a cache file has been loaded. Contains the file name. **/
    public static final String BROADCAST_LOADED = "com.mivorio.dev628627.app649760.AudioCache.broadcast.LOADED";

    /**
     * The same keys are used on intents to the downloader, loader and saver services and on the
     * broadcasts this service sends.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev628627.app649760.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev628627.app649760.extra.TO_PATH";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev628627.app649760.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app649760.extra.FILENAME";
    public static final String EXTRA_FILE = "com.mivorio.dev628627.app649760.extra.FILE";

    public static final String EXTRA_STATUS = "com.mivorio.dev628627.app649760.extra.STATUS";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev628627.app649760.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev628627.app649760.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev628627.app649760.extra.ERROR_MESSAGE";

    /**
     * Stays empty until the first LOADED broadcast; while it is empty loadCache loads at once
     * instead of saving a map first.
     */
    private String loadedFile = "";
    private boolean loading;
    /**
     * Name of the load in flight, or empty; null until onCreate sets it. Loader replies are
     * accepted only for this name.
     */
    private String loadingFile;
    /**
     * A load that loadCache parked behind a save of the current map; empty means nothing is
     * parked.
     */
    private String pendingFile = "";
    private boolean saving;
    /**
     * Name of the save in flight, or empty; saver replies are accepted only for this name.
     */
    private String savingFile;
    private FileDownloaderReceiver downloaderReceiver;

	private StatusListener statusListener;
	private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    /**
     * Declared as the interface, but startSave casts it to AudioCacheMap, so it has to hold one
     * whenever a save starts. onDestroy sets it to null, which is why the delegating methods below
     * check for null.
     */
    private CacheClient cache = new AudioCacheMap();

    /**
     * Starts saving cache, but checks for blank string and already-saving
     * file.
     */
    private void startSave(final String filename) {

        // Blank names, a missing map and a repeat of the save in flight are ignored. A save of
        // another file while one runs is still started and replaces savingFile, so only the latest
        // save's replies are handled.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
            return;

        final Intent saver=new Intent(this, AudioCacheSaver.class).putExtra(
            EXTRA_AUDIO_CACHE, (AudioCacheMap) cache)
            .putExtra(EXTRA_FILENAME, filename);

        saving = true;
        savingFile = filename;

        startService(saver);
    }

	/**
	 * Each CacheClient method here delegates to the map and, once onDestroy has cleared it,
	 * returns a neutral value (an empty item, an empty string, NONE or false) or does nothing.
	 */
	@Override
	public final CacheItem getItem(final String fromUri) {

		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {

		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setStatusListener(final StatusListener listener) {
		// Called by the forwarding listener on the map after each STATUS_CHANGE broadcast; passing
		// null detaches it.
		statusListener = listener;
	}

	@Override
	public final void setProgress(final String fromUri, final int progress) {
		
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setProgressAndStatus(final String fromUri, final int progress,
		final CacheState status) {
		
		if (cache != null)
			cache.setProgressAndStatus(fromUri, progress, status);
	}
	
	@Override
	public final void setStatus(final String fromUri, final CacheState status) {
		
		if (cache != null)
			cache.setStatus(fromUri, status);
	}
	
	@Override
	public final void setPath(final String fromUri, final String path) {
		
		if (cache != null)
			cache.setPath(fromUri, path);
	}

	@Override
	public final void setDownloaded(final String fromUri, final boolean downloaded) {
		
		if (cache != null)
			cache.setDownloaded(fromUri, downloaded);
	}
	
    /**
     *  Attempts to download the audio file.
     *
     *  If the file is already in the cache and exists, and overwrite is not set,
     *  the item is marked ready and an "already in cache" broadcast is sent
     *  instead of downloading.
     *
     *  @param fromUri Location of the file to download.
     *  @param overwrite Download again even if the file is already cached.
     *  @param autoPlay Passed along with the resulting broadcasts.
     *
     *  @return True if the file was already cached or a download was started.
     */

	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay) {

		// A blank URI or a cleared map returns false without any broadcast.
		if (cache != null && fromUri != null && fromUri.length() > 0) {

            // Without overwrite, a cached item counts only while its file is still on disk; an
            // entry whose file is gone falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {

                final String filePath = cache.getFilePath(fromUri);
                final File file = new File(filePath);

                if (file.exists()) {

                    cache.setStatus(fromUri, CacheState.READY);

                    // fire off an alert that we're already cached

                    final Intent alert = new Intent();

                    alert.setAction(BROADCAST_ALREADY_IN_CACHE);
                    alert.addCategory(Intent.CATEGORY_DEFAULT);
                    alert.putExtra(EXTRA_FROM_URI, fromUri);
                    alert.putExtra(EXTRA_TO_PATH, filePath);
                    alert.putExtra(EXTRA_AUTOPLAY, autoPlay);

                    sendBroadcast(alert);

                    return true;
                }
            }

            // With caching disabled in preferences the call returns false; only the already-cached
            // check above works without this preference.
            if (CachePreferences.isCachingEnabled()) {

                // QUEUED is set before the downloader starts; DOWNLOADING follows only when the
                // downloader reports it to FileDownloaderReceiver.
                cache.setStatus(fromUri, CacheState.QUEUED);

                // spec'ed cache directory might not exist yet

                new File(cache.getCacheDirectory()).mkdirs();

                // A new path is created and stored on the item before the intent reads it back
                // with getFilePath, so the downloader's target and the item's recorded path agree.
                final String filePath = cache.createFilePath(fromUri);

                cache.setPath(fromUri, filePath);

                // A reply of type text/html is listed as unacceptable, while the accept header
                // asks for audio.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");

                // The overwrite argument only decides whether the cache check is skipped; the
                // downloader is always told not to overwrite. Example: download(uri, true, false)
                // for a file on disk skips the ALREADY_IN_CACHE branch, takes a fresh path from
                // createFilePath and starts the downloader with overwrite false.
                final Intent downloader = new Intent(this, FileDownloader.class)
                    .putExtra(EXTRA_FROM_URI, fromUri)
                    .putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri))
                    .putExtra("com.mivorio.dev628627.app649760.extra.ACCEPT_HEADER", "audio/*")
                    .putExtra(EXTRA_AUTOPLAY, autoPlay)
                    .putExtra(EXTRA_OVERWRITE, false)
                    .putStringArrayListExtra("com.mivorio.dev628627.app649760.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(downloader);

                // True means only that the downloader was started; the outcome arrives later as a
                // broadcast.
                return true;
            }
        }

		return false;
	}

	/**
	 * Used when a load, save or download fails without a message; EXTRA_FILE is sent as an empty
	 * string.
	 */
	final void broadcastError() {

        sendBroadcast(new Intent()
            .setAction(BROADCAST_ERROR)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_FILE, ""));
    }

    /**
     * The state travels as name(), so a receiver can turn it back with CacheState.valueOf; the URI
     * travels in EXTRA_FILE.
     */
    final void broadcastStatus(final String fromUri, final CacheState status) {

        sendBroadcast(new Intent()
            .setAction(BROADCAST_STATUS_CHANGE)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_STATUS, status.name())
            .putExtra(EXTRA_FILE, fromUri));
    }

	@Override
    public final boolean containsItem(final String fromUri) {

        return cache != null && cache.containsItem(fromUri);
    }

	@Override
	public final boolean isCached(final String fromUri) {

		return cache != null && cache.isCached(fromUri);
	}

	@Override
	public final CacheState getStatus(final String fromUri) {

		return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(final String fromUri) {

		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	@Override
	public final String getTempPath(final String fromUri) {

		return cache != null ? cache.getTempPath(fromUri) : "";
	}

	@Override
	public final String createFilePath(final String fromUri) {

		return cache != null ? cache.createFilePath(fromUri) : "";
	}

    /**
     * Starts loading cache at once, checking for blank names and a file
     * that is already being loaded.
     */
    final void startLoad(final String filename) {

        // A repeat of the load in flight is dropped, but a load of another file replaces
        // loadingFile, so replies for the earlier file are then ignored. A running save is not
        // waited for here; only loadCache parks a load behind a save.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile))
            return;

        final Intent loader = new Intent(this, AudioCacheLoader.class)
            .putExtra(EXTRA_FILENAME, filename);

        loading = true;
        loadingFile = filename;

        startService(loader);

        // Clears a parked request for this same file, so the saver receiver does not start it a
        // second time.
        if (filename.equals(pendingFile)) {

            pendingFile = "";
        }
    }

    /**
     * Requests that the given cache file be loaded. If another cache file is
     * currently loaded, it is saved first and the load follows afterwards.
     */

    public final void loadCache(final String filename) {

        // The name is read with length() before any check, so it must not be null; an empty name
        // is ignored.
        if (filename.length() > 0) {

            if (loadedFile == null || loadedFile.length() == 0) {

                startLoad(filename);
            }
            else {

                // Example: with a.dat loaded, loadCache("b.dat") parks b.dat and saves a.dat; when
                // the saver reports a.dat, the receiver calls startLoad("b.dat"), and LOADED sets
                // loadedFile to b.dat.
                if (!filename.equals(loadedFile)) {

                    pendingFile = filename;
                    startSave(loadedFile);
                }
                else {
                    // Asking again for the loaded file drops any parked switch, so a save already
                    // running then starts no load when it ends.
                    pendingFile = "";
                }
            }
        }
    }

	/**
	 *  Cancels the download of the given URI if it is currently downloading.
	 */

	public final void cancelDownload(final String fromUri) {

		if (cache != null && fromUri != null && fromUri.length() > 0) {
	
			final CacheState status = cache.getStatus(fromUri);
		
			// Only a DOWNLOADING item sends a cancel request; QUEUED and every other state change
			// nothing here. The item's state becomes CANCELLED only when the downloader answers.
			switch(status) {
			
				case QUEUED:
					break;
					
				case DOWNLOADING:
					
					// The cancel is sent to the downloader as a start command with its own action
					// and the URI to stop.
					startService(new Intent("com.mivorio.dev628627.app649760.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class).putExtra(EXTRA_FROM_URI, fromUri));
					break;
					
				default:
					break;
			}
		}
	}

    /**
     * Deletes the cached audio file of the given URI.
     *
     * @return True if the item is cached and its deletion was handled.
     */

    public final boolean deleteCachedFile(final String fromUri) {

        // Returns false unless caching is enabled and the item is cached. True only means the
        // request was handled: it comes back before the asynchronous delete ends, and also when
        // the stored path is empty and nothing changes.
        if (cache != null && fromUri != null && fromUri.length() > 0
            && CachePreferences.isCachingEnabled() && this.cache.isCached(fromUri)) {

            final String path = this.cache.getFilePath(fromUri);

            if (path != null && path.length() > 0) {

                final File f = new File(path);

                if (f.exists()) {

                    // The delete runs as a FileDeleteTask on the path, and its callback updates
                    // the item and broadcasts, so the real outcome is reported only by DELETED or
                    // ERROR.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        @Override
                        public final void onResult(final boolean success) {

                            if (success) {

                                // The entry is kept in the map, in state READY with the downloaded
                                // flag cleared, instead of being removed.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheState.READY);

                                sendBroadcast(new Intent()
                                    .setAction(AudioCacheService.BROADCAST_DELETED)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri)
                                    .putExtra(AudioCacheService.EXTRA_TO_PATH, path));
                            }
                            else {

                                // The failure message is built from the path, and the URI travels
                                // in EXTRA_FILE.
                                sendBroadcast(new Intent()
                                    .setAction(AudioCacheService.BROADCAST_ERROR)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                                        getString(R.string.unable_to_delete_file, path))
                                    .putExtra(AudioCacheService.EXTRA_FILE, fromUri));
                            }
                        }
                    }).execute(path);
                }
                else {

                    // A file already missing from disk updates the item like a successful delete
                    // but sends no DELETED broadcast.
                    this.cache.setDownloaded(fromUri, false);
                    this.cache.setStatus(fromUri, CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Used only for cancelled loads and saves; cancelled downloads change the item's state
     * instead.
     */
    final void broadcastCancelled(final String filename) {

        sendBroadcast(new Intent()
            .setAction(BROADCAST_CANCELLED)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_FILENAME, filename));
    }

    @Override
    public IBinder onBind(final Intent intent) {

        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {

        // From Android 13 the receivers are registered as not exported, so broadcasts from other
        // apps are not delivered to them; older versions use the call without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {

            registerReceiver(receiver, filter);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */

    @Override
    public void onCreate() {

        // Replaces a null map or the shared EMPTY one, so the listener below is never set on
        // AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {

            cache = new AudioCacheMap();
        }

        // Every item status change becomes a STATUS_CHANGE broadcast and then a call to the
        // external listener; the loader receiver sets the same listener on each newly loaded map.
        cache.setStatusListener(new StatusListener() {

            @Override
            public final void onStatusChanged(final String fromUri, final CacheState status) {

                broadcastStatus(fromUri, status);

                if (statusListener != null)
                    statusListener.onStatusChanged(fromUri, status);
            }
        });

        // start listening for download messages

        if (downloaderReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev628627.app649760.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev628627.app649760.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app649760.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            registerAppReceiver(downloaderReceiver, filter);
        }

        // start listening for save messages

        if (saverReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.mivorio.dev628627.app649760.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app649760.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            registerAppReceiver(saverReceiver, filter);

            saving = false;
            // From here on loadingFile and savingFile are empty strings rather than null, which
            // the name checks in startLoad, startSave and the receivers rely on.
            savingFile = "";
        }

        // start listening for load messages

        if (loaderReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.mivorio.dev628627.app649760.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app649760.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            registerAppReceiver(loaderReceiver, filter);

            loading = false;
            loadingFile = "";
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so outcomes of loads, saves and downloads still
        // running are no longer seen by this service.
        if (downloaderReceiver != null) {

            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {

            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFile = "";
        }

        // persist the currently loaded cache

        startSave(loadedFile);

        // The final save is started while the map is still set, because startSave reads it; only
        // after that is the listener removed and the map dropped. The SAVED reply can no longer
        // reach this service.
        if (cache != null) {

            cache.setStatusListener(null);
        }

        cache = null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */

	@Override
    public int onStartCommand(final  Intent intent, final int flags, final int startId) {

        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {

            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {

                // A missing or empty name falls back to the default cache file, the same for
                // saving and loading; direct calls to loadCache have no such default.
                filename = "com.mivorio.dev628627.app649760_cache.dat";
            }

            startSave(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {

                filename = "com.mivorio.dev628627.app649760_cache.dat";
            }

            // This calls startLoad directly, so unlike loadCache it does not save the currently
            // loaded map first.
            startLoad(filename);
        }
		else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {

            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);

			// The boolean result is not reported; callers learn the outcome only from broadcasts.
			download(fileUri, overwrite, autoPlay);
        }
        else if (action.equals(ACTION_DELETE)) {

            final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);

			deleteCachedFile(fileUri);
        }

        // The system does not recreate the service after its process is killed unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {

        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }
}
