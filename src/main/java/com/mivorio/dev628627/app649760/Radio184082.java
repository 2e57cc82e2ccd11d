/*
 * Shows a radio playlist and drives playback through a bound AudioService, turning button taps,
 * list taps and context menu picks into intents for that service. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by Radio184082_PlaylistManager. That
 * manager reports back through broadcasts, and PlaylistManagerReceiver adopts the result and hands
 * it to the audio service. AudioServiceReceiver mirrors the service's broadcasts into the title,
 * elapsed time, seek bar, play and pause buttons and a pause blinker, but only while the service
 * plays this activity's playlist. Binding and the three receivers are set up in onStart and torn
 * down in onStop, so audioService may be null at any point and nearly every path checks it first.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * Acts as the click listener for the play, pause and stop buttons, and as the track click and
 * track menu listener for the AudioListAdapter it creates in refreshPlaylistList.
 */
public class Radio184082 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted by
     * background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheClient cacheClient;

    private AudioService audioService;
    /**
     * Stays -1 until onCreate fills it from NowPlayingDefaults; both share paths then use it to
     * get a default "listening to" text.
     */
    int fallbackId = -1;
    /**
     * Replaced in each onStart by the stored default play mode, so the initializer only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * can be expanded, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once it finds the item.
     */
    private boolean progressStartPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView elapsedText;
    private SeekBar seekBar;
    private View trackInfoView;
    private boolean cacheBound;
    /**
     * Holds the pending ringtone kind (1 ringtone, 2 notification, 3 alarm) across permission
     * dialogs and results; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * The playlist index that goes with pendingRequestType; both fields are set together and reset
     * to -1 together.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when the track resources say the playlist can be expanded by the manager; it selects
     * the load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Shared across all instances of this activity, so the reachability check in isParentReachable
     * uses one checker object.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Track info
    boolean showingTrackInfo;
    /**
     * Staged title text for the track info dialog; showTrackInfo and the fallback paths fill it
     * before showDialog, and onPrepareDialog reads it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener statistics built in showTrackInfo; when it is empty the statistics
     * section of the dialog is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog, so a recreated dialog opens where the user left it.
     */
    int trackInfoScrollY;
    /**
     * The URL whose stream info lookup last returned null; later lookups for that same URL are
     * skipped. It is written from the lookup callback, which may run off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched. It is parcelled into the saved state, so a recreated
     * activity restarts the lookup when the progress dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so it can be cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    Cancellable infoLoader;
    /**
     * Managed dialog ids, passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared against no_track when playback stops.
     */
    private String statusText;
    /**
     * Receives the audio service once onStart or playTrackAt binds to it, and reconciles which
     * Playlist object the activity and the service share.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over a reference whose get may yield null, which is why the code
            // below checks audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Fills the title and elapsed time right away instead of waiting for the next state
            // broadcast.
            updateNowPlaying();

            // A service that was already paused on this playlist sends no new Paused broadcast, so
            // blinking is restarted here.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused
            ) {
                // The player was previously paused.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Retrieve the playlist from the service if it is already playing.
            if (playlist != null && audioService != null) {
                // Three cases: the service holds no tracks, so it takes this activity's playlist;
                // it holds the same playlist, so the activity adopts the service's instance and
                // both share one current index and state; or it plays some other playlist, which
                // is left untouched.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // The service isn't playing yet - give it the playlist that
                    // was just loaded or generated.

                    audioService.setPlaylist(playlist);
                    // The service is tagged with player type 3, the same value this activity sends
                    // in every PLAYER_TYPE extra, and auto start is turned off so handing over the
                    // list does not begin playback.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            // The adapter must be pointed at the adopted instance, or the rows
                            // would show the state of the object that was just dropped.
                            adapter.setPlaylist(activePlaylist);
                        }
                }

                // A pending autoplay starts the first track once after the playlist is handed
                // over, and is then cleared so a later reconnect does not start it again.
                if(pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared; audioService keeps its last value until onDestroy sets it to
        // null.
        serviceBound = false;
    }

    };
    private boolean serviceBound = false;

    /**
     * These flags decide which context menu entries onCreateTrackMenu adds and which picks
     * onContextItemSelected acts on; as set here, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the toolbar; otherwise
     * the item is removed from the menu.
     */
    private boolean showShareAction = false;

    /**
     * When the cache service connects, its cache file is loaded so that the download and delete
     * actions and CacheRefreshTask see its records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Initialize the internal storage folder if necessary.
            audioCacheService.loadCache("Radio184082_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache service reference itself is kept; only the bound flag and cacheClient are
            // reset.
            cacheClient = null;
        }

    };
    private AudioCacheService audioCacheService;

    /**
     * One Toast is reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and text; applyColorTheme recomputes it from the toolbar theme or
     * the sampled swatch color.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarColor;
    private boolean pendingAutoPlay;
    private int displayRotation = -1;

    /**
     * Builds share text from a track. For title "Song", album "A", no artist and year "1999" the
     * label is "Song (A, 1999)"; a shareable track then gets a space and its URL appended. With no
     * title only the URL is used. The result is wrapped in the listening_to string, but an empty
     * label comes back unwrapped so callers can substitute a default.
     */
    private String getTrackLabel(AudioItem track) {
        String label = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                label = title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album, artist and year are joined with ", " inside one pair of parentheses, so
                // the parentheses are added only if at least one of them is present.
                if (hasAlbum || hasArtist || hasYear) {
                    label = label + " (";
                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasArtist) {
                        label = label + artist;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }

                // Also append the track's source link, if it has one.
                if (track.hasShareableUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + track.url;
                }

            } else {
                // Give the user something to look at if there is no title
                String source = track.url;
                if (source != null && source.length() > 0) {
                    label = track.url;
                } else {
                    label = "";
                }
            }
        }

        // The label is wrapped in the listening_to format unless it is empty.
        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    /**
     * Type 1, 2 or 3 picks ringtone, notification or alarm, and the same number is used as the
     * permission request code that onRequestPermissionsResult switches on. The pending fields are
     * stored before any branch because the dialog and the permission result arrive later and read
     * them back.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation, then try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes, request the permission.
                                ActivityCompat.requestPermissions(Radio184082.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No, cancel
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // With storage permission already granted the type maps straight to a
                // RingtoneManager constant; any other type does nothing.
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action has run at once, so the pending values are cleared here instead of in
            // onRequestPermissionsResult.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, treating it as usable up to the
     * given age; onCreate passes 0 when a track info dialog has to be restored. The outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.action.LOAD", null, this, Radio184082_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184082_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadPlaylistIntent);

    }

    /**
     * Called from the info lookup callbacks, which may run on a worker thread. The loader fields
     * are cleared at once, while all view and dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo source) {
        infoLoader = null;
        pendingTrackItem = null;

        // Show track info, letting the runnable handle any view specifics so it
        // happens in the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastInfo.empty() is the placeholder passed for tracks with no stream
                    // info; it is compared by identity here, so only a real lookup result fills
                    // the statistics.
                    if (source != null && source != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (source.getSongTitle().length() > 0) {
                            // A non-empty stream song title is put under the track title with a
                            // blank line between them.
                            trackInfoTitle = track.title + lineSep + lineSep + source.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines of stream status: online when the online field is non-zero,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast =
                                (source.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                        getString(R.string.metadata_current_listeners, source.currentListeners, source.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, source.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, source.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, source.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those sections and only the title, statistics and description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether this URL is the one marked as failed in
                    // lastBadHtml.
                    if (isNewTrackInfoHtml(track.url)) {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Applies the order to the activity's playlist and to whatever playlist the service holds,
     * which may be a different object. It then persists the choice under PLAYLIST_MODE, where
     * getPlaybackOrder reads it first. commit writes synchronously, so the value is stored before
     * the toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = mode;
        }

        // This named preferences file is shared with getPlaybackOrder; it is not the
        // activity-private file that savePlaylistState writes.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter while the activity's playlist field is set
     * directly, and the mode is stored under REPEAT_MODE in the same shared preferences file as
     * the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so callers tell the choices apart by the which
     * argument; a cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * The pause button is shown only when the caller says playback is active and the service is
     * playing this playlist; in every other case the play button is shown. The buttons are looked
     * up lazily because onStop does not clear them but the layout may not hold them.
     */
    private void updatePlayPauseVisibility(boolean visible) {
        boolean playing = visible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URL and for the URL whose earlier lookup failed, so a lookup runs
     * once per failing stream until a different URL fails.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a connected cache service and a non-empty source, and then checks that the cache's
     * file path for that source really exists on disk.
     */
    private boolean hasCachedFile(String source) {
        return audioCacheService != null && source != null && source.length() > 0
                && new File(audioCacheService.getFilePath(source)).exists();
    }

    /**
     * Opens the system screen for modifying settings for this package with request code 50. The
     * stored pending values are acted on in onActivityResult if the permission is granted there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Change confirmed...go to that place in the settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app649760"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Gives the service a newly loaded playlist while keeping the service's position. If the
     * service holds an equal list, or none, newPlaylist is handed over directly. If it holds the
     * same playlist with different content, the playing track's index is found again in
     * newPlaylist. If it holds a different playlist, the method returns and the service keeps its
     * list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playerTrackIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's stored index may not point at the item actually playing, so
                    // the current item is looked up in the new list, first as an item and then by
                    // its URL.
                    if (playerTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(playerTrackIndex), audioService.getCurrentItem())) {
                        // The playlist's current index might differ from the player's
                        // track.  Look up the track to save the correct index.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playerTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (playerTrackIndex == -1) {
                                playerTrackIndex = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            playerTrackIndex = -1;
                        }
                    }

                    // Only a valid index is applied; if the track vanished from the new list,
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(playerTrackIndex)) {
                        newPlaylist.setCurrentIndex(playerTrackIndex);
                    }
                }

                // Copies the service's play, pause or stop state into the new list so the rows and
                // the saved state match the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Ignores null or empty messages; otherwise the single shared Toast gets the new text and is
     * shown again.
     */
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
     * The value Color.WHITE means "use the toolbar theme's text color"; any other value becomes
     * the accent color directly. onCreate passes -1, which equals Color.WHITE (0xFFFFFFFF), so the
     * themed path runs on the first call.
     */
    private void applyColorTheme(int inputColor) {
        if(inputColor == Color.WHITE) {
            int themeId = com.mivorio.dev628627.app649760.ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = com.mivorio.dev628627.app649760.ThemeUtils.getTextColor(com.mivorio.dev628627.app649760.ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            accentColor = inputColor;
        }


        // toolbarTextColor falls back to the accent color when the theme gives none, but only
        // accentColor is applied to the views below.
        toolbarTextColor = accentColor;
        int themeId = com.mivorio.dev628627.app649760.ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = com.mivorio.dev628627.app649760.ThemeUtils.getTextColorOrDefault(com.mivorio.dev628627.app649760.ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Play, pause and stop are tinted with SRC_IN so the icon shapes keep their form and take
        // the accent color, and the title and elapsed texts get the same color.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView elapsedText = (TextView) findViewById(R.id.time_current);
        if (elapsedText != null) {
            elapsedText.setTextColor(accentColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Receives the playlist manager's results. The loaded or expanded playlist is read from the
     * manager's static holder, not from the intent, and gets the current repeat and shuffle
     * settings before being passed to the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced, because it compares against the
                // old list. It is true when the service is bound and either holds nothing or holds
                // the same playlist, so the new list can be pushed into it.
                boolean autoPlayedBeforeExpanding = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode comes from the service, or OFF when there is none; the shuffle
                // mode comes from getPlaybackOrder, which reads the stored preference first.
                Playlist.RepeatMode repeatMode = audioService == null ?
                        Playlist.RepeatMode.OFF : audioService.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist temp = Radio184082_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    // A loaded playlist is written back through the manager; expanded playlists
                    // are not saved here because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylistFile();

                    // audioService cannot be null here, since the flag needs a bound service.
                    if(autoPlayedBeforeExpanding) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // Loading can finish after the service connected while paused, so the pause
                    // blink is restarted here as in onServiceConnected.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlayedBeforeExpanding = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = audioService == null ?
                        Playlist.RepeatMode.OFF : audioService.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist temp = Radio184082_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistList();

                    if(autoPlayedBeforeExpanding) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so it does not
                // keep spinning.
                hideRefreshSpinner();

            } else if ("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must hold a PlaylistStatus name, since valueOf throws for
                    // any other text; only ERROR_EXPANDING needs the spinner hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for a ringtone the device has telephony. Only then is
     * SetRingtoneService started with the item, its folder and the RingtoneManager type. Each
     * failed check shows a long toast.
     */
    private void setTrackAs(int index, int ringtoneType) {
        String resourceState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(resourceState)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    // Live streams are refused with a message naming the target kind, which
                    // ringtoneTypeName derives from the type.
                    if (track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // Something isn't right with the external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is looked up lazily because it can be missing before the controls are inflated.
     */
    private void setElapsedText(String text) {
        if (elapsedText == null) {
            elapsedText = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(text);
        }
    }

    /**
     * The playlist index is set first so the list handed to the service already points at the
     * chosen track. If no service is bound yet, nothing is sent and only the index moves. Clearing
     * titleText makes updateNowPlaying fetch the service's now playing text again.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter at the same position, so a click beyond the adapter's
        // range leaves the service alone.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", position);
                startService(intent);

                titleText = null;
                // The play intent is also used to bind; when the connection arrives,
                // onServiceConnected refreshes the display, and otherwise updateNowPlaying does it
                // at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * Stopped check still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those types.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Registers an empty automatic playlist, with the stored shuffle order and repeat off, as the
     * manager's current playlist. It then asks the manager to fill it from the four resource
     * arrays and save it as JSON. The spinner runs until a PLAYLIST_EXPANDED or ERROR broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184082_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Radio184082/radio_playlist_649760_628627_184082";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Radio184082_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandPlaylistIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184082_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184082_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184082_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184082_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184082_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        showRefreshSpinner();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards. The
     * list scrolls back to the first row stored by savePlaylistState, 0 when nothing was stored.
     */
    private void refreshPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184082));
            } else {
                final AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int firstVisibleRow = preferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleRow);
            }

            // A pending autoplay starts the first track only if the service is stopped, or paused
            // on another playlist; either way the flag is cleared so it fires at most once.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean playingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    // Use playTrackAt() so we start beginning with the service if necessary.
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE wins; without it the order comes from the activity's playlist, then
     * the service, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String savedMode = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's playback state and current index, in the activity's own preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == -1) {
                firstVisibleRow = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleRow);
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
     * Compares by playlist identity through isSamePlaylist, so an expanded copy of this list still
     * counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null)
            return false;

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the check passes; from M
     * on it depends on Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * A missing telephony service counts as available; only a reported phone type of NONE blocks
     * setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored while the service
     * plays a playlist other than this one, so another list's progress never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist)
                return;

            if ("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry a PlaybackState name, since valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // Stopped resets progress to 0:00, shows the play button, ends blinking
                        // and makes the time visible again. The title is cleared unless it already
                        // shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null && elapsedText != null) {
                            blinker.stop();
                            elapsedText.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now playing text, shows pause and resets
                    // progress, so an old position does not linger while buffering.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);

                        if (blinker != null && elapsedText != null) {
                            blinker.stop();
                            elapsedText.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Playing:
                        // updateNowPlaying also schedules progressUpdater, which starts the
                        // one-second ticks.
                        updateNowPlaying();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && elapsedText != null) {
                            blinker.stop();
                            elapsedText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinker; it does not touch
                        // the time text, so the last position stays visible between blinks.
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track playing state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra feeds both the seek bar and the text; without a seek bar only
                // the text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    // Without a seek bar, only update the elapsed time text.
                    int time = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);

                    setElapsedText(TimeFormatter.format(time));
                }
            } else if ("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songStatus = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.NOW_PLAYING_TEXT");
                // An empty now playing text is shown as no_track. A non-empty text is suppressed
                // while the service is stopped and the title already shows something other than
                // no_track.
                if (songStatus == null || songStatus.length() == 0) {
                    songStatus = Radio184082.this.getString(R.string.no_track);
                } else {
                    // Don't show status text while playback is stopped and the
                    // title shows something else.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        songStatus = "";
                    }
                }
                setTrackTitle(songStatus);

            } else if (!"com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev628627.app649760.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Reconciles cache records with files on disk and with the service's playback, and reports
     * whether any row changed. The activity field must be set before execute, because
     * doInBackground reads the playlist and both services through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio184082 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            boolean refreshListView;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in so that no track
                    // of this list matches as the current one.
                    AudioItem onlyPlaying = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    refreshListView = false;
                    // The loop checks isCancelled on each track, so onStop's cancel stops it part
                    // way.
                    for (int track = 0; track < numTracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String source = item.url;
                            boolean isThisPlaying = item.isSameItem(onlyPlaying);

                            if (activity.audioCacheService.containsItem(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);

                                // A record marked downloaded is reset when caching is off or its
                                // file is gone. For example, with caching on and the file deleted,
                                // hasCachedFile is false and the flag is cleared.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.hasCachedFile(source))) {
                                    activity.audioCacheService.setDownloaded(source, false);
                                    refreshListView = true;
                                }

                                // Check the state to see if we have things in a bad state.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a queued record starts its download, but
                                // only for downloadable tracks that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isThisPlaying)) {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                    refreshListView = true;
                                }
                            }

                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged when
                            // stopped.
                            if (playingThisPlaylist && isThisPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                        refreshListView = true;
                                    } else {
                                        activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                        refreshListView = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                    refreshListView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags can be checked against the
                    // files.
                    int numTracks = activity.playlist.size();
                    refreshListView = false;
                    for (int track = 0; track < numTracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String source = item.url;

                            if (activity.audioCacheService.containsItem(source)
                                    && activity.audioCacheService.getItem(source).downloaded
                                    && !(cachingEnabled && activity.hasCachedFile(source))) {
                                activity.audioCacheService.setDownloaded(source, false);
                                refreshListView = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                refreshListView = false;
            }

            return new Boolean(refreshListView);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshListView = (Boolean) result;
            // The list redraws only when something changed and the task was not cancelled while it
            // ran.
            if (!isCancelled() && refreshListView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play, pause and stop always go to the service as explicit intents. Previous and next go to
     * the service only while it plays this playlist; otherwise they just move the local index and
     * redraw the list. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the intent, so the service plays from
                    // this list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Send an explicit intent here.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play restarts at the playlist's current index, or index 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Analytics.logEvent("Radio", "Play", "Radio184082");
                }

            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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

            } else
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else
            if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as on, so the toggle switches it back to
                // SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else
            if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored; analytics is logged even when playTrackAt sends nothing
     * because the service is not bound.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            Analytics.logEvent("Radio", "Play", "Radio184082");
        }
    }

    /**
     * The group id says which action was picked (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and the item id carries the track position for onContextItemSelected. Invalid
     * positions get no entries at all.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                String title = track.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check that setTrackAs applies
            // later.
            if (ringtoneEnabled && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. Once the grant is seen, the
     * stored action resumes through setRingtoneWithPermission, which may still have to ask for the
     * storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case 50:
                // Requested for the permission to modify settings
                if (canWriteSystemSettings()) {
                    // Both pending values must still be set, since a cancelled dialog would
                    // already have reset them to -1.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track position set in onCreateTrackMenu, so -1 marks an item that is not
     * a track entry and goes to the superclass. Groups 1 to 3 need system settings access first,
     * while the rest act on the track directly or through the cache and audio services.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 match the type numbers used by setRingtoneWithPermission and the
        // permission request codes.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings())
                        setRingtoneWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSystemSettings())
                        setRingtoneWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSystemSettings())
                        setRingtoneWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String trackLabel;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            trackLabel = getTrackLabel(track);

                            // An empty label gets the default station text, so the share intent
                            // never carries an empty message.
                            if (trackLabel.length() == 0)
                                trackLabel = getString(R.string.listening_to, NowPlayingDefaults.getDefaultText(this, fallbackId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only the track is recorded before the progress dialog opens; onPrepareDialog starts
            // the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLive();
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Group 11 downloads and auto-plays through the bound cache service, or by sending a
            // DOWNLOAD intent when it is not bound; group 12 does the same without autoplay.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.url, false, true);
                        } else {
                            Intent intentDownloadAndPlay = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentDownloadAndPlay.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", track.url);
                            intentDownloadAndPlay.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", true);
                            startService(intentDownloadAndPlay);
                        }
                        Analytics.logEvent("Radio", "Play", "Radio184082");
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.url, false, false);
                        } else {
                            Intent intentDownload = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentDownload.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", track.url);
                            intentDownload.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", false);
                            startService(intentDownload);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                break;
            case 14:
                playTrackAt(trackIndex);
                Analytics.logEvent("Radio", "Play", "Radio184082");
                break;
            // Groups 14 and 15 both restart the chosen track through playTrackAt.
            case 15:
                playTrackAt(trackIndex);
                Analytics.logEvent("Radio", "Play", "Radio184082");
                break;
            // Pause (16) and stop (17) act only when the service is on this playlist and the
            // picked row is its current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track the player is released and the saved progress reset to 0; for
            // other tracks only the progress is reset. The list redraws only when something was
            // done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.release();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        handled = true;
                    } else {
                        handled = false;
                    }
                    if (handled) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.url);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", track.url);
                            startService(intent2);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above counts as consumed, even when its guards let it do nothing.
        return true;
    }

    /**
     * Steps run in order: inflate the controls, wire the buttons, set up the list, restore the
     * dialog and status fields, then obtain the playlist. If the manager is busy, the playlist is
     * left to broadcasts caught after onStart. The ad banner, rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Radio184082_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id given in its own layout instead of taking
            // the stub's.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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

        // The layout must provide this list, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(fallbackId == -1)
            fallbackId = NowPlayingDefaults.getDefaultStation(this);

        boolean searchRequired = false;
        if (savedState != null) {
            // Show track info?
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A track info dialog that was open or loading before recreation forces loadPlaylist
            // with age 0.
            searchRequired =
                    showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressStartPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");

        }

        pendingAutoPlay = false;
        // Skipping the load while the manager already works avoids a second request; its result
        // still arrives through the receiver registered in onStart.
        if(!Radio184082_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load from playlist file if we can.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio184082_track_types, R.array.Radio184082_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist loads its saved JSON, accepting a file up to one day old.
                loadPlaylist(searchRequired ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create the list from the embedded data.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Radio184082/radio_playlist_649760_628627_184082";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio184082_track_files,
                        R.array.Radio184082_track_titles,
                        R.array.Radio184082_track_descriptions,
                        R.array.Radio184082_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistList();
            }
        } else {

            // When a load or expansion is already running, playlistExpandable
            // is set from the track resources unless it was restored.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio184082_track_types, R.array.Radio184082_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio184082_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Control the volume using the media level.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 equals Color.WHITE, so this picks the themed text color.
        applyColorTheme(-1);
    }

    /**
     * The share item stays only when showShareAction is set, and the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed is shown now that
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressStartPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The info lookup is cancelled so its callback does not post dialog work after the
        // activity is gone.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Share prefers the service's now playing text plus the current item's URL, then a label for
     * the playlist's current track, then the default station text. The shuffle items leave handled
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()){
            case R.id.share: {
                String trackLabel = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }
                        trackLabel = trackLabel + item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    trackLabel = getTrackLabel(track);
                }

                if (trackLabel.length() == 0)
                    trackLabel = getString(R.string.listening_to, NowPlayingDefaults.getDefaultText(this, fallbackId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);

                handled = true;
            } break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the expand replaces the list, so
                // refreshPlaylistList can return to it.
                savePlaylistState();
                expandPlaylist();
                handled = true;

                Analytics.logEvent("Radio", "Refresh", "Radio184082");
                Analytics.logEvent("Radio", "Refresh", null);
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone kinds that setRingtoneWithPermission used as request codes. An
     * empty result array means the request was cancelled, and the pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        // Saving on pause keeps the list position and playback state even if the process is later
        // killed.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * The info view is stored in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children. Dismissing it with OK or cancel resets showingTrackInfo so it is not
     * restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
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

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and forgets the track, but only
                // when a loader is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Each section is shown only when its text is non-empty, and headings and divider lines follow
     * the text. The title falls back to track_has_no_title when empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out; an
                            // earlier scrollTo would be clamped against a view with no height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = pendingTrackItem;

            if (track != null) {
                // Live streams use the stream info lookup unless this URL failed before, in which
                // case the dialog opens without statistics.
                if (track.type.isLive()) {
                    if (isNewTrackInfoHtml(track.url)) {
                        pendingTrackItem = track;
                        ShoutcastInfoCallback infoClient = new ShoutcastInfoCallback() {
                            @Override
                            public void handleShoutcastInfo(ShoutcastInfo result) {
                                // A null result marks the URL as failed, and the dialog still
                                // opens with the empty placeholder info.
                                if (result == null) {
                                    lastBadHtml = track.url;
                                }
                                showTrackInfo(track, result != null ? result : ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(infoClient);
                        infoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.url});
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }

                } else {
                    // Non-live tracks are read from app assets or fetched remotely; the callback
                    // ignores the fetched data and shows the track's own title and description.
                    pendingTrackItem = track;
                    RemoteAssetCallback downloadClient = new RemoteAssetCallback() {
                        @Override
                        public void handleAssetData(Cancellable task, int resultType, Object result) {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    };

                    boolean localTrack = track.isAsset();
                    if (localTrack) {
                        AssetInfoTask trackInfoTask = new AssetInfoTask(downloadClient);
                        infoLoader = trackInfoTask;
                        try {
                            String url = track.url;
                            // A playlist folder is prefixed to the asset name: folder "music" and
                            // URL "a.mp3" give "music/a.mp3".
                            String assetPath = playlist.folder;
                            if (assetPath != null && !"".equals(assetPath)) {
                                url = assetPath + "/" + url;
                            }
                            trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});

                        } catch (IOException ioex) {
                            ioex.printStackTrace();

                            infoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = track.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(downloadClient);
                        infoLoader = trackInfoTask;
                        trackInfoTask.execute(new String[]{track.url});
                    }
                }
            } else {
                // With no track the info dialog shows the service's now playing text, if it plays
                // this list, with no_track in the statistics section.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String nowPlaying = isPlayingThisPlaylist() ? audioService.getNowPlayingText() : null;
                            trackInfoTitle = nowPlaying != null ? nowPlaying : "";
                            trackInfoShoutcast = getString(R.string.no_track);
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only expandable playlists refresh on restart: an EXPANDED status expands again, while SAVED
     * reloads the file with a one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus =
                    Radio184082_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Let the current AudioItem persist through orientation changes.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so it is stored only while that dialog
        // is shown.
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

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set when bindService is called, before the connection arrives, so onStart does not bind
     * twice; onStop clears it along with serviceBound.
     */
    private boolean bindRequested;

    @Override
    protected void onStart() {
        // Binding creates the service if needed; receivers are registered once each and set to
        // null when unregistered in onStop, so every start registers them fresh.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if(!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action carries player type 3, the same value sent with the play intents.
            Intent intent = new Intent("com.mivorio.dev628627.app649760.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app649760.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Show the status immediately instead of waiting for a new
        // state to be broadcast.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist through the manager unless it is still saving or expanding.
        if (playlistExpandable && !Radio184082_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds if a bind was requested even if the connection never came, so the binding made
        // in onStart is always released.
        if(serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (blinker != null) {
            blinker.stop();
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next onStart's updateNowPlaying look them up again
        // and refresh the title.
        titleText = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A sampled color of -1 means no sample, so the controls keep their background; the auto color
     * always goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int sampledColor, int autoColor) {
        if (sampledColor != -1) {
            toolbarColor = sampledColor;

            LinearLayout controlParent = (LinearLayout) findViewById(R.id.music_controls);
            if (controlParent != null) {
                controlParent.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(autoColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Acts only while the service plays this playlist. The title is set only when titleText is
     * null, so a title from a broadcast is not overwritten. A position of -1 shows 0:00, and
     * progressUpdater is scheduled one second out while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setElapsedText(TimeFormatter.format(currentPosition));
                } else {
                    setElapsedText("0:00");
                }

                if (audioService.isPlaying()) {
                    if(elapsedText != null)
                        elapsedText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setElapsedText("0:00");
            }

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static holder, so it is set there before the SAVE
     * intent starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.action.SAVE", null, this, Radio184082_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184082_playlist.json");
        Radio184082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes the seek bar and elapsed time from the service, showing 0:00 when the position is
     * -1. It reposts itself every 1000 ms only while the service is playing, so ticking stops on
     * pause or stop until updateNowPlaying schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setElapsedText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setElapsedText(TimeFormatter.format(currentPosition));
                    } else {
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        elapsedText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Without a menu item yet, the request is remembered in progressStartPending and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not show a
     * spinner.
     */
    void hideRefreshSpinner() {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        progressStartPending = false;
    }

    // Blinks the elapsed time while playback is paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (elapsedText != null) {
                if (blinkVisible)
                    elapsedText.setVisibility(View.VISIBLE);
                else
                    elapsedText.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink hides the elapsed time.
     */
    private boolean blinkVisible = false;
    private CacheRefreshTask cacheRefreshTask;

}
