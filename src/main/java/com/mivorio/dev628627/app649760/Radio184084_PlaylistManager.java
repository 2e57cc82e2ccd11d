/*
 * Handles load, expand, save and cancel requests for a playlist on the IntentService worker
 * thread, one request at a time. The latest playlist lives in a static field, and each step's
 * status name is written to private SharedPreferences so other components can poll it through
 * readStatus and the is… helpers. Load opens a file with Playlist.PlaylistLoader, rejects it if it
 * is too old, and otherwise reads it. Expand rebuilds the current playlist from four string-array
 * resources and can then save it. Cancel is caught in onStartCommand on the main thread, and every
 * outcome is announced by a broadcast whose action is ACTION_BROADCAST plus a suffix.
 */
package com.mivorio.dev628627.app649760;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184084_PlaylistManager
    extends IntentService
{
    /**
     * Preferences file holding the single "STATUS" key, written by updateStatus and read by
     * readStatus.
     */
    private static final String SP_FILE = "com.mivorio.dev628627.app649760.Radio184084.PlaylistManager";

    /**
     * Prefix for every outgoing broadcast; the suffixes .PLAYLIST_LOADED, .PLAYLIST_NOT_LOADED,
     * .PLAYLIST_EXPANDED, .PLAYLIST_SAVED and .ERROR are appended to it.
     */
    private static final String ACTION_BROADCAST = "com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast";

    private static final String ACTION_LOAD = "com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_FILENAME is used both on incoming requests and on outgoing broadcasts; EXTRA_STATUS
     * and EXTRA_PLAYLIST_ID appear only on broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The expand branch passes the arrays named by these four ids to addTracks in the order FILES,
     * TITLES, DESCRIPTIONS, TRACK_TYPES.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set to true only by onStartCommand on the main thread and read on the worker thread, hence
     * volatile; nothing here resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last persisted status, used by onDestroy and put into broadcast
     * extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the loader or builder that the
     * worker thread is using; savePlaylist also reuses loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it is shared by every instance of the service and by package callers. LOAD and
     * EXPAND replace it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Radio184084_PlaylistManager()
    {
        super("Radio184084_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Uses commit, which writes synchronously, so the new status is stored before any broadcast
     * sent after this call.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(SP_FILE, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. Stored values only come from name() in updateStatus,
     * so valueOf maps them back to constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SP_FILE, MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the stored status afresh; a stored EXPANDING, for example, makes all three
     * return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A loader is left alone while SAVING because savePlaylist reuses the loader field for
     * writing. Otherwise a running or pending loader is flagged cancelled, and a running or
     * pending builder is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
            {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, so load, expand and save never overlap within one service.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any work so isLoadingOrExpanding reports true for the
                // whole load.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms, one day. A value of zero or less
                // turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if ((filename != null) && !"".equals(filename))
                {
                    // loadPlaylist itself stores STALE, FRESH, NOT_FOUND or ERROR_LOADING, or
                    // leaves LOADING when the loader was cancelled or failed.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading, so a cancelled request reports
                    // CANCELLED_LOADING and drops any playlist that was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Tell the world we're done.
                        if (null != playlist)
                        {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST + ".PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before sendBroadcast so receivers calling
                            // getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // The status extra tells receivers why nothing was returned, e.g. STALE or
                        // NOT_FOUND.
                        final Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String id = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                // Works on a local snapshot so a concurrent setCurrentPlaylist cannot change the
                // source partway through.
                final Playlist current = currentPlaylist;

                if (current != null)
                {
                    id = current.id;
                    // The caller must supply all four ids; the default of 0 is not a valid
                    // resource id.
                    int expandedTitlesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int expandedDescriptionsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int expandedItemCountsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int expandedImagesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // The builder starts from the current id and name and copies source,
                            // description, folder and link. Its build() result becomes the
                            // expanded playlist.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (expander != null)
                            {
                                final String[] expandedTitles = res.getStringArray(expandedTitlesResId);
                                final String[] expandedDescriptions = res.getStringArray(expandedDescriptionsResId);
                                final String[] expandedItemCounts = res.getStringArray(expandedItemCountsResId);
                                final String[] expandedImages = res.getStringArray(expandedImagesResId);
                                expander.source = current.source;
                                expander.description = current.description;
                                expander.folder = current.folder;
                                expander.link = current.link;
                                playlist = expander.addTracks(expandedTitles, expandedDescriptions, expandedItemCounts, expandedImages).build();
                            }
                        }
                    }

                    // Checked after building because onStartCommand may call expander.cancel()
                    // from the main thread while the arrays are being added.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST + ".PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs on the same worker thread and overwrites EXPANDED with
                            // SAVING, then with SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // With no current playlist the error broadcast carries only the status extra.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist validates its inputs, so a null current playlist or a missing
                // filename ends as ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind queued work. The intent is still queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation pass.
            stopSelf();
        }

        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Always includes the current status name; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent i = new Intent();

        i.setAction(ACTION_BROADCAST + ".ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(i);
    }

    private Playlist loadPlaylist(String filename, long stalePlaylistMaxAgeMillisecs)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before open so age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled or failed open returns null and leaves the status that
                // onHandleIntent set.
                if (loader.isCancelled() || loader.isFailed())
                {
                    // nothing to load
                }
                else
                {
                    long playlistAgeMillisecs = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit, so the result is STALE and null. A timestamp
                    // in the future makes the age negative and is also stale.
                    if ((stalePlaylistMaxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > stalePlaylistMaxAgeMillisecs)))
                    {
                        // Stale playlist
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.readPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (result);
    }

    /**
     * The playlist is wrapped in a new loader stored in the shared field, so the cancel paths can
     * reach it while it saves.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader)
        {
            return;
        }
        try
        {
            // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
            // IOException gives ERROR_SAVING and an error broadcast.
            loader.save(Radio184084_PlaylistManager.this, filename);

            // Tell the world
            updateStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();

            i.setAction(ACTION_BROADCAST + ".PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(i);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
