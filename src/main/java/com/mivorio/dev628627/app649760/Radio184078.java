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

public class Radio184078 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean sFirstRun = true;
    /**
     * One checker shared by every instance; isParentReachable hands it this activity and the key
     * "material" and returns its answer unchanged.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no station has been chosen yet; onCreate then takes NowPlayingDefaults'
     * default, and the station later picks the default title used when share text would
     * otherwise be empty.
     */
    int defaultStation = -1;
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, this holds the requested kind (menu group 1, 2 or 3)
     * across the asynchronous permission dialog or settings-screen round trip. Both are -1 when
     * nothing is pending, and every refusal, cancel or completion path resets both.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index of the track waiting for a permission grant; it is read back by
     * onRequestPermissionsResult and onActivityResult, so it must stay set until one of them runs.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast on the first message and reused for every later one.
     */
    private Toast toast = null;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarSecondaryColor = 0xDFFFFFFF;
    /**
     * Set only by the connection callback; onStop unbinds when this or serviceBindRequested is true.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
     * before onServiceConnected arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These three flags, with shareEnabled, decide which context-menu entries are added and
     * whether a selection is acted on; as initialised here, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * Next visibility the blink runnable will apply to the time label; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * The activity is constructed on the main thread, so runnables posted here from task callbacks
     * run on the UI thread, where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service out of ServiceBinder.serviceRef and refreshes the controls. It
        // restarts the blink if the service is paused on this screen's list, then reconciles the
        // two playlists: an empty service list is replaced by ours, and a matching one replaces
        // ours so both sides share one object. A pending refreshOnResume then starts track 0.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may yield null, which is why every later use below checks
            // audioService first; serviceBound is set either way.
            audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // Blinking is restarted only when the service is paused on this screen's own
                // playlist, so the state matches what the paused broadcast would have set.
                if (isPlaybackActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service has nothing queued, so it takes our list; resume playback is turned
                // off so it waits for an explicit play.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Adopting the service's instance means the adapter shows the current index
                    // and player state of the list that is actually playing, not a stale copy.
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // refreshOnResume is consumed here or in refreshList, whichever sees the service
                // first, and is cleared so track 0 starts only once.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Screen's current list; it can be replaced wholesale by PlaylistManagerReceiver or by the
     * service's instance in onServiceConnected, so code holding it across those calls may see a
     * different object.
     */
    private Playlist playlist;
    private CacheClient cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * On connect, keeps the cache service and loads its index from "Radio184078_cache.dat"; on
     * disconnect, clears the bound flag and drops cacheClient.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Radio184078_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Each tick flips the time label between visible and invisible, so it flashes while paused;
     * callers that stop it set the label back to VISIBLE, because it may stop on an invisible
     * tick.
     */
    private RepeatingTask blinkRunner = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. A position of -1 means none is known and shows as
     * 0:00. The runnable reposts itself only while isPlaying is true, so it ends by itself after a
     * pause or stop. The delay is carried by the seek bar when there is one, otherwise by the time
     * label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last text passed to setTrackTitle; saved in onSaveInstanceState and reapplied in onCreate,
     * and compared against the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that needs expanding by the playlist
     * manager; it turns on the refresh action and the save and reload cycle in onStop and
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready; onCreate sets it
     * false and it is consumed in onServiceConnected or refreshList.
     */
    private boolean refreshOnResume;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows it once the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be up; either dialog button or a cancel
     * clears it, and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Scroll position of the track-info text, captured from the live view on save and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by the info callbacks, copied into dialog 2's views in
     * onPrepareDialog, and round-tripped through the saved state so a recreated dialog shows the
     * same text; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; non-null from the menu tap until a callback
     * finishes or the fetch is cancelled. It is saved so onCreate knows an interrupted fetch
     * existed.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    Cancellable pendingTrackInfoTask;
    /**
     * URI of the last stream whose Shoutcast lookup returned no song title and status 0; such a
     * stream is not queried again and shows only its own title. Any lookup that returns usable
     * data resets it to null.
     */
    volatile String lastBad7Html;
    /**
     * Inflated once per dialog-2 creation in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState find their child views through it, so it is null until that dialog has
     * been created.
     */
    private View trackInfoView;

    /**
     * Builds the share text for one item. With a title, the non-empty album, artist and year
     * follow in parentheses, comma-separated in that order; for example title "Song", empty album,
     * artist "Band" and year "1999" give "Song (Band, 1999)". A shareable URI is then appended
     * after a space. Without a title, the URI alone is used and is not appended again. A null item
     * gives an empty name. A non-empty result is passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String trackUrl = audioItem.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackTitle = audioItem.url;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    trackTitle = title + " (";
                    if (showAlbum) {
                        trackTitle = trackTitle + album;
                        if (showArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                        if (showYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (showArtist) {
                        trackTitle = trackTitle + artist;
                        if (showYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (showYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                } else {
                    trackTitle = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.url;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }

    /**
     * Carries out a "set as" request for menu group type 1, 2 or 3, which map to ringtone types 1,
     * 2 and 4. If storage write permission is missing, it asks for it, with an explanation dialog
     * first when Android advises one, and uses type as the request code so
     * onRequestPermissionsResult can repeat the same mapping. The pending fields then stay set for
     * that callback. If permission is already held, it acts at once and clears them.
     */
    private void requestSaveMedia(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Every button but the positive one counts as refusal and drops the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field rather than the type
                                // argument, so it is whatever is pending when the button is
                                // tapped.
                                ActivityCompat.requestPermissions(Radio184078.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returning here leaves both pending fields set, because the dialog callbacks and
                // the permission result still need them.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Radio184078_PlaylistManager to read "Radio184078_playlist.json", passing
     * maxAgeMillisecs through unchanged. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.action.LOAD", null, this, Radio184078_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184078_playlist.json");
        loadIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Final step of a stream info fetch: it clears the pending markers at once, then on the UI
     * thread removes the progress dialog, builds the title and Shoutcast text, and shows dialog 2.
     * For example, title "Station" and song "Artist - Song" give "Station", a blank line, then
     * "Artist - Song". Artist, album and year are cleared because stream metadata does not supply
     * them, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTrackInfoTask = null;
        pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineEnding = System.getProperty("line.separator");
                    // Callers pass ShoutcastInfo.empty() for a failed or skipped lookup; it is
                    // compared by reference here, and in that case only the item's own title is
                    // shown.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineEnding + lineEnding + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online when status is non-zero, otherwise offline, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = (info.online != 0 ? Radio184078.this.getString(R.string.metadata_status_online) : Radio184078.this.getString(R.string.metadata_status_offline)) + lineEnding + Radio184078.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding + Radio184078.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding + Radio184078.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding + Radio184078.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // When the lookup just failed, the callback has already stored this URI in
                    // lastBad7Html, so the event is logged as "Invalid 7.html".
                    if (isDifferentFromLastBad(audioItem.url)) {
                        Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the screen's list and the service's list, which may be
     * different objects, and stores the mode name under PLAYLIST_MODE in the shared
     * "AudioActivity" preferences. A toast is shown only for a non-empty message, so the menu
     * callers pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String confirmMessage) {
        Playlist audioPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the setting is on disk before the confirmation
                // toast appears.
                editor.commit();
            }
        }
        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service is updated through
     * setRepeatMode, the local list field directly, and the name is persisted under REPEAT_MODE in
     * the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Callers pass one click listener that handles every button by its which value, plus a cancel
     * listener; in both permission flows a refusal or cancel resets the pending request fields.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the argument is true and this screen's
     * list is the one the service holds, play in every other case. Buttons are looked up lazily
     * because they live in the inflated controls strip. 8 is View.GONE and 0 is View.VISIBLE.
     */
    private void updateControls(boolean showAvailableControls) {
        boolean showPause;
        if (!showAvailableControls || !isPlaybackActive()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Static and taking the activity explicitly so CacheSyncTask can call it from its background
     * thread. True only when the cache service is bound, the URI is non-empty, and a file exists
     * at the cache path the service reports for that URI.
     */
    private static boolean isCached(Radio184078 radio, String uri) {
        return radio.audioCacheService != null && uri != null && uri.length() > 0 && new File(radio.audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * First step of a "set as" request when the app cannot yet write system settings. The positive
     * button opens the system ACTION_MANAGE_WRITE_SETTINGS screen for this package with request
     * code 50. onActivityResult then re-checks and continues into requestSaveMedia with the
     * pending fields. ringtoneType here is the menu group (1 to 3), not a RingtoneManager type.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev628627.app649760"));
                        startActivityForResult(writeSettingsIntent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Needed only when a previous list exists; a first playlist skips this block and
                // is simply handed over below.
                Playlist.ensureInitialized();
                // Compared with the field, which both receivers have already set to newPlaylist.
                // When the service's list has the same content, nothing about the current track
                // needs carrying over.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // A list with a different identity is left untouched: the method returns
                        // without calling setPlaylist, so the service keeps playing its own list.
                        return;
                    }
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // When the old index no longer points at the item the service is playing, the
                    // playing item is found in the new list by equality, then by URI. For example,
                    // a track at old index 4 that moved to position 6 gives 6; if neither match
                    // works, -1 leaves the new list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the new list reports the same playing,
                // paused or stopped state as the list it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both after the carry-over above and when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; otherwise it reuses the single toast and replaces its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 means the text color is derived from the toolbar_theme attribute; any
     * other value is used as given, and the field keeps its previous value if the theme does not
     * resolve. The secondary color starts equal to the text color and is replaced only when the
     * theme resolves. Play, pause and stop icons are tinted with SRC_IN so only their shapes take
     * the color, and the title and time labels take it as text color.
     */
    private void applyToolbarTheme(int fallbackTextColor) {
        if (fallbackTextColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.toolbarTextColor = fallbackTextColor;
        }
        this.toolbarSecondaryColor = this.toolbarTextColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarSecondaryColor = ThemeUtils.getTextColorOrDefault(ThemeUtils.getThemedContext(this, themeId), this.toolbarTextColor);
        }
        ImageView playControlView = (ImageView) findViewById(R.id.play);
        if (playControlView != null) {
            playControlView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControlView = (ImageView) findViewById(R.id.pause);
        if (pauseControlView != null) {
            pauseControlView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.toolbarTextColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopControlView = (ImageView) findViewById(R.id.stop);
        if (stopControlView != null) {
            stopControlView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs the checks in order: external storage mounted, playlist present, index valid, item not
     * a live stream, and, for ringtone type 1 only, phone capability. It then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check ends
     * with a long toast. ringtoneType must be 1, 2 or 4, because getRingtoneTypeName throws for
     * anything else on the stream and no-storage paths.
     */
    private void setAsRingtone(int listPosition, int ringtoneType) {
        AudioItem audioItem = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(listPosition)) {
                    audioItem = this.playlist.getItem(listPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily and caches it; onStop does not clear this cache, unlike the title
     * view.
     */
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the list's cursor, takes the item through the adapter, hands the whole list to the
     * service and starts its play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item there or the service is not connected. recyclerView must already exist. Clearing
     * trackTitleView makes the next updatePlaybackUi re-read the title from the service, because
     * it only sets the title when that reference is null.
     */
    private void playTrack(int listIndex) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (audioListAdapter != null) {
            audioItem = (AudioItem) audioListAdapter.getItem(listIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", listIndex);
            startService(startIntent);
            this.trackTitleView = null;
            // Without a connection, the same start intent is used to bind; onServiceConnected
            // calls updatePlaybackUi itself, so it is skipped here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * A background of -1 means no swatch color, so the control strip keeps its current background;
     * the text color is passed on either way, where -1 again means "derive from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        if (toolbarBackgroundColor != -1) {
            this.toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }

    /**
     * audio_main must provide the recycler, the music_controls stub, the ad layout and the
     * track_title and time_current views that the rest of the class looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1 to 3 come from requestSaveMedia and map to ringtone types 1, 2 and 4, the
     * same as its direct path. A denial or empty results array does nothing. The pending fields
     * are reset after every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The share item is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) only when
     * shareMenuEnabled is set, and is removed otherwise. The refresh item is kept only when
     * needRefreshAction is set, and its reference is stored so the spinner methods can swap its
     * action view; a spinner requested earlier is applied now. Without refresh, the reference is
     * cleared so the spinner methods do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Code 50 comes from requestWriteSettingsPermission. The grant is read from canWriteSettings
     * rather than from resultCode. If granted and a request is pending, the flow continues into
     * requestSaveMedia, which may still ask for storage permission; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSaveMedia(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the controls strip, wires the buttons and list, restores saved track-info and
     * refresh state, and then picks the playlist source unless the playlist manager is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio184078_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID as the inflated id leaves the inflated root with the id from its own layout;
            // if inflation yields nothing the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are found only after the stub is inflated because they belong to
        // radio_controls; this activity handles all their clicks in onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultStation == -1) {
            this.defaultStation = NowPlayingDefaults.getDefaultStation(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was interrupted, which counts as pending just like
            // a showing dialog; this only affects the load age chosen below.
            trackInfoPending = this.pendingItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts the last status line back before the service reconnects.
                setTrackTitle(this.statusText);
            }
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.refreshOnResume = false;
        // When the manager is idle: an expandable list is loaded from its saved file and the
        // refresh action is enabled, while a plain list is built straight from the resource arrays
        // with repeat off and the current shuffle mode and shown at once.
        if (!Radio184078_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio184078_track_types, R.array.Radio184078_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. When track-info state was restored, 0 is passed
                // instead.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Radio184078/radio_playlist_649760_628627_184078";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio184078_track_files, R.array.Radio184078_track_titles, R.array.Radio184078_track_descriptions, R.array.Radio184078_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so no new request is started. A fresh start recomputes
            // expandability, while a recreation keeps the restored values. The spinner is shown if
            // an expansion is in progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio184078_track_types, R.array.Radio184078_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio184078_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust music playback on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme derive the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control taps. Play, pause and stop act only once the service is connected and are
     * ignored before. Play hands the list to the service and plays the current index, or 0 without
     * a list. Previous and next go to the service when it plays this list; otherwise they only
     * move the list's cursor and redraw the rows. The shuffle indicator switches between
     * sequential and shuffle.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays from the list's current index, so a cursor moved with previous or next
                    // while stopped is where playback begins.
                    startIntent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    Analytics.logEvent("Radio", "Play", "Radio184078");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Reads the default play mode, binds to AudioService once per start cycle (BIND_AUTO_CREATE
     * creates it if needed), and registers the service, ringtone and playlist-manager receivers,
     * each only if it is not already registered. updatePlaybackUi does nothing until the
     * connection delivers the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev628627.app649760.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Acts only when the service plays this screen's list. The title is read from the service only
     * when trackTitleView is null, which playTrack and onStop arrange, so broadcast-driven titles
     * are not overwritten on every call. With a current track it shows the position (0:00 when -1)
     * and starts the one-second poll while playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlaybackActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(this.audioService.isPlaying());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll and track state on every pause, so refreshList can restore the scroll position
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Callers use the result to seed new playlists and to decide which way the shuffle indicator
     * toggles.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", 0).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, reported as -1) under
     * listIndex in this activity's own preferences; refreshList scrolls back to it. When a list
     * exists, its player state name and current index are stored too.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a local list exists, and the service holds the same
     * playlist by isSamePlaylist; nearly every service-driven UI change is gated on this.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission to write system settings is granted at install, so no runtime
     * check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only expandable lists are reconsidered on return: an EXPANDED status triggers a new
     * expansion and a SAVED status reloads the file with the 24-hour age; other statuses leave the
     * list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio184078_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters all receivers, and forgets cached title and seek views so
     * they are looked up again after restart. The spinner is hidden, and onRestart decides whether
     * to resume the work.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio184078_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.blinkRunner != null) {
            this.blinkRunner.stop();
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise phone type 0
     * (PHONE_TYPE_NONE) means no phone radio, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists there is no item to hold the spinner, so the request is
     * recorded and applied by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshProgressPending = false;
            return;
        }
        this.refreshProgressPending = true;
    }

    /**
     * Also drops any deferred request, so a menu built later does not show a stale spinner.
     */
    void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshProgressPending = false;
    }

    /**
     * Marks that the instance is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is filled from the trackInfo fields on every show. Artist, album, year, Shoutcast
     * and description each hide their heading, rule and text (8 is GONE) when empty. Dialog 3
     * starts the fetch for pendingItem: Shoutcast metadata for streams not already marked bad, and
     * asset or remote file tags for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView trackInfoTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    // An empty title falls back to the track_has_no_title string instead of
                    // leaving the view blank.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        trackInfoTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        trackInfoTextView.setText(this.trackInfoTitle);
                    }
                }
                View trackInfoArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(this.trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(this.trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(this.trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setText(this.trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoDescriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setVisibility(View.GONE);
                        // An empty description ends the method here, so the scroll position is
                        // restored only when there is description text.
                        return;
                    }
                    return;
                }
                if (trackInfoDescriptionHeading != null) {
                    trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionLine != null) {
                    trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionText != null) {
                    trackInfoDescriptionText.setText(this.trackInfoDescription);
                    trackInfoDescriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its text;
                        // scrolling earlier would clamp to the unmeasured height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio184078.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // pendingItem was set by the context menu before showDialog(3); a null value means
            // there is nothing to fetch.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (isDifferentFromLastBad(audioItem.url)) {
                        this.pendingItem = audioItem;
                        ShoutcastInfoCallback shoutcastCallback = new ShoutcastInfoCallback() {
                            @Override
                            public final void handleShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                if (shoutcastInfo != null) {
                                    // An empty song title with status 0 counts as a failed lookup:
                                    // the URI is remembered so later requests skip the network,
                                    // and the dialog shows the plain title.
                                    if (shoutcastInfo.getSongTitle().length() == 0 && shoutcastInfo.online == 0) {
                                        lastBad7Html = audioItem.url;
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        return;
                                    }
                                    // A usable answer clears the bad marker, so only the most
                                    // recently failed stream is remembered.
                                    lastBad7Html = null;
                                    showTrackInfo(audioItem, shoutcastInfo);
                                } else {
                                    // A null info object is an error: the pending markers are
                                    // cleared at once and the dismissal and toast are posted to
                                    // the UI thread.
                                    pendingTrackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Radio184078.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastCallback);
                        this.pendingTrackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    RemoteAssetCallback trackInfoCallback = new RemoteAssetCallback() {
                        @Override
                        public final void handleAssetData(Cancellable task, int resultType, Object data) {
                            TrackMetadata trackInfo = (TrackMetadata) data;
                            // Cleared first, so a progress-dialog cancel after this point finds no
                            // task and leaves the dialog to the posted removal.
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            if (trackInfo == null || handler == null) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio184078.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                return;
                            }
                            // Removal is posted before the showDialog(2) post below; the handler
                            // runs them in order, so the progress dialog is gone before the info
                            // dialog appears.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                            trackInfoTitle = trackInfo.title;
                            // Tags without a title fall back to the file name reported by the
                            // task.
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                trackInfoTitle = trackInfo.fileName;
                            }
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                            trackInfoShoutcast = "";
                            // Non-stream items show no description and no Shoutcast block.
                            trackInfoDescription = null;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        this.pendingTrackInfoTask = assetInfoTask;
                        try {
                            String path;
                            String trackUrl = audioItem.url;
                            // The asset path is the URI, prefixed by the playlist folder when
                            // there is one; for example folder "audio" and URI "a.mp3" give
                            // "audio/a.mp3". This reads playlist.folder, so a playlist must exist
                            // here.
                            String folderName = this.playlist.folder;
                            if (folderName == null || "".equals(folderName)) {
                                path = trackUrl;
                            } else {
                                path = folderName + "/" + trackUrl;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.pendingTrackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio184078.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
                        this.pendingTrackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // No item to query: the progress dialog is dismissed with an error toast and the
                // case is logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio184078.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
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
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, while onPrepareDialog
     * runs on every show. Dialog 2 keeps its inflated view for the prepare and save steps, and its
     * button or a cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a fetch still in flight is cancelled; once a callback has cleared
                        // the task, its own posted removal dismisses the dialog.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingItem = null;
                            // Removing rather than dismissing makes the next showDialog(3) create
                            // a fresh dialog.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels a running info fetch so its callback does not try to show dialogs on a finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTrackInfoTask != null) {
            this.pendingTrackInfoTask.cancel(true);
            this.pendingTrackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Writes the track-info, refresh and status state read back in onCreate; pendingItem is stored
     * only when a fetch is in flight, so its presence alone marks an interrupted fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is taken from the live view only while the dialog is showing;
        // otherwise the last stored value is written by the earlier code path.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * statusText is recorded even when the view is missing, so the text still survives recreation;
     * the view is cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Accepts only the RingtoneManager types ringtone, notification and alarm; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Hands the manager an empty playlist carrying the id, modes and owner class through the
     * static setCurrentPlaylist, plus the resource array ids to expand and the file to save to
     * once done. The result arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and
     * either one hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184078_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Radio184078/radio_playlist_649760_628627_184078";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio184078_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184078_track_files);
        expandIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184078_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184078_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184078_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184078_playlist.json");
        expandIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as context, click listener and menu
     * listener, or swaps in the current playlist; it then scrolls to the saved listIndex. A
     * pending refreshOnResume starts track 0 when the service is stopped, or paused on another
     * list, and is consumed either way.
     */
    private void refreshList() {
        boolean isPlaying = false;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio184078));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshOnResume && this.playlist != null && this.audioService != null) {
                // The local flag actually records whether the service holds this same list; a
                // paused service on this list is left paused.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                    isPlaying = true;
                }
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                this.refreshOnResume = false;
            }
        }
    }

    /**
     * The playlist is passed through the manager's static slot before the SAVE intent is sent, so
     * the manager must read it from there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.action.SAVE", null, this, Radio184078_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184078_playlist.json");
        Radio184078_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Negative indexes are ignored; any other index is played directly through playTrack.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.logEvent("Radio", "Play", "Radio184078");
        }
    }

    /**
     * The menu group id encodes the action and the item id carries the row index;
     * onContextItemSelected decodes both. Track info is offered only when the row has an item, and
     * ringtone additionally needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int listIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = this.playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share text prefers the service's now-playing text, unless it is the no_track string,
     * plus a shareable URI; otherwise it is built from the list's current item, and finally from
     * the theme's default title. z records whether this method claims the item; when false, the
     * base class gets its turn.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        boolean z = true;
        switch (item.getItemId()) {
            case R.id.share:
                text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem extraMedia = this.audioService.getCurrentItem();
                    if (extraMedia != null && extraMedia.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + extraMedia.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, NowPlayingDefaults.getDefaultText(this, this.defaultStation));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                z = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                z = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                z = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // State is saved before the list is rebuilt so the scroll position survives the
                // expansion.
                savePlaybackState();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio184078");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            default:
                z = false;
                break;
        }
        if (z || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The item id is the row index, with -1 meaning no row, and the group id selects the action.
     * Groups 1 to 3 need WRITE_SETTINGS before the storage step. Group 4 shares the row, group 6
     * opens the info dialog, 11 to 13 drive cache downloads, and 14 and 15 play the row. 16 to 18
     * act on the service only when the row is the current track of the list it is playing. 19
     * deletes the cached file. Other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isProcessed;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveMedia(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSaveMedia(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSaveMedia(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String messageText = buildNowPlayingText(audioItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, NowPlayingDefaults.getDefaultText(this, this.defaultStation));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", messageText);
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
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Setting pendingItem before showDialog(3) is required, because
                            // onPrepareDialog reads it to start the fetch.
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem2 = this.playlist.getItem(position);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLive()) {
                            // With the cache service bound the download is started directly;
                            // otherwise the same URI goes to AudioCacheService by intent with
                            // AUTOPLAY true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem2.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem2.url);
                                downloadIntent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio184078");
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem3 = this.playlist.getItem(position);
                        if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem3.url, false, false);
                                break;
                            }
                            Intent downloadIntent2 = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent2.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem3.url);
                            downloadIntent2.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", false);
                            startService(downloadIntent2);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem4 = this.playlist.getItem(position);
                        if (audioItem4 != null) {
                            this.audioCacheService.cancelDownload(audioItem4.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    Analytics.logEvent("Radio", "Play", "Radio184078");
                    break;
                case 15:
                    playTrack(position);
                    Analytics.logEvent("Radio", "Play", "Radio184078");
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updateFilter;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            // Releasing the player and zeroing the row's download progress resets
                            // it; the rows are redrawn only when something actually changed.
                            this.audioService.release();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getTrackUri(position), 0);
                            }
                            updateFilter = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUri(position), 0);
                            updateFilter = true;
                        } else {
                            updateFilter = false;
                        }
                        if (updateFilter) {
                            RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem5 = this.playlist.getItem(position);
                        if (audioItem5 != null) {
                            // Deletes through the bound cache service when there is one; otherwise
                            // it sends the DELETE action by intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem5.url);
                                break;
                            }
                            Intent i = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem5.url);
                            startService(i);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            isProcessed = true;
        } else {
            isProcessed = super.onContextItemSelected(item);
        }
        return isProcessed;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app649760.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's list. Preparing shows
     * the new title, the pause button and 0:00. Stopped resets the time, shows play and blanks any
     * real title. Playing refreshes everything. Paused shows play and starts the blink. Rows are
     * then redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio184078.this.isPlaybackActive()) {
                if ("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state name, so the service must always
                    // send a valid PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updateControls(true);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Only the stopped branch looks the seek bar up; the other branches
                            // use it only if it is already cached.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updateControls(false);
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                        return;
                    }
                    int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else if ("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. When the service is stopped and a real
                    // title is showing, incoming text is replaced by an empty string, so the
                    // stopped state keeps a blank title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev628627.app649760.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title line; a missing message leaves the current
                    // title.
                    String errorText = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's list, forced to repeat off
     * and the current shuffle mode, then sync it to the service, refill the rows and, when
     * allowed, make the service use it too. LOADED also saves it back and refreshes the controls.
     * EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources, SAVED is
     * ignored, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean fromPlaylist = true;
            String status = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(status)) {
                // The service may take the new list only when it is connected and either has no
                // list or holds this same one; a service playing another list is left alone.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    fromPlaylist = false;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio184078_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (fromPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts blinking when the service is paused on the newly adopted list,
                    // since no paused broadcast will arrive to do it.
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            } else if ("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(status)) {
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(status)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    fromPlaylist = false;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio184078_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (fromPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(status)) {
                if ("com.mivorio.dev628627.app649760.Radio184078.PlaylistManager.broadcast.ERROR".equals(status)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                        // the UI.
                        switch (PlaylistStatus.valueOf(statusText)) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the playlist with the audio cache off the UI thread and reports whether anything
     * changed, so onPostExecute redraws the rows only when needed. activity must be assigned
     * before execute, since every step reads through it. onStop cancels the task, and each loop
     * checks isCancelled so it stops between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio184078 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean filterChanged;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Read once before the loops, so a preference change during the walk takes effect
                // only on the next run.
                boolean deleteUnwantedFiles = CachePreferences.isCachingEnabled();
                boolean autoDownloadNewFiles = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used as the
                    // placeholder; isCurrentPlaylist is false in that case and blocks every
                    // current-item branch below.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = this.activity.playlist.size();
                    filterChanged = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);
                            if (this.activity.audioCacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                                // The downloaded flag is cleared unless both "delete unwanted" is
                                // on and the cached file exists on disk.
                                if (cacheItem.downloaded && !(deleteUnwantedFiles && Radio184078.isCached(this.activity, trackUri))) {
                                    this.activity.audioCacheService.setDownloaded(trackUri, false);
                                    filterChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownloadNewFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        this.activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    filterChanged = true;
                                }
                            }
                            // The current item's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged while
                            // stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        filterChanged = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        filterChanged = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    filterChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled; play
                    // states are left as they are.
                    int playlistLength = this.activity.playlist.size();
                    filterChanged = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.url;
                            if (this.activity.audioCacheService.containsItem(trackUri) && this.activity.audioCacheService.getItem(trackUri).downloaded && !(deleteUnwantedFiles && Radio184078.isCached(this.activity, trackUri))) {
                                this.activity.audioCacheService.setDownloaded(trackUri, false);
                                filterChanged = true;
                            }
                        }
                    }
                }
            } else {
                filterChanged = false;
            }
            return filterChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task finished uncancelled, something changed, and the
         * list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean filterChanged = (Boolean) result;
            if (!isCancelled() && filterChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
