/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. Playback is driven
 * by sending intents to a bound AudioService, and the service's broadcasts update the title, the
 * time, the seek bar and which buttons are visible. The playlist is either built straight from
 * resource arrays or, when it is expandable, loaded or expanded by a playlist manager service. The
 * manager's broadcasts replace the activity's playlist and push it to the audio service. Binding
 * and the receivers are set up in onStart and torn down in onStop, so broadcast-driven updates
 * happen only between those calls. Context menu entries open track info dialogs, share, manage
 * cache downloads, or set ringtones after a WRITE_SETTINGS and storage permission chain whose
 * pending request is held in pendingRequestCode and pendingItemId.
 */
package com.mivorio.dev628627.app649760;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Serves as click listener for the play, pause and stop buttons and the other ids handled in
 * onClick, and as the adapter's two callbacks: row taps arrive at onTrackClick, and per-row menus
 * are built in onCreateTrackMenu and answered in onContextItemSelected.
 */
public class Radio184080 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode, so STREAM holds only until the
     * first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * -1 marks a station not yet resolved. onCreate asks NowPlayingDefaults for it only in that
     * case, and the value feeds the default share text when a track gives no text of its own.
     */
    int defaultStation = -1;

    private static boolean logEnabled = true;
    /**
     * Static, so one checker serves all instances of this activity; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy. Most
     * methods test it for null because commands can only be sent while the binding is live.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
     * choose between binding and an immediate UI update.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, before the connection arrives. This keeps onStart from
     * binding twice and lets onStop unbind a binding that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks in onStart prevent a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Filled by cacheServiceConnection. While it is null, the context menu falls back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop, so a sync that finishes later cannot redraw the list of a
     * stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Controls for indeterminate progress spinner
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * applies it. It is saved in the instance state so the request survives a configuration
     * change.
     */
    private boolean progressActionPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
     * playlistExpandable, and it is restored from the saved state otherwise.
     */
    private boolean needRefreshAction;

    // Controls for buffering indicator
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the time text alternates between
        // visible and invisible. The Paused state starts the timer; the other states stop it and
        // force the view back to VISIBLE so it is never left hidden. The null check covers ticks
        // that come before setTimeText has looked the view up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Controls for showing track info
    private View trackInfoView;
    /**
     * True while dialog 2 is showing; the dialog's OK and cancel handlers clear it. It is saved
     * with the instance state, and while it is set onCreate loads the saved playlist with max age
     * 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Captured from the dialog's ScrollView in onSaveInstanceState and reapplied in
     * onPrepareDialog. It is reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents. onPrepareDialog hides a section's heading,
     * divider and text when its string is null or empty, which is why the shoutcast path stores ""
     * for artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch. It is cancelled by the progress dialog's cancel handler and in
     * onDestroy, and cleared when its result arrives.
     */
    Cancellable trackInfoTask;
    /**
     * The item whose info is being fetched. It must be set before showDialog(3) because
     * onPrepareDialog reads it, and it is parcelled into the saved state so a recreated activity
     * knows a fetch was underway.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared with a live item's url by isNewBad7Html: when the url matches, the info dialog
     * skips the ShoutcastInfoTask and shows empty info. The volatile modifier makes writes visible
     * across threads, and the value is kept across recreation in the saved state.
     */
    volatile String lastBad7Html;

    // State variables
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the list are ready;
     * onServiceConnected and refreshList each check it and clear it. onCreate resets it to false.
     */
    private boolean pendingPlaylistPlayback;
    private boolean retainingInstance; // set while onRetainCustomNonConfigurationInstance() is retaining this instance
    /**
     * A value of -1 here and in pendingItemId means nothing is pending. onActivityResult continues
     * the chain only when both are set; the permission result, the cancel paths and the
     * already-granted path reset both.
     */
    private int pendingRequestCode = -1; // Used for saving the requested action during permission processing
    private int pendingItemId = -1; // Used for saving the requested item id during permission processing

    // Controls for toast
    private Toast toast = null;

    // For theming
    private int toolbarSwatchColor;
    /**
     * Replaced by applyToolbarTheme, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the swatch's text color. The initial value only stays when no theme color can be
     * resolved.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * These flags gate the entries onCreateTrackMenu adds. onContextItemSelected checks them again
     * before acting, so a menu built earlier cannot run an action that is now disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the options menu shows the share item as an action with an icon; when false, the
     * item is removed from the menu.
     */
    private boolean showShareAction = false;
    /**
     * Recorded from the default display in onCreate; it stays -1 if no display was returned.
     */
    private int lastRotation = -1;

    // The playlist and now playing state
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshList can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced when the playlist manager broadcasts a loaded or expanded list. In
     * onServiceConnected it is swapped for the service's own instance when both describe the same
     * playlist, so index changes are shared with the service.
     */
    private Playlist playlist; // the current playlist
    private CacheClient cacheClient;
    /**
     * Written only through setTrackTitle. It is saved in the instance state and shown again in
     * onCreate, and the Stopped handling compares it with the no_track string.
     */
    private String statusText; // The text to display when in transitional states

    // These are initialized in onCreate() and the controls are displayed/hidden during playback
    private ImageButton playButton;
    /**
     * The buttons are looked up lazily, in onCreate and again in updateControls, and stay null if
     * the inflated controls lack them; each use checks for that.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView; // Current time or buffering indicator
    private TextView trackTitleView; // View to hold title or status
    private boolean blinkVisible = false;

    // Updates the seek bar and the time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs on the view's message queue. It reads the service position, writes it to the seek
        // bar when one exists and to the time text, and reposts itself after 1000 ms only while
        // the service reports playing. The loop therefore ends by itself on pause or stop, and
        // updatePlaybackUi starts it again. A position of -1 is shown as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Our other handlers
    private final Handler uiHandler = new Handler();

    /**
     * This handles the service connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef, and the reference can come back
            // null, which is why each later use tests audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons at once, since any broadcasts sent before this
            // binding existed were not seen here.
            updatePlaybackUi();
            if (audioService != null) {
                // A Paused broadcast may have gone out while the activity was stopped, so the
                // blink is restarted from the service's current state.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // Get the current playlist from the service and make sure it matches the one we have
                Playlist playlist = audioService.getPlaylist();
                // The service has nothing to play, so it receives this activity's playlist, tagged
                // with player type 3 and with autostart turned off.
                if (playlist == null || playlist.size() == 0) {
                    // No playlist in the service, copy ours to the service
                    audioService.setPlaylist(Radio184080.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (Radio184080.this.playlist.isSamePlaylist(playlist)) {
                    // Use the service's playlist instance
                    Radio184080.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(playlist);
                    }
                }

                // Playback requested before the service existed runs here, because playTrack needs
                // audioService to send the play intent.
                if (pendingPlaylistPlayback) {
                    playTrack(0);
                    pendingPlaylistPlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * This handles the audio cache service connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache state is loaded from the Radio184080_cache.dat file as soon as the service
            // is bound.
            cacheService.loadCache("Radio184080_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing the client along with the flag drops any cache access tied to the lost
            // service.
            cacheClient = null;
        }
    };

    //region Inner classes
    /*------------------------------*
     *            INNER CLASSES     *
     *------------------------------*/

    /**
     * Brings the cache states of the playlist's items in line with the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(), since doInBackground and onPostExecute reach the
         * playlist, the services and the list only through this field.
         */
        Radio184080 radio; // owner

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false; // Set to true if we modified anything that requires resyncing the list

            if (radio.playlist != null && radio.cacheService != null) {
                // Both preferences are read once per run, so toggling them during a sync takes
                // effect on the next run.
                boolean keepInCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), and the isPlayingThisPlaylist guards below keep any row
                    // from being treated as current.
                    AudioItem currentAudioItem = isPlayingThisPlaylist? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = radio.playlist.size();
                    // The loop checks isCancelled on each step, so cancel(true) from onStop ends
                    // it between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentAudioItem = audioItem.isSameItem(currentAudioItem);
                            if (radio.cacheService.containsItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry is marked not downloaded when caching is
                                    // off, the url is null or empty, or its file no longer exists.
                                    // For example, with caching disabled a downloaded track is
                                    // flipped to false and changed becomes true.
                                    boolean removeFromCache = !keepInCache || radio.cacheService == null || url == null || url.length() <= 0 || !new File(radio.cacheService.getFilePath(url)).exists();
                                    if (removeFromCache) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued downloadable items start
                                // downloading unless they are live streams. changed is left as it
                                // is for these items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queue this item for download to the cache
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLive()) {
                                            radio.cacheService.download(audioItem.url, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Make sure we update the state of ones that are no longer current
                                    if (!(isPlayingThisPlaylist && isCurrentAudioItem)) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves the entry as it was.
                            if (isPlayingThisPlaylist && isCurrentAudioItem) {
                                // Make sure state matches reality
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service no row can be current, so only the
                    // downloaded-file check runs.
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            // Make sure to remove anything that needs to be removed
                            String url = audioItem.url;
                            if (radio.cacheService.containsItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean removeFromCache = !keepInCache || radio.cacheService == null || url == null || url.length() <= 0 || !new File(radio.cacheService.getFilePath(url)).exists();
                                    if (removeFromCache) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // The adapter is redrawn only when something changed, which avoids a full rebind after
            // a sync that changed nothing.
            if (!isCancelled()) {
                // Refresh the list only if there were changes
                if (changed && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * This class handles service state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the bound service is playing this activity's playlist,
            // so playback of another playlist does not drive these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 0);
                    // The extra must hold an exact PlaybackState name; Enum.valueOf throws on null
                    // or on an unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                    switch (playbackState) {
                        // Paused: Play is shown instead of Pause, and the time text starts
                        // blinking.
                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Preparing: shows the service's now-playing text and the Pause button,
                        // stops the blink with the time visible, and resets the seek bar and time
                        // to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Playing: updatePlaybackUi refreshes the time and schedules the
                        // once-a-second updater, and the blink stops with the time left visible.
                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Stopped:
                            // onStop clears seekBar, so it is looked up again here before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A leftover title is blanked on stop unless it is the no_track
                            // message. For example, a statusText of "Song" becomes "", while the
                            // no_track text stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows show per-track state, so each state change redraws the whole list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra defaults to 0, which shows as the formatted
                        // zero time.
                        int progress = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        int progress = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.NOW_PLAYING_TEXT");
                    // Empty text is replaced by the no_track message. When the service is stopped
                    // and the title is not that message, the text is blanked to match the Stopped
                    // handling above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app649760.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * This class handles broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED: the manager's current playlist replaces the activity's, with repeat forced
            // OFF and shuffle taken from defaultShuffleMode. It is then synced to the service,
            // shown and saved.
            if ("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. Unlike isPlayingThisPlaylist(), it is
                // also true when the service has no playlist yet, so an idle service receives the
                // new list.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // defaultShuffleMode is called while the old playlist is still in place, so when
                // no preference is saved the old playlist's mode carries over.
                Playlist.ShuffleMode shuffleMode = Radio184080.this.defaultShuffleMode();
                Playlist playlist = Radio184080_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio184080.this.playlist = playlist;
                    Radio184080.this.playlist.repeatMode = repeatMode;
                    Radio184080.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio184080.this.playlist);
                    refreshList();
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Radio184080.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        // This check runs after the swap, so it tests the service against the
                        // newly loaded playlist before restarting the blink for a paused track.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Automatically expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED mirrors LOADED but does not save, because expandPlaylist already asked
                // the manager to save after expanding. The spinner is hidden whether or not a
                // playlist came back.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio184080.this.defaultShuffleMode();
                Playlist playlist = Radio184080_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio184080.this.playlist = playlist;
                    Radio184080.this.playlist.repeatMode = repeatMode;
                    Radio184080.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio184080.this.playlist);
                    refreshList();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Radio184080.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has handling, which stops the refresh spinner.
                // PlaylistStatus.valueOf throws on a name it does not know.
                String statusText = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * This class handles audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The SetRingtoneReceiver handles broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            // Both ringtone outcomes are received here, and neither branch changes the UI.
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //endregion

    //region Activity Methods
    /*------------------------------*
     *      ACTIVITY METHODS        *
     *------------------------------*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // WRITE_SETTINGS screen. If the user granted it, the saved request moves on to the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Returned from the WRITE_SETTINGS screen, so check whether it was granted
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestWriteStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts its play action at the playlist's current
     * index, or at 0 when there is no playlist. Pause and stop just send the matching action, and
     * each needs a bound service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio184080.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.logEvent("Radio", "Play", "Radio184080");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio184080.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio184080.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next are sent to it.
                // Otherwise only the selection moves in the local playlist and the rows are
                // redrawn, so the next Play starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio184080.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Mimic what the service does and select the previous track for play
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio184080.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio184080.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Mimic what the service does and select the next track for play
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio184080.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads defaultShuffleMode, so a saved preference decides the current
                // state. With SEQUENTIAL saved, a tap turns shuffle on and stores SHUFFLE.
                if (defaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle the mode between repeat off, repeat single and repeat all
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // A missing playlist counts as OFF, so the first tap selects ONE_TRACK;
                // setRepeatMode still passes it to the service.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent("Radio", "Play", "Radio184080");
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the row position, which onContextItemSelected decodes.
        // Track info is offered only when the row has an item, and the ringtone entry only on a
        // device with a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id is the row position and the group id selects the action. Any group handled
        // here ends with handled set to true.
        int position = item.getItemId();
        if (position != -1) { // If event was not from a menu we created, the ID comes back as -1
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain. Without WRITE_SETTINGS the
                // user is first sent to grant it; otherwise the storage permission is requested.
                // Each step carries the group id as request code and the position as item id.
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    // The share text comes from listeningToText; when that is empty, the default
                    // station text is wrapped in listening_to instead.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = listeningToText(audioItem);
                                if (text.length() == 0) {
                                    String defaultText = NowPlayingDefaults.getDefaultText(this, defaultStation);
                                    text = getString(R.string.listening_to, defaultText);
                                }
                                // Share this item by sending the text
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Radio184080.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio184080.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Track Info
                    // Launch the track info progress dialog for the selected track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLive();
                            pendingTrackItem = audioItem; // set this first, the dialog preparation reads it
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // Stream
                    // Stream and Queue apply only to downloadable, non-live items and differ only
                    // in the autoplay flag, which is true for Stream. When the cache service is
                    // not bound, the same request is sent as a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                Analytics.logEvent("Radio", "Play", "Radio184080");
                            }
                        }
                    }
                    break;

                case 12: // Queue
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel
                    // Cancel needs the bound cache service; without it the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14: // Play
                    playTrack(position);
                    Analytics.logEvent("Radio", "Play", "Radio184080");
                    break;

                case 15: // Resume
                    playTrack(position);
                    Analytics.logEvent("Radio", "Play", "Radio184080");
                    break;

                case 16: // Pause
                    // Pause, Stop and Reset act on the player only when the row is the current
                    // index of the playlist the service holds, so a menu on another row cannot
                    // pause or stop the active track.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Radio184080.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Radio184080.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Reset
                    // Reset releases the player when the row is current and zeroes the saved
                    // progress of the row's uri. The rows are redrawn only if one of these was
                    // done.
                    if (audioService != null && playlist != null) {
                        boolean saveNeeded = false;
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.release();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            saveNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            saveNeeded = true;
                        }
                        if (saveNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete
                    // Delete removes the cached file, either directly or through a DELETE intent
                    // when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go straight to super, skipping handled = true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls and the list, restores the saved state, then either asks the playlist
     * manager for the playlist or builds it from resources, and finally loads the ad banner and
     * applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio184080_activity_title);

        // Set the resource on the music controls and see if we successfully inflated it
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id,
        // and the stub is hidden if inflation returned nothing.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubbedView = viewStub.inflate();
            if (stubbedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultStation == -1) {
            defaultStation = NowPlayingDefaults.getDefaultStation(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was underway or the dialog was showing; either way the load below
            // takes the branch with age 0.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingPlaylistPlayback = false;

        // When the manager is idle, the playlist is fetched. An expandable one is loaded from
        // Radio184080_playlist.json with a maximum age of DateUtils.DAY_IN_MILLIS, which is
        // 86,400,000 ms, and PlaylistManagerReceiver handles the outcome.
        if (!Radio184080_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio184080_track_types, R.array.Radio184080_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L); // no expiration while track info is being shown
            } else {
                // A non-expandable playlist is built here from the four resource arrays, with the
                // fixed playlist id, shuffle from defaultShuffleMode and repeat off, and it is
                // shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Radio184080.this);
                playlistBuilder.playlistId = "Radio184080/radio_playlist_649760_628627_184080";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withResources(Radio184080.this, R.array.Radio184080_track_files,
                        R.array.Radio184080_track_titles, R.array.Radio184080_track_descriptions, R.array.Radio184080_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = defaultShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = getClass().getName();
                Playlist playlist = trackBuilder.build();
                this.playlist = playlist;

                // Update the recycler adapter with the playlist
                refreshList();
            }
        } else {
            // The manager is busy, so nothing new is requested. On a fresh start the expandable
            // flags are computed here; after recreation the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio184080_track_types, R.array.Radio184080_track_files);
            }

            // Show progress animation if the playlist manager is running
            if (Radio184080_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Radio184080.this, adLayout);

        // Remember the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves lastRotation at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize with the default colors
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the indeterminate progress shown
     * while it is fetched. Dialog 2's contents are filled in onPrepareDialog each time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track Info Dialog
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Set contents in onPrepareDialog()
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: // Track Info Progress Dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds it afresh. If no task is set, the dialog is only
                // cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is promoted to an always-visible action or removed. The refresh item is kept
     * only when needRefreshAction is set, and a spinner requested earlier is applied now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Keep this menu item so we can start and stop the indeterminate progress indicator
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch is cancelled and the pending item cleared as the activity goes away, and the
        // service reference is dropped afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share:
                // Share what's currently playing
                String text = "";
                // Sharing prefers the service: its now-playing text wrapped in listening_to, then
                // the current item's url when it is shareable. For example, text "X" with a
                // shareable url u gives the listening_to form of X, a space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null) {
                    // Without a service track, the playlist's current item is used;
                    // listeningToText already wraps its result.
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = listeningToText(audioItem);
                    }
                }
                // When nothing gave text, the default station text fills the message, so the share
                // intent never goes out empty.
                if (text.length() == 0) {
                    String defaultText = NowPlayingDefaults.getDefaultText(this, defaultStation);
                    text = getString(R.string.listening_to, defaultText);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, Radio184080.this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState(); // keep current item in view
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio184080");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;

            // The shuffle items report handled as false, so the final line also passes them to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise super
                // receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row, the playback state and the current index to the activity's
     * preferences, which refreshList reads back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections shows its heading, divider and text only when its string is
        // not empty. The title instead falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoText.setText(trackInfoTitle);
                    } else {
                        trackInfoText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has been laid out with its
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Get the track info from a separate task, then display the dialog
            final AudioItem audioItem = pendingTrackItem;
            // Dialog 3 starts the fetch, and the callbacks close it and open dialog 2 with the
            // result.
            if (audioItem != null) {
                final boolean isLive = audioItem.type.isLive();
                // Live items query ShoutcastInfoTask unless isNewBad7Html is false for the url, in
                // which case empty info is shown at once.
                if (isLive) {
                    if (isNewBad7Html(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        ShoutcastInfoCallback trackInfoCallback = new ShoutcastInfoCallback() {
                            @Override
                            public void handleShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(audioItem, shoutcastInfo);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    RemoteAssetCallback trackInfoCallback = new RemoteAssetCallback() {
                        @Override
                        public void handleAssetData(Cancellable task, int resultType, Object data) {
                            // A null result becomes an empty TrackMetadata, so the dialog still
                            // opens, with the item's description.
                            TrackMetadata info = data != null ? (TrackMetadata) data : new TrackMetadata();
                            String title = info.title, album = info.album, artist = info.artist, year = info.year;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog(3) before showDialog(2) drops the progress dialog, so
                            // it is rebuilt on the next request.
                            removeDialog(3);
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are read through a file descriptor from the app's assets;
                    // others are fetched by url with RemoteTrackInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        try {
                            String url = audioItem.url;
                            // The playlist folder is prefixed when set: folder "radio" and url
                            // "a.mp3" give "radio/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                url = playlist.folder + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // On failure the dialog will not open, so the state is cleared and the
                            // removal of dialog 3 is posted, because this code is still running
                            // inside that dialog's preparation.
                            e.printStackTrace();

                            // Clear the state variables since the dialog won't be opening
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(audioItem.url);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // a later pass of the message loop and the case is logged.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm groups. A grant calls
     * setAsRingtone for pendingItemId, and the pending pair is cleared afterwards, including after
     * a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * When the activity returns from the background, an expandable playlist is refreshed from the
     * manager's last status: EXPANDED leads to a new expansion and SAVED to a load with a one-day
     * maximum age. Other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }

        if (playlistExpandable) {
            PlaylistStatus status = Radio184080_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the track info dialog and the spinner. The scroll offset is
     * read from the live view here, and pendingTrackItem is stored only when set, so a missing key
     * restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the play mode, binds the service once and registers the three receivers.
     * updatePlaybackUi then catches up with any state the service reached while the activity was
     * stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(Radio184080.this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service if needed; the START intent carries player
                // type 3, like the other intents sent to it.
                Intent intent = new Intent("com.mivorio.dev628627.app649760.audio.action.START", null, Radio184080.this, AudioService.class);
                intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app649760.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is saving or expanding,
     * the sync is cancelled, the service is unbound, the blink is stopped and the receivers are
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio184080_PlaylistManager.isSavingOrExpanding(Radio184080.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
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

        // Clearing the cached views makes the next updatePlaybackUi set the title again, since it
        // writes the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

    }

    /**
     * Colors the music controls with the toolbar swatch color and applies the given text color.
     *
     * @param color the toolbar swatch color, or -1 if there is none
     * @param textColor the text color to use on the toolbar
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 leaves the controls' background unchanged, but the text color is
        // still applied.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region Protected Methods
    /*------------------------------*
     *        PROTECTED METHODS     *
     *------------------------------*/

    /**
     * @return true if this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true if the parent activity exists and should be shown as the parent of this activity
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return true if you want this activity to have an action bar, false if not
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * @return the class names of the parent activities, used for 'home' navigation
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //endregion

    //region Private Methods
    /*------------------------------*
     *        PRIVATE METHODS       *
     *------------------------------*/

    private void applyToolbarTheme(int textColor) {
        // A textColor of -1 means there is no swatch, so the color comes from the toolbar_theme
        // attribute. A resolved id of 0 keeps the previous toolbarColor.
        if (textColor == -1) {
            // Take the default color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Radio184080.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio184080.this, toolbarTheme));
            }
        } else {
            toolbarColor = textColor;
        }

        // The accent color defaults to the control color, unless the toolbar theme provides one
        accentColor = toolbarColor;

        int actionBarTheme = ThemeUtils.resolveThemeAttr(Radio184080.this, R.attr.toolbar_theme);
        if (actionBarTheme != 0) {
            accentColor = ThemeUtils.getTextColorOrDefault(ThemeUtils.getThemedContext(Radio184080.this, actionBarTheme), toolbarColor);
        }

        // Theme the play, pause and stop buttons and the texts
        ImageView image = (ImageView) findViewById(R.id.play);
        // The icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color
        // with toolbarColor.
        if (image != null) {
            image.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColor);
        }

        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(toolbarColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below API 23 there is no runtime grant for this setting, so the check passes.
     */
    private boolean canWriteSettings() {
        // Starting in Android 6.0 the WRITE_SETTINGS permission has to be granted by the user
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Radio184080.this) : true;
    }

    /**
     * Sends the item, the playlist folder and the type to SetRingtoneService. It needs mounted
     * external storage and refuses live streams. On a device without a phone only the ringtone
     * type is refused, so a phoneless tablet asking for TYPE_NOTIFICATION still passes.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        // See if we have an external storage option
        boolean externalStorageIsAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageIsAvailable) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId)? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLive();
                    if (isLive) {
                        Toast.makeText(Radio184080.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) { // only warn user if it's a ringtone they are trying to set
                        Intent intent = new Intent(Radio184080.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Radio184080.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio184080.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio184080.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio184080.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // The playlist goes to the manager through the static setCurrentPlaylist rather than
        // through the intent, so it must be set before startService. PlaylistManagerReceiver
        // handles the outcome.
        Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184080_PlaylistManager.class);

        // Hand the playlist manager an empty playlist with our settings
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Radio184080.this);
        playlistBuilder.playlistId = "Radio184080/radio_playlist_649760_628627_184080";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = defaultShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.className = getClass().getName();
        Radio184080_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Pass the resource ids of the arrays rather than their values
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184080_track_files);
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184080_track_titles);
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184080_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184080_track_types);
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184080_playlist.json");
        // With this flag set the manager saves after expanding, which is why the EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the indeterminate progress animation
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter; later calls only swap the playlist in, so the list keeps
     * its adapter. The row saved by savePlaylistState under listIndex is then scrolled to, or row
     * 0 if none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Radio184080.this, this, this, playlist, R.layout.audio_list_row_radio184080));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            // Scroll back to the first visible position from last time
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Play the first track if playback of this playlist is pending
            if (pendingPlaylistPlayback && this.playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) { // if paused but playing a different playlist then play this one from the beginning
                    playTrack(0);
                }
                pendingPlaylistPlayback = false;
            }
        }
    }

    /**
     * Requires a bound service and a local playlist, and then compares the two with
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to read Radio184080_playlist.json with maxAge in milliseconds as the age
     * limit; PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.action.LOAD", null, this, Radio184080_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184080_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having a phone, so in that case the ringtone option is
     * not hidden.
     */
    private boolean hasPhoneService() {
        boolean hasPhone;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * False for a null url, so an item without a url skips the Shoutcast fetch; otherwise true
     * unless the url equals lastBad7Html.
     */
    private boolean isNewBad7Html(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Builds the share text from the title, album, artist, year and shareable url. For example,
     * title "Song" with album "A" and year "1999" gives "Song (A, 1999)", and a title with only
     * artist "B" gives "Song (B)". Without a title the url alone is used, and any non-empty result
     * is wrapped in listening_to.
     */
    private String listeningToText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                // Append album, artist and year if present
                String audioAlbum = audioItem.album;
                String audioArtist = audioItem.artist;
                String audioYear = audioItem.year;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    audioTitle += " (";
                    if (hasAlbum) {
                        audioTitle += audioAlbum;
                        if (hasArtist) {
                            audioTitle += ", " + audioArtist;
                        }
                        if (hasYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (hasArtist) {
                        audioTitle += audioArtist;
                        if (hasYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (hasYear) {
                        audioTitle += audioYear;
                    }
                    audioTitle += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.url;
                }
                text = audioTitle;
            } else {
                text = "";
                String audioLocation = audioItem.url;
                if (audioLocation != null && audioLocation.length() > 0) {
                    text = audioItem.url;
                }
            }
        } else {
            text = "";
        }
        // The result is wrapped in listening_to unless the text is empty.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Marks index as current, then reads the item through the adapter; with no item or no service
     * nothing is sent. Otherwise the service receives the playlist and a play intent for that
     * index.
     */
    private void playTrack(int index) {
        // Set the index as the current one for playback
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null? (AudioItem) audioListAdapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio184080.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view lets the next updatePlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // If the service is not yet bound, the same play intent is used to bind, and the
            // connection callback then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The PLAYLIST_MODE preference wins. If it is absent, the playlist's mode is used, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode defaultShuffleMode() {
        String savedMode = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            mode = playlist != null? playlist.shuffleMode : audioService != null? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the pending request, then asks the user to confirm. OK opens the system WRITE_SETTINGS
     * screen for this package with request code 50, which onActivityResult picks up; any other
     * button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to change settings so they can set the ringtone
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app649760"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: // user cancelled
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * If storage access is already granted, the action runs at once and the pending pair is
     * cleared. Otherwise the runtime permission is requested with requestCode, after a rationale
     * dialog when the platform says one should be shown, and onRequestPermissionsResult finishes
     * the job.
     */
    private void requestWriteStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // The WRITE_EXTERNAL_STORAGE permission is a runtime one, so see if it has been granted
        boolean permissionWasGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!permissionWasGranted) {
            // If we should show the rationale then show it in a dialog
            // and request the permission only when the user confirms
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is used because this listener runs after the method
                                // has returned; it still holds requestCode unless it was cleared
                                // in the meantime.
                                ActivityCompat.requestPermissions(Radio184080.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: // user cancelled
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // Ask the user to allow permission to write to external storage
                ActivityCompat.requestPermissions(Radio184080.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist and stores it under
     * PLAYLIST_MODE, which defaultShuffleMode reads first. commit writes synchronously before
     * returning.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioCurrentPlaylist = audioService != null? audioService.getPlaylist() : null;
        if (audioCurrentPlaylist != null) {
            audioCurrentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Passes repeat to the service through setRepeatMode, sets it on the local playlist and stores
     * it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * The playlist travels through the static setCurrentPlaylist, so it is set before startService
     * sends the SAVE action.
     */
    private void savePlaylist() {
        // Hand the playlist to the playlist manager and have it saved
        Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.action.SAVE", null, this, Radio184080_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184080_playlist.json");
        Radio184080_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, and also the
     * playlist's playback state and current index when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText keeps the text so it can be saved and compared later; the view is cached after
     * the first lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Both buttons report to yesListener, which tells them apart by its which argument; a back
     * press or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before the menu exists the request is remembered in progressActionPending and applied in
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // The action view replaces the refresh icon with the progress spinner layout.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActionPending = false;
        } else {
            progressActionPending = true; // start it once the menu item is available
        }
    }

    /**
     * A null action view brings the icon back, and clearing progressActionPending stops
     * onCreateOptionsMenu from restarting the spinner.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressActionPending = false;
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queuing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio184080.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Clears the fetch state right away and posts the dialog work to uiHandler, so the dialogs
     * change on the handler's thread whichever thread the callback ran on.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Fill in the fields shown by the track info dialog
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // The info is checked by reference against ShoutcastInfo.empty(). Real
                        // info puts the song title under the item title with a blank line between,
                        // and builds status, listener, peak, maximum and bitrate lines; otherwise
                        // only the item title is shown.
                        String CRLF = System.getProperty("line.separator");
                        String currentTrackTitle = shoutcastInfo.getSongTitle();
                        if (currentTrackTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + CRLF + CRLF + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // An online value of 0 reads as offline; any other value reads as online.
                        String status = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + CRLF + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + CRLF
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + CRLF + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + CRLF + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio184080.this.showDialog(2);

                    // The analytics label records whether the url differed from lastBad7Html.
                    if (isNewBad7Html(audioItem.url)) {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Pushes playlist to the service. If the service holds a playlist with another identity,
     * nothing changes. If it holds another version of the same playlist, the current track is
     * carried over, first by the service's index and then by item or url, and the playback state
     * is copied before the service takes the new list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.ensureInitialized();
                if (!existingPlaylist.isEqualTo(this.playlist)) {
                    if (!existingPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Find the current track in the new playlist
                    int currentPosition = existingPlaylist.getCurrentIndex();
                    // For example, if the service is at index 3 but the rebuilt list no longer has
                    // its current item there, indexOf finds the item at, say, 5, and 5 becomes the
                    // current index. When neither lookup finds it, the index stays unchanged.
                    if (currentPosition == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPosition = playlist.indexOf(currentItem);
                            if (currentPosition == -1) {
                                // Look it up by its url instead
                                currentPosition = playlist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentPosition)) {
                        playlist.setCurrentIndex(currentPosition);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Pause replaces Play only when isPlaying is true and the service holds this playlist;
     * otherwise Play is shown.
     */
    private void updateControls(boolean isPlaying) {
        boolean isThisPlaylistOnPlay = isPlaying && isPlayingThisPlaylist();

        // Show / hide play and pause
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistOnPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistOnPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is set only when no title view is
     * cached, the time comes from the service position with -1 shown as 0:00, and the updater is
     * scheduled while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Update the track title and time indicator
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    //endregion
}
