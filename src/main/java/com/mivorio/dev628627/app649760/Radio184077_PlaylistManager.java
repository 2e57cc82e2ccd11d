/*
 * Background service that loads, expands and saves the app's single current playlist. It handles
 * LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and reports each
 * outcome by broadcast. The playlist is held in a static field that callers reach through
 * getCurrentPlaylist and setCurrentPlaylist. Progress is stored as a PlaylistStatus both in memory
 * and in a private SharedPreferences file, so static helpers such as isLoadingOrExpanding can read
 * it from any context. CANCEL is caught in onStartCommand so it can flag the running loader or
 * builder at once and stop the service.
 */
package com.mivorio.dev628627.app649760;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio184077_PlaylistManager extends IntentService
{
    /**
     * Process-wide. A successful LOAD or EXPAND sets it, and EXPAND and SAVE read it, so those
     * actions work on whatever was last loaded or set through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and never reset in this class. Once set, any later LOAD handled by this
     * service instance ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it for the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio184077_PlaylistManager( )
    {
        super( "Radio184077_PlaylistManager" );
    }


    static Playlist getCurrentPlaylist( )
    {
        return currentPlaylist;
    }

    /**
     * Opens the file and compares its stored timestamp with maxAgeInMillis, reading tracks only
     * when the file is fresh. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed loader returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeInMillis )
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader( );

        if( loader != null )
        {
            try
            {
                final long now = System.currentTimeMillis( );
                loader.open( this, filename );

                if( !loader.isCancelled( ) && !loader.isFailed( ) )
                {
                    final long age = now - loader.timestamp;

                    // A maxAgeInMillis of 0 or less turns the check off, and a negative age counts
                    // as stale. Example: with the one-day default of 86,400,000 ms, a file stamped
                    // 25 hours ago has age 90,000,000 and is STALE.
                    if( maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = loader.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }
            catch( final FileNotFoundException e )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
                // eat this exception, we just don't have a file
            }
            catch( final IOException e )
            {
                e.printStackTrace( );
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers without a service reference can query it. Returns
     * UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus getStatus( final ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager", MODE_PRIVATE );

        if( settings != null )
        {
            if( settings.contains( "STATUS" ) )
            {
                status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name( ) ) );
            }
        }

        return status;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist( final Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException instead falls through to ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        if( playlist != null && filename != null && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );
            loader = new Playlist.PlaylistLoader( playlist );

            if( loader == null )
            {
                return;
            }

            try
            {
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );

                final Intent bi = new Intent( );
                bi.setAction( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                bi.addCategory( Intent.CATEGORY_DEFAULT );
                bi.putExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", filename );
                sendBroadcast( bi );
                // Returning here keeps success away from the error path below.
                return;
            }
            catch( final IOException e )
            {
                e.printStackTrace( );
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * commit() writes synchronously, so the stored status is already updated when the broadcasts
     * that follow each call go out.
     */
    private void setStatus( final PlaylistStatus newStatus )
    {
        status = newStatus;
        final SharedPreferences settings = getSharedPreferences( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager", MODE_PRIVATE );

        if( settings != null )
        {
            final SharedPreferences.Editor editor = settings.edit( );

            if( editor != null )
            {
                editor.putString( "STATUS", newStatus.name( ) );

                editor.commit( );
            }
        }
    }

    /**
     * Filename and playlist id extras are added only when not null. STATUS carries the in-memory
     * status, so setStatus must be called before this.
     */
    private void broadcastError( final String filename, final String playlistId )
    {
        final Intent bi = new Intent( );
        bi.setAction( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.ERROR" );
        bi.addCategory( Intent.CATEGORY_DEFAULT );
        bi.putExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS", status.name( ) );

        if( filename != null )
        {
            bi.putExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", filename );
        }

        if( playlistId != null )
        {
            bi.putExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }

        sendBroadcast( bi );
    }

    /**
     * The stored status persists across runs, so these checks report the last status written, not
     * proof of live work.
     */
    static boolean isExpanding( final ContextWrapper context )
    {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus s = getStatus( context );
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus s = getStatus( context );
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate( )
    {
        super.onCreate( );
    }

    @Override
    public void onDestroy( )
    {
        // A loader that is saving is left to finish. Other pending or running loaders are marked
        // cancelled through cancelState.
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending( ) || loader.isRunning( )) )
        {
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }

        if( expander != null && (expander.isPending( ) || expander.isRunning( )) )
        {
            expander.cancel( );
        }

        super.onDestroy( );
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction( );
            if( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.action.LOAD".equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME" );

                // Defaults to one day when the extra is missing.
                final long maxAgeInMillis = intent.getLongExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

                Playlist playlist = null;

                if( filename != null && !"".equals( filename ) )
                {
                    playlist = loadPlaylist( filename, maxAgeInMillis );

                    // Cancellation is checked after loading, so a cancelled load reports
                    // CANCELLED_LOADING and discards any playlist that was read.
                    if( cancelled || (loader != null && loader.isCancelled( )) || (expander != null && expander.isCancelled( )) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if( playlist != null )
                    {
                        if( playlist != null )
                        {
                            final Intent bi = new Intent( );
                            bi.setAction( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            bi.addCategory( Intent.CATEGORY_DEFAULT );
                            // The loaded playlist becomes the shared current one before the
                            // broadcast, so receivers can fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            bi.putExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( bi );
                        }
                    }
                    else
                    {
                        // Reached with no cancellation and no playlist. STATUS explains why:
                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                        // failed without setting one.
                        final Intent bi = new Intent( );
                        bi.setAction( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        bi.addCategory( Intent.CATEGORY_DEFAULT );
                        bi.putExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS", status.name( ) );
                        bi.putExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( bi );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.action.EXPAND".equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                // Read once, so the whole expansion works from one source even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist firstPlaylist = currentPlaylist;

                if( firstPlaylist != null )
                {
                    final String id = firstPlaylist.id;
                    Playlist secondPlaylist = null;
                    boolean saveAfterExpanding = false;

                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an invalid id, so all four extras must be
                    // sent.
                    final int filesResId = intent.getIntExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titlesResId = intent.getIntExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionsResId = intent.getIntExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int trackTypesResId = intent.getIntExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String filename = intent.getStringExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME" );

                    // Saving after expansion needs the flag and a filename other than "".
                    // savePlaylist rejects a null filename itself.
                    if( !"".equals( filename ) && intent.getBooleanExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) )
                    {
                        saveAfterExpanding = true;
                    }

                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, firstPlaylist.id );
                        return;
                    }
                    else if( firstPlaylist != null )
                    {
                        final Resources res = getResources( );

                        if( res != null )
                        {
                            // The new builder copies id, name, description, author, image and link
                            // from the current playlist, then adds the four parallel resource
                            // arrays as tracks.
                            expander = new Playlist.PlaylistBuilder( firstPlaylist.id, firstPlaylist.name );

                            if( expander != null )
                            {
                                final String [ ] fileUrls = res.getStringArray( filesResId );
                                final String [ ] titles = res.getStringArray( titlesResId );
                                final String [ ] descriptions = res.getStringArray( descriptionsResId );
                                final String [ ] trackTypes = res.getStringArray( trackTypesResId );

                                expander.description = firstPlaylist.description;
                                expander.author = firstPlaylist.author;
                                expander.imageUrl = firstPlaylist.imageUrl;
                                expander.link = firstPlaylist.link;

                                secondPlaylist = expander.addTracks( fileUrls, titles, descriptions, trackTypes ).build( );
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks or build is reported
                    // rather than a success.
                    if( expander != null && expander.isCancelled( ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, id );
                    }
                    else if( secondPlaylist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );

                        if( secondPlaylist != null )
                        {
                            final Intent bi = new Intent( );
                            bi.setAction( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            bi.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out.
                            currentPlaylist = secondPlaylist;
                            bi.putExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.PLAYLIST_ID", secondPlaylist.id );
                            sendBroadcast( bi );
                        }

                        // Saving moves the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if( saveAfterExpanding )
                        {
                            savePlaylist( secondPlaylist, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, id );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.action.SAVE".equals( action ) )
            {
                // SAVE writes whichever playlist is current. A null playlist ends as ERROR_SAVING
                // inside savePlaylist.
                setStatus( PlaylistStatus.SAVING );
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra( "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME" );
                savePlaylist( playlist, filename );
            }
            else if( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.action.CANCEL".equals( action ) )
            {
                // this gets handled in onStartCommand() instead
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect while earlier intents
     * are still being handled on the worker thread. stopSelf then leads to onDestroy, which also
     * cancels unfinished work. Every intent is still passed to super and queued, so CANCEL also
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        if( intent != null )
        {
            final String action = intent.getAction( );
            if( "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.action.CANCEL".equals( action ) )
            {
                cancelled = true;

                if( loader != null )
                {
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }

                if( expander != null )
                {
                    expander.cancel( );
                }

                stopSelf( );
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
