/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that callers share through getPlaylist and
 * setPlaylist. Each step sets a PlaylistStatus, which is held in a volatile field and also
 * committed to private SharedPreferences, so other components can poll it through readStatus and
 * the is-helpers without binding to the service. Results go out as broadcasts with the default
 * category: loaded, not loaded, expanded, saved, or a generic error that carries the status name.
 * A cancel intent is caught in onStartCommand on the main thread, where it flags the live loader
 * or builder and stops the service. The worker checks those flags after the load or expand
 * returns.
 */
package com.mivorio.dev628627.app649760;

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
public class Radio184081_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by onHandleIntent; CANCEL is also caught earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.action.CANCEL";

    /**
     * Result broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry
     * EXTRA_STATUS holding the enum name of the current status.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys. FILENAME is read from requests and echoed in broadcasts, PLAYLIST_ID and STATUS
     * appear only in broadcasts, and a missing res-id extra reads as 0.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key under which setStatus stores the status enum name for readStatus.
     */
    private static final String MANAGER_PREFS_NAME = "com.mivorio.dev628627.app649760.Radio184081.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used when a load request has no
     * EXTRA_MAX_AGE_MS.
     */
    private static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; it is replaced only after a successful load or
     * expand, or through setPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel work that onHandleIntent is
     * running; savePlaylist reuses the loader field for saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio184081_PlaylistManager()
    {
        super("Radio184081_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored, and otherwise parses the stored name with
     * valueOf, which throws IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(MANAGER_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS))
        {
            ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                                                         PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while a load or expand is in progress by the stored status; FRESH, STALE, SAVED
     * and all error states count as not busy.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or builder
     * while onHandleIntent is still busy with an earlier request; the cancel intent is still
     * passed to super.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                // The loader is cancelled by setting its cancelState field directly, while the
                // builder has a cancel method.
                playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader in use while the status is SAVING is left alone, so a save in progress is not
        // cut off; pending or running loads and expands are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null)
        {
            if (playlistLoader.isPending() || playlistLoader.isRunning())
            {
                playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename check, so readers briefly see LOADING even for a request
                // that then ends in ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the result: even a playlist that was
                    // already read is dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sendBroadcast, so receivers that call getPlaylist
                            // get the new list.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returns null without a cancel; status then
                        // holds what loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING when the loader reported failure.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // A missing or empty filename skips loading entirely.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // The local copy reads the static field once, so the whole expansion works from
                // one snapshot even if setPlaylist runs meanwhile.
                final Playlist currentPlaylist = getPlaylist();
                if (currentPlaylist != null)
                {
                    final String playlistId = currentPlaylist.id;

                    // A missing id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which this method does not catch.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With no filename extra, getStringExtra gives null and "".equals(null) is
                    // false, so saving follows the boolean extra and savePlaylist then ends in
                    // ERROR_SAVING for the null name.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                                                        intent.getBooleanExtra(
                                                                EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist newPlaylist = null;

                    // A cancel that arrived before building returns at once, without creating a
                    // builder.
                    if (cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new playlist keeps the id, name and metadata of the current one;
                            // the four resource string arrays go to addTracks before build.
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.source = currentPlaylist.source;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.link = currentPlaylist.link;

                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during addTracks or build discards
                    // newPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call getPlaylist see
                            // the expanded list.
                            setPlaylist(newPlaylist);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners get EXPANDED
                        // first and then SAVED or ERROR, while the status moves from EXPANDED to
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null or the builder produced no
                        // playlist.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There was no current playlist to expand, so the error has no playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file and reads it only if its timestamp is within maxAge of the time taken just
     * before open; a maxAge of zero or less accepts any age. Example: maxAge 86,400,000 with a
     * timestamp 90,000,000 ms back gives loaded 90,000,000 > maxAge, so the status is STALE and
     * the result null. A future timestamp makes loaded negative and is also STALE. Null means
     * nothing was read, and the status left behind tells why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist ret = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    final long loaded = (currentTimeMillis - playlistLoader.timestamp);
                    if (maxAge <= 0 || (loaded >= 0 && loaded <= maxAge))
                    {
                        ret = playlistLoader.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns; if it throws IOException,
                        // the status becomes ERROR_LOADING instead.
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Placed before the general IOException handler because FileNotFoundException is
                // its subclass; a missing file maps to NOT_FOUND, not to an error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Sends exactly one broadcast on every path: SAVED on success, where the return skips the
     * error tail, or ERROR_SAVING plus an error broadcast for a null playlist, a null or empty
     * filename, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saver and spares it while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);

                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then commit writes synchronously on the worker thread, so a
     * readStatus call from another component right afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name; filename and playlist id are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
