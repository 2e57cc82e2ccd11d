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

public class Radio184077 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.TrackClickListener, AudioListAdapter.OnTrackMenuListener {

  // dialog IDs
  static final int DIALOG_TRACK_INFO_ID=2;
  /**
   * Showing this dialog is what starts a track-info fetch, because onPrepareDialog for this ID
   * launches the task; the fetch result then removes it and shows DIALOG_TRACK_INFO_ID.
   */
  static final int DIALOG_TRACK_WAIT_ID=3;

  private static boolean sFirstRun=true;

  //audio source identification
  final static int SOURCE_TYPE_PLAYLIST=    3;//default for audio activities

  //receivers
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * onStart creates and registers the three receivers only while their fields are null, and onStop
   * unregisters them and nulls the fields, so a non-null receiver field means that receiver is
   * registered.
   */
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Static and shared by every instance; isParentReachable passes it this activity and the
   * "material" key.
   */
  private static MivorioActivity.ParentReachabilityChecker parentHelper = new MivorioActivity.ParentReachabilityChecker();

  /**
   * onStop cancels and clears this task when it is set; its doInBackground reads the playlist and
   * both services through its activity field.
   */
  private CacheSyncTask cacheSyncTask;
  //
  // track info
  //
  private View trackInfoView;

  // contents of the track info dialog
  int trackInfoScrollY;
  /**
   * Text that onPrepareDialog puts into the info dialog. A null or empty string hides that
   * section's heading, divider and text. All of these are written to the instance bundle and read
   * back in onCreate, so an open dialog keeps its content across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  //remember what we're getting info about
  AudioItem pendingTrackItem;
  /**
   * The running info fetch. Cancelling the wait dialog or destroying the activity cancels it, and
   * showTrackInfo clears it together with pendingTrackItem once a result arrives.
   */
  Cancellable trackInfoTask;
  //this is for signaling that a 7.html is invalid
  volatile String lastBadHtml;

  //saved state booleans
  private boolean playlistExpandable;
  /**
   * When true, the first track is started as soon as both the playlist and the service are
   * available, either in onServiceConnected or in refreshPlaylistView; each of those clears the
   * flag after acting. onCreate resets it to false.
   */
  private boolean needsPlaylistRefresh;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * progressActionPending records a spinner request made before the refresh menu item existed, and
   * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item is kept in
   * the menu at all. Both are saved in the instance bundle and restored in onCreate.
   */
  private boolean progressActionPending, needRefreshAction;
  //activity state booleans
  boolean showingTrackInfo;
  /**
   * -1 means no station chosen yet. onCreate then takes the default station, whose text is used
   * for share messages when a track gives no description.
   */
  int defaultStation = -1;

  private Playlist playlist;

  /**
   * pendingPermissionRequest and pendingTrackIndex carry the ACTION_SET_* code and the track index
   * through the confirm dialog, the system settings screen and the permission prompt. -1 in both
   * means nothing is pending, and every path that ends the flow sets both back to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  private CacheClient cacheClient;

  //
  // view elements
  //
  private SeekBar seekBar;
  /**
   * Both views are looked up lazily by setTimeText and setTrackTitle. playTrack and onStop null
   * trackTitleView, and updateNowPlayingUi writes the service title only while that field is null,
   * so nulling it makes the next refresh re-apply the title.
   */
  private TextView currentTimeView, trackTitleView;
  private ImageButton playButton, pauseButton, stopButton;
  /**
   * Set from a non-(-1) swatch in onToolbarSwatchReady and used as the background of the music
   * controls.
   */
  private int toolbarColor;

  /**
   * The last text passed to setTrackTitle. It is saved in the bundle, and stop handling compares
   * it with the no_track string to decide whether to blank the title.
   */
  private String statusText;

  //default player settings
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;

  /**
   * Overwritten by applyThemeColors, either from the toolbar_theme attribute or from the accent
   * that onToolbarSwatchReady supplies; it tints the play, pause and stop icons and the title and
   * time text.
   */
  private int accentColor = 0xDFFFFFFF;
  /**
   * Prefers the colour parsed from the toolbar_theme attribute and falls back to accentColor when
   * that value cannot be parsed.
   */
  private int toolbarThemeColor = 0xDFFFFFFF;

  //audio-related members
  private boolean serviceBound = false;
  /**
   * bindRequested keeps onStart from binding a second time while a bind is still in flight. onStop
   * clears both flags only when serviceBound is true, that is, after the connection has completed.
   */
  private boolean bindRequested = false;
  /**
   * These flags gate both the context-menu entries in onCreateTrackContextMenu and their handlers
   * in onContextItemSelected; with the values set here, only sharing is offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = false;

  //our service - bound separately
  private AudioService audioService;
  /**
   * Created and registered in onStart; it ignores every broadcast unless the service is playing
   * this activity's playlist.
   */
  private AudioServiceReceiver audioReceiver;

  /**
   * The next visibility the blink tick applies to the time label; true means the next tick shows
   * it.
   */
  private boolean blinkOn = false;
  /**
   * Built on the thread that constructs the activity, which is the UI thread, so runnables posted
   * to it from fetch callbacks run on the UI thread.
   */
  private final Handler handler=new Handler();
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;


  /**
   * These codes serve both as context-menu group IDs and as permission request codes, so
   * onRequestPermissionsResult can tell from the code alone which sound type to set.
   */
  private static final int ACTION_SET_RINGTONE=1;
  private static final int ACTION_SET_NOTIFICATION=2;
  private static final int ACTION_SET_ALARM=3;

  /**
   * When the service connects, takes it from the binder, refreshes the now-playing UI, restarts
   * the blink if playback of this playlist is paused, and reconciles playlists so that both sides
   * end up using one object.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      // Runs before the playlist merge, so on this call it only has an effect when the local
      // playlist is already the one the service holds.
      updateNowPlayingUi();

      //blink while paused
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      //merge current settings
      if (playlist != null && audioService != null) {
        Playlist currPlaylist = audioService.getPlaylist();
        // If the service holds no tracks, our playlist is handed over without auto-start. If it
        // holds an equivalent playlist, the service's instance is adopted so index and state
        // changes are seen by both sides. Any other playlist is left playing untouched.
        if (currPlaylist == null || currPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = SOURCE_TYPE_PLAYLIST;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(currPlaylist)) {
          playlist = currPlaylist; //re-use the active playlist
          audioService.playerType = SOURCE_TYPE_PLAYLIST;
          audioService.setAutoStart(false);

          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(currPlaylist);
          }
        }


        // A refresh requested before the service was bound is carried out here, starting from
        // index 0.
        if (needsPlaylistRefresh) {
          playTrack(0);
          needsPlaylistRefresh = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it, so
      // code that tests audioService for null can still reach a disconnected service.
      serviceBound = false;
    }
  };

  //cache service properties
  private boolean cacheBound;
  //our service - bound separately
  private AudioCacheService audioCacheService;

  /**
   * On connect, keeps the cache service and loads this screen's cache file. Download, cancel and
   * delete actions call the bound service directly when it is set and otherwise send an Intent to
   * start AudioCacheService.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      //load the cache
      audioCacheService.loadCache("Radio184077_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheClient = null;
    }
  };

  //
  // animation
  //

  private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
    @Override
    public final void run() {
      // Each tick toggles the time label between VISIBLE and INVISIBLE, so it blinks while paused.
      // Code that stops the timer sets the label back to VISIBLE, because stopping it could leave
      // the label hidden.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }});

  /**
   * Copies the service position into the seek bar and time label, then re-posts itself one second
   * later, but only while the service is playing, so the loop ends by itself on pause or stop. A
   * position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          // -1 from getPosition means no position is available, so the label falls back to "0:00"
          // rather than formatting -1.
          if (pos != -1) {
            seekBar.setProgress(pos);

            //
            // format the time
            //
            String currentTime = TimeFormatter.format(pos);
            setTimeText(currentTime);
          } else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            //run again in one second
            seekBar.postDelayed(this, 1000);
          }
        } else {
          //no seekbar
          int pos = audioService.getPosition();
          if (pos != -1) {
            //
            // format the time
            //
            String currentTime = TimeFormatter.format(pos);
            setTimeText(currentTime);
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds "title (artist, album, year)" from whichever of those parts are non-empty, with commas
   * only between parts that are present and no parentheses when none are. The URL is appended when
   * the item asks for it. For example, title "News", artist "X", album "A" and an empty year give
   * "News (X, A)". A missing or empty title returns "" at once.
   */
  private String getDefaultDescription(AudioItem track) {

    if (track == null || track.title == null || track.title.length()==0)
      return "";

    String description = track.title;
    String artist = track.artist;
    String album = track.album;
    String year = track.year;

    boolean showArtist = (artist != null && artist.length() > 0);
    boolean showAlbum = (album != null && album.length() > 0);
    boolean showYear = (year != null && year.length() > 0);

    if (showArtist || showAlbum || showYear) {
      description += " (";

      if (showArtist) {
        description += artist;

        if (showAlbum)
          description += ", " + album;

        if (showYear)
          description += ", " + year;
      } else {
        if (showAlbum) {
          description += album;

          if (showYear)
            description += ", " + year;
        } else if (showYear) {
          description += year;
        }
      }

      description += ")";
    }

    //url?
    if (track.hasShareableUri()) {
      // A separating space is added only when text precedes the URL, so an item with no title and
      // a shown URL yields just the URL.
      if (description.length() > 0)
        description += " ";

      description += track.url;
    }

    return description;
  }

  /**
   * Uses the full description when the item has a title and the bare URL when it has only a URL.
   * Either way the text is passed through the listening_to format; a null item or one with
   * neither field gives an empty string.
   */
  private String describeTrack(AudioItem audioItem) {

    String message = "";

    //use the description if there is a title, otherwise the URL
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        message = getDefaultDescription(audioItem);
      } else if (audioItem.url != null && audioItem.url.length() > 0) {
        message = audioItem.url;
      }
    }

    if (message.length() > 0)
      message = this.getString(R.string.listening_to,message);

    return message;
  }

  /**
   * Records the action and index first, because the permission answer arrives later in
   * onRequestPermissionsResult, which only knows the request code. If storage writing is already
   * granted, the ringtone action runs at once. If not, the permission is requested, behind a
   * confirm dialog when the platform says a rationale should be shown.
   */
  private void requestStoragePermission(final int requestCode, final int itemIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),

            new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:

                // The stored pendingPermissionRequest is used here rather than the parameter, so
                // the request code matches whatever is pending at the moment the user confirms.
                ActivityCompat.requestPermissions(Radio184077.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);

                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining or dismissing ends the flow, so both pending fields go back to -1 and
                // a later permission result cannot act on a stale index.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }});
      } else {
        // Request permission from the user
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // The permission is already granted: a code other than the three ACTION_SET_* values does
      // nothing, and the pending state is cleared either way.
      switch (requestCode) {
        case ACTION_SET_RINGTONE:
          setRingtoneFromItem(itemIndex,RingtoneManager.TYPE_RINGTONE);
          break;
        case ACTION_SET_NOTIFICATION:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ACTION_SET_ALARM:
          setRingtoneFromItem(itemIndex,RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load this screen's saved JSON playlist, passing
   * ageThreshold as the maximum accepted age in milliseconds. The outcome comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second
   * one triggers expandPlaylist.
   */
  private void loadPlaylist(long ageThreshold) {
    final Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.action.LOAD",
        null, Radio184077.this, Radio184077_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME","Radio184077_playlist.json");
    intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThreshold);

    startService(intent);
  }

  /**
   * Every info-fetch path ends here. The task and pending item are cleared at once, so a later
   * cancel of the wait dialog finds nothing to cancel. The dialog work is posted to handler so
   * that it runs on the UI thread whichever thread calls this method.
   */
  void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {

    //release the task
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          //chuck the wait dialog - user is no longer waiting
          removeDialog(DIALOG_TRACK_WAIT_ID);

          //capture the shoutcast info and show it
          final ShoutcastInfo info = shoutcastInfo;

          // ShoutcastInfo.empty() is compared by reference, so only that exact marker object, or
          // null, takes the plain-title branch below.
          if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty ("line.separator");

            if (info.getSongTitle().length() > 0)
              trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
            else
              trackInfoTitle = track.title;

            // Builds one block with a line each for online status, current and unique listeners,
            // peak listeners, max listeners and bitrate, joined by the platform line separator.
            trackInfoShoutcast =
                ((info.online != 0 ?
                    getString(R.string.metadata_status_online) :
                      getString(R.string.metadata_status_offline))) + newLine +
                      getString(R.string.metadata_current_listeners,
                          info.currentListeners,info.uniqueListeners) + newLine +
                          getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                          getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                          getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          }

          //clear the other bits
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = track.description;
          // A new result always opens scrolled to the top; only a restored dialog uses a saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          //show the info
          showDialog(DIALOG_TRACK_INFO_ID);

          //log success/fail
          if (isDifferentBadHtml(track.url)) {
            // The "Valid" label is logged whenever the URL differs from lastBadHtml, whatever the
            // fetch actually returned.
            Analytics.logEvent("Radio","Show Track Info", "Valid 7.html");
          } else {
            Analytics.logEvent("Radio","Show Track Info", "Invalid 7.html");
          }
        }});
    }
  }

  /**
   * Sets the mode on both the local playlist and the service's playlist, which may be the same
   * object, then stores its enum name under PLAYLIST_MODE in the shared AudioActivity preferences.
   * A non-empty message is shown as a toast.
   */
  private void setPlaylistOrder(final Playlist.ShuffleMode shuffleMode, final String message) {

    if (playlist != null)
      playlist.shuffleMode = shuffleMode;

    Playlist sPlaylist = null;

    if (audioService != null) {
      sPlaylist = audioService.getPlaylist();
    }

    // The service's playlist is updated separately because it may be a different object from the
    // local one when another screen's playlist is active.
    if (sPlaylist != null) {
      sPlaylist.shuffleMode = shuffleMode;
    }

    //remember the shuffle mode
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE",shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service receives the mode through setRepeatMode, while the local playlist only has its
   * field set. The name is then stored under REPEAT_MODE in the same shared preferences used for
   * the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String resultStr) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    //if we have a scratch playlist, set its setting too
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    //set as default mode
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (resultStr != null && resultStr.length() > 0) {
      showToast(resultStr);
    }
  }

  /**
   * The same click listener is registered for both buttons, so it has to switch on the button code
   * it is given. The cancel listener covers the dialog being dismissed without either button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * True for a non-null URL that does not equal lastBadHtml. A null URL gives false, which sends a
   * live item straight to the empty-info path instead of a fetch.
   */
  private boolean isDifferentBadHtml(final String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Reuses one Toast, so rapid messages replace the text already on screen instead of queuing
   * behind each other. Null or empty text is ignored.
   */
  private void showToast(final String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast==null) {
        toast = Toast.makeText(Radio184077.this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * Stores the action and index, then after confirmation opens the system write-settings screen
   * for this package with request code 50. onActivityResult checks that same code, re-tests the
   * permission and moves on to the storage permission step.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {

    pendingPermissionRequest = requestCode;
    pendingTrackIndex = itemIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),

        new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {

        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev628627.app649760"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
        }
      }},
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Looks the view up on first use and does nothing when the layout has no time_current view.
   */
  private void setTimeText(final String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }

  /**
   * An argument of -1 means no accent was supplied, so the accent is read from the toolbar_theme
   * attribute, and kept unchanged if that cannot be resolved. The resolved colour then tints the
   * controls found in the layout; each view is tinted only if it exists.
   */
  private void applyThemeColors(final int themePrimaryAccentColor) {

    if (themePrimaryAccentColor == -1) {
      int resId = ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);

      if (resId != 0) {
        Context themed = ThemeUtils.getThemedContext(this, resId);
        this.accentColor = ThemeUtils.getTextColor(themed);
      }
    } else {
      accentColor = themePrimaryAccentColor;
    }

    // The accent is the default, and the toolbar_theme value below replaces it only if it can be
    // read.
    toolbarThemeColor = accentColor;

    //can the toolbar theme provide a value?
    int resId = ThemeUtils.resolveThemeAttr(this,R.attr.toolbar_theme);

    if (resId != 0) {
      Context themed = ThemeUtils.getThemedContext(this, resId);
      toolbarThemeColor = ThemeUtils.getTextColorOrDefault(themed,accentColor);
    }

    //update players
    ImageView imageView;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }


    TextView textView;
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Maps the three RingtoneManager types to display strings for error toasts. Any other value
   * throws IllegalArgumentException; callers only ever pass the three TYPE_ constants.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String name;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);

    }
    return name;
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists and that the index
   * is valid, then whether the item is a live stream, then whether telephony is present (only
   * needed for ringtones). Each failed check shows its own toast. If all pass, the work goes to
   * SetRingtoneService, whose RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
   */
  private void setRingtoneFromItem(final int index, final int ringtoneType) {

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      AudioItem audioItem = null;

      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }

        if (audioItem != null) {
          // Live items are refused for all three sound types.
          if (audioItem.type.isLive()) {
            //cannot set live streams
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // This check applies only to TYPE_RINGTONE; notification and alarm sounds can still be
            // set on devices without telephony.
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {

            //start the service to retrieve and set the ringtone
            Intent intent = new Intent(Radio184077.this, SetRingtoneService.class);

            // The service receives the item itself, the playlist folder and the sound type.
            intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }

      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }

    } else {

      //can only set a ringtone when external storage is mounted
      Toast.makeText(this,
          getString(
              R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Also records the text in statusText, which is saved with the instance and used by stop
   * handling.
   */
  private void setTrackTitle(final String trackTitle) {
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }

  }

  /**
   * Moves the playlist pointer first, then plays only when the adapter returns an item at that
   * index and the service reference exists. In that case the service is given this playlist and a
   * play Intent carrying the index. If the service reference is null, only the pointer moves.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

    // The adapter is asked for the item, so an index outside its range gives null and nothing
    // plays.
    AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = SOURCE_TYPE_PLAYLIST;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, Radio184077.this, audioService.getClass());
      intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Nulled so that updateNowPlayingUi, whether called here or after the bind, writes the new
      // track's title.
      trackTitleView = null;

      // The same play Intent is used for binding when no connection exists yet; onServiceConnected
      // then refreshes the UI. Otherwise the UI is refreshed now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlayingUi();
      }
    }
  }

  /**
   * Negative indexes are ignored, so nothing is played or logged for them.
   */
  @Override
  public final void onTrackClick(final int trackIndex) {
    if (trackIndex >= 0) {
      playTrack(trackIndex);

      Analytics.logEvent("Radio","Play","Radio184077");
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isToolbarEnabled() {
    //this activity makes use of the Toolbar
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared static checker with this activity and the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  /**
   * Code 50 is the one requestWriteSettingsPermission uses. If settings writing is now allowed and
   * a request is pending, the flow moves on to the storage permission check; otherwise the pending
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    //returning from the write settings screen
    if (requestCode == 50) {

      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingTrackIndex !=-1) {
          requestStoragePermission(pendingPermissionRequest,pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Maps control clicks to service Intents. Play, pause and stop need the service reference and do
   * nothing without it. Prev and next go through the service only when it is using this playlist;
   * otherwise they just move the local pointer and redraw the list without starting playback.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;

      if (id == R.id.play) {

        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = SOURCE_TYPE_PLAYLIST;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, Radio184077.this, audioService.getClass());
          // The current index of the local playlist is sent, or 0 when there is no playlist.
          intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
          startService(intent);

          Analytics.logEvent("Radio","Play","Radio184077");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
              null, Radio184077.this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null, Radio184077.this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // The service handles skipping only when it holds this playlist; this does not depend on
        // whether it is actually playing.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(),
              null, Radio184077.this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          //if the playlist is this one, go
          startService(new Intent(audioService.getNextAction(),
              null, Radio184077.this, audioService.getClass()));
        } else {
          //otherwise, move to the next track
          if (playlist != null) {
            playlist.next(advanceReason);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // A SEQUENTIAL result from getPlaylistOrder turns shuffle on; any other value turns it
        // off.
        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
   * Each menu item's group ID selects the action and its item ID carries the track index, as set
   * up in onCreateTrackContextMenu. An item ID of -1, or an unknown group, is passed to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    boolean result = true;
    AudioItem trackInfo = null;

    final int selectedItemIndex = item.getItemId();

    if (selectedItemIndex != -1) {
      //the group identifies the action, the item id the track
      switch (item.getGroupId()) {
        // Each sound action first needs system-settings write access (only checked on API 23 and
        // up) and then storage permission; setRingtoneFromItem runs only after both steps succeed.
        case ACTION_SET_RINGTONE:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              //check if we can write to external storage
              requestStoragePermission(ACTION_SET_RINGTONE, selectedItemIndex);
            } else {
              requestWriteSettingsPermission(ACTION_SET_RINGTONE, selectedItemIndex);
            }
          }

          break;

        case ACTION_SET_NOTIFICATION:
          if (notificationAllowed) {

            if (canWriteSettings()) {
              //check if we can write to external storage
              requestStoragePermission(ACTION_SET_NOTIFICATION, selectedItemIndex);
            } else {
              requestWriteSettingsPermission(ACTION_SET_NOTIFICATION, selectedItemIndex);
            }
          }
          break;

        case ACTION_SET_ALARM:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              //check if we can write to external storage
              requestStoragePermission(ACTION_SET_ALARM, selectedItemIndex);
            } else {
              requestWriteSettingsPermission(ACTION_SET_ALARM, selectedItemIndex);
            }
          }
          break;

        // Without a playlist, or for a missing item, a toast is shown and no share Intent is
        // started.
        case 4:
          //share
          if (shareAllowed) {
            Intent shareIntent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(selectedItemIndex);

              if (audioItem != null) {
                String message = describeTrack(audioItem);

                // Falls back to the default station text when the description is empty.
                if (message.length() == 0)
                  message = getString(R.string.listening_to, NowPlayingDefaults.getDefaultText(this,defaultStation));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        // Stores the item and shows the wait dialog. The fetch itself starts in onPrepareDialog,
        // which reads pendingTrackItem.
        case 6:
          //track info
          if (playlist != null) {
            trackInfo = playlist.getItem(selectedItemIndex);
          }

          if (trackInfo != null) {
            trackInfo.type.isLive();
            pendingTrackItem = trackInfo;
            showDialog(DIALOG_TRACK_WAIT_ID);
          }
          break;

        // Only cacheable, non-live items are downloaded. A bound cache service is called directly;
        // otherwise a DOWNLOAD Intent starts the service with the URL and AUTOPLAY set to true.
        case 11:
          //download and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedItemIndex);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

              if (audioCacheService != null) {
                audioCacheService.download(audioItem.url, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY",true);
                startService(intent);
              }

              Analytics.logEvent("Radio","Play","Radio184077");
            }
          }
          break;

        // The same as the case above, except that AUTOPLAY is false in both the direct call and
        // the Intent.
        case 12:
          //download only
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedItemIndex);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

              if (audioCacheService != null) {
                audioCacheService.download(audioItem.url, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY",false);

                startService(intent);
              }
            }
          }

          break;

        // Cancelling only happens through a bound cache service; unlike download and delete, this
        // case has no Intent fallback.
        case 13:
          //send a cancel request to the cache service
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(selectedItemIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.url);
            }
          }
          break;

        // Groups 14 and 15 both just play the selected track.
        case 14:
          playTrack(selectedItemIndex);

          Analytics.logEvent("Radio","Play","Radio184077");
          break;

        case 15:
          playTrack(selectedItemIndex);

          Analytics.logEvent("Radio","Play","Radio184077");
          break;

        // Pauses only when the service holds this playlist and the index is playable. isPlaying
        // names that condition, not the service's actual playback state.
        case 16:
          //pause if the selection is actually playing
          boolean isPlaying = audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrentIndex(selectedItemIndex);

          if (isPlaying) {
            audioService.playerType = SOURCE_TYPE_PLAYLIST;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(),
                null, Radio184077.this, audioService.getClass()));
          }

          break;
        case 17:
          //stop if the selection is actually playing
          isPlaying = audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrentIndex(selectedItemIndex);

          if (isPlaying) {
            audioService.playerType = SOURCE_TYPE_PLAYLIST;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(),
                null, Radio184077.this, audioService.getClass()));
          }
          break;

        // When this playlist is active, the service is released before the URL is enqueued. The
        // list is redrawn only if something was changed; without a bound cache service nothing
        // happens.
        case 18:
          //queue the selection in the cache
          if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(selectedItemIndex);

            boolean updated;

            if (isPlaying) {
              audioService.playerType = SOURCE_TYPE_PLAYLIST;
              audioService.setAutoStart(false);
              audioService.release();

              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getTrackUri(selectedItemIndex),0);
              }
              updated = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getTrackUri(selectedItemIndex),0);
              updated = true;
            } else {
              updated = false;
            }

            //update the adapter
            if (updated) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes through the bound service when there is one, otherwise through a DELETE Intent
        // carrying the URL.
        case 19:
          //delete from the cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedItemIndex);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.url);
              } else {
                Intent intent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem.url);
                startService(intent);

              }
            }
          }

          break;

        default:
          result = super.onContextItemSelected(item);
          break;
      }

    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Builds the long-press menu with the action as group ID and the track index as item ID, so
   * onContextItemSelected can recover both. Nothing is added for an invalid index or without a
   * playlist.
   */
  @Override
  public final void onCreateTrackMenu(final ContextMenu menu, final int selectedTrackIndex) {

    if (playlist != null && playlist.isValidIndex(selectedTrackIndex)) {
      AudioItem audioItem = playlist.getItem(selectedTrackIndex);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, selectedTrackIndex, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(ACTION_SET_RINGTONE, selectedTrackIndex, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(ACTION_SET_NOTIFICATION, selectedTrackIndex, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(ACTION_SET_ALARM, selectedTrackIndex, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(4, selectedTrackIndex, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Sets up the controls and list, restores track-info and menu state from the bundle, then
   * obtains the playlist. An expandable playlist goes through the manager service asynchronously;
   * any other playlist is built synchronously from the resource arrays and shown at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio184077_activity_title);

    // The controls stub is swapped for the radio_controls layout. NO_ID keeps the inflated view's
    // own ID instead of giving it a new one.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);

      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }

    //play, pause & stop buttons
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


    // Assumes the layout always has R.id.recycler; later code calls recyclerView without a null
    // check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only fills the station when none is set, so an existing value is kept.
    if (defaultStation == -1)
      defaultStation = NowPlayingDefaults.getDefaultStation(this);

    boolean gettingTrackInfo;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      //the item we're getting info for
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a fetch was in progress or the info dialog was open when the state was saved.
      gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;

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
      gettingTrackInfo = false;
    }

    //the playlist can be loaded or expanded
    needsPlaylistRefresh = false;

    // A load that is already running is not started again; in that case only the expandable flag
    // and the spinner state are restored.
    if (!Radio184077_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio184077_track_types,R.array.Radio184077_track_files);

      // Expandable playlists are loaded asynchronously, and the result arrives in
      // PlaylistManagerReceiver.
      if (playlistExpandable) {
        //then enable the refresh action
        needRefreshAction = true;

        //accept a playlist up to a day old unless track info is involved
        long ageThreshold = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

        loadPlaylist(ageThreshold);
      } else {
        //fast load - not async
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.playlistId ="Radio184077/radio_playlist_649760_628627_184077";

        Playlist.PlaylistBuilder resourceBuilder =
            builder.withResources(this,
                R.array.Radio184077_track_files,
                R.array.Radio184077_track_titles,
                R.array.Radio184077_track_descriptions,
                R.array.Radio184077_track_types);
        // The synchronous playlist gets repeat OFF, the order from getPlaylistOrder and this class
        // name as owner; refreshPlaylistView then attaches it to the list.
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.className = this.getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // After recreation, the expandable and refresh flags come from the bundle instead, so they
      // are only computed for a fresh start.
      if (savedInstanceState == null) {
        //just know if the playlist needs to be loaded
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio184077_track_types,R.array.Radio184077_track_files);
        needRefreshAction = playlistExpandable;
      }

      //only when it's actually expanding (may be just loading)
      if (Radio184077_PlaylistManager.isExpanding(this)) {
        // The spinner is shown only while expanding, not during a plain load; showProgressAction
        // defers it until the menu exists.
        showProgressAction();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);

    // Stores the display rotation for later use in lastRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
      lastRotation = display.getRotation();

    // -1 means use theme colours only; onToolbarSwatchReady later applies a real accent.
    applyThemeColors(-1);
  }

  /**
   * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so that
   * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO_ID:

        trackInfoView = LayoutInflater.from(Radio184077.this).
            inflate(R.layout.audio_track_info, null);

        // Dismissing the info dialog by either button or by cancelling clears showingTrackInfo, so
        // it is not reopened after recreation.
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int id) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }}).
              create();
        break;

      // An indeterminate spinner whose cancellation aborts the running fetch.
      case DIALOG_TRACK_WAIT_ID:
        ProgressDialog progressDialog = new ProgressDialog(Radio184077.this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Acts only while a task exists. Once a result has arrived, showTrackInfo has already
            // cleared the task and removes this dialog itself.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_TRACK_WAIT_ID);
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
   * Share stays in the menu only when showShareAction is set, and then it is shown as an action
   * with an icon. The refresh item is kept only when needRefreshAction is set, and a spinner
   * requested earlier is shown once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareMenu = menu.findItem(R.id.share);

      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenu.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is re-read every time the menu is built, so showProgressAction always
    // targets the current menu's item.
    if (needRefreshAction) {
      //retrieve the menu item and show progress
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActionPending) {
        showProgressAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Cancels any fetch so its callback does not show a dialog for this activity after it is gone.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;

    this.audioService = null;
  }

  /**
   * Share builds the message from the service's title, skipping the no_track placeholder and
   * adding the URL when the item shows it. Without a service track it describes the local current
   * item, and if the text is still empty it uses the default station text.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean processed = false;

    int menuItemId = item.getItemId();

    if (menuItemId  == R.id.share) {
      String message = "";

      if (audioService != null && audioService.hasTrack()) {
        //describe what the service is playing
        String title = audioService.getNowPlayingText();

        // The no_track placeholder is not shared, so the URL alone or the default text is used
        // instead.
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          message = getString(R.string.listening_to, title);
        }

        AudioItem currentItem = audioService.getCurrentItem();

        if (currentItem != null && currentItem.hasShareableUri()) {
          if (message.length() > 0)
            message += " ";

          message += currentItem.url;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        //not playing - check the scratch playlist
        message = describeTrack(playlist.getCurrentItem());
      }

      if (message.length() == 0)
        message = getString(R.string.listening_to, NowPlayingDefaults.getDefaultText(this,defaultStation));

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, message);

      startActivity(shareIntent);
      processed = true;
    } else if(menuItemId == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(),
            null, Radio184077.this, audioService.getClass()));
      }
      processed = true;
    } else if(menuItemId == R.id.refresh) {
      savePlaylistPosition();
      expandPlaylist();

      Analytics.logEvent("Radio","Refresh", "Radio184077");
      Analytics.logEvent("Radio","Refresh", null);

      processed = true;
    } else if (menuItemId == R.id.shuffle_mode_on) {
      setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (menuItemId == R.id.shuffle_mode_off) {
      setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (menuItemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF,null);
        processed = true;
      }
    } else if (menuItemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
        processed = true;
      }
    } else if (menuItemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
        processed = true;
      }
    } else if (menuItemId == R.id.goto_current_track) {
      Toast.makeText(this,
          R.string.no_current_track,
          Toast.LENGTH_LONG).show();
      processed = true;
    }

    //if we haven't consumed the action, let the superclass do it
    return processed || super.onOptionsItemSelected(item);
  }

  /**
   * Saving here means the scroll position, play state and current track are stored every time the
   * screen is left.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistPosition();

    retainingInstance = false;
  }

  /**
   * setup the dialog based on the currently selected item
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // For the info dialog, each section's heading, divider and text are shown together when its
    // string is non-empty and are all set to GONE otherwise.
    if (id==DIALOG_TRACK_INFO_ID) {

      // Fields are only applied when the dialog is meant to be showing and its view has been
      // inflated.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        View view;

        // An empty title still gets placeholder text, so the title section is never hidden.
        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        //
        // Artist
        //
        view = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        //
        // Album
        //
        view = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        //
        // Year
        //
        view = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        //
        // Shoutcast Info
        //
        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        //
        // Description
        //
        view = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            // Posted so that the scroll runs after layout, when the content height is known; a
            // ScrollView clamps scrollTo to its content, so scrolling before layout would land at
            // 0.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (view != null) view.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
    } else if(id==DIALOG_TRACK_WAIT_ID) {
      // Picks the fetch by item kind: a live stream queries its stream stats unless its URL is the
      // known bad one, an asset file is read from the packaged assets, and any other URL uses the
      // remote task. Every path ends in showTrackInfo.
      final AudioItem trackItem = pendingTrackItem;

      if (trackItem != null) {
        // For live items the stats task's callback passes its own ShoutcastInfo through; the other
        // paths always pass ShoutcastInfo.empty().
        if (trackItem.type.isLive()) {
          if (isDifferentBadHtml(trackItem.url)) {
            final AudioItem selectedItem = trackItem;

            //preserve the item
            pendingTrackItem = selectedItem;

            ShoutcastInfoTask task = new ShoutcastInfoTask(

                new ShoutcastInfoCallback() {
                  @Override
                  public final void handleShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
                    showTrackInfo(selectedItem, shoutcastInfo);
                  }
                });


            trackInfoTask = task;

            task.execute(trackItem.url);
          } else {
            //this 7.html is known to be bad
            showTrackInfo(trackItem, ShoutcastInfo.empty());
          }
        } else //retrieve the asset
        {
          // Non-live items only get their title and description shown; the callback ignores the
          // task's result data.
          pendingTrackItem = trackItem;

          final RemoteAssetCallback callback =

              new RemoteAssetCallback() {
            @Override
            public final void handleAssetData(final Cancellable task, final int resultType, final Object data) {
              showTrackInfo(trackItem, ShoutcastInfo.empty());
            }
          };

          if (trackItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoTask = assetTask;

            try {
              String assetPath = trackItem.url;
              String basePath = this.playlist.folder;

              // Prefixes the playlist folder when there is one: folder "a" with URL "b.mp3" opens
              // "a/b.mp3".
              if (basePath == null || "".equals(basePath)) {
                //the track path is canonical
              } else {
                //prepend the path
                assetPath = basePath + "/" + assetPath;
              }

              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              assetTask.execute(afd);
            } catch (IOException e) {
              // If the asset cannot be opened, the pending state is cleared and the dialog still
              // opens with the item's own title and description.
              e.printStackTrace();

              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_TRACK_WAIT_ID);
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                  }});
              }
            }
          } else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
            trackInfoTask = remoteTask;
            remoteTask.execute(trackItem.url);
          }
        }
      } else {
        // A null pending item means nothing can be fetched, so the wait dialog is removed and an
        // error toast is shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_TRACK_WAIT_ID);
              Toast.makeText(Radio184077.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }});
        }

        Analytics.logEvent("Radio","Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes are the ACTION_SET_* values, and a grant runs that action with the stored index.
   * A denial does nothing, and the pending state is cleared after every result, including ones
   * passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode) {
      case ACTION_SET_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case ACTION_SET_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ACTION_SET_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //clear the stored permissions request
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists are re-synced here: an EXPANDED status re-runs expansion, and SAVED
   * reloads the file while accepting a copy up to 86400000 ms old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status = Radio184077_PlaylistManager.getStatus(this);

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

  /**
   * Marks that the instance is being retained before the base class builds the retained object.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live view only while the info dialog is showing; otherwise
   * no offset is written and onCreate restores it as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    //save the item whose info is being retrieved
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);

    outState.putString("LastBad7Html",lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View contentView = trackInfoView.findViewById(R.id.scrollview);

      if (contentView != null) {
        trackInfoScrollY = contentView.getScrollY();
        outState.putInt("TrackInfoScrollY",trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle",trackInfoTitle);
    outState.putString("TrackInfoAlbum",trackInfoAlbum);
    outState.putString("TrackInfoArtist",trackInfoArtist);
    outState.putString("TrackInfoYear",trackInfoYear);
    outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
    outState.putString("TrackInfoDescription",trackInfoDescription);

    //progress info for the refresh action
    outState.putBoolean("StartProgressWhenActionReady",progressActionPending);
    //save a flag indicating that the refresh action should exist
    outState.putBoolean("NeedRefreshAction",needRefreshAction);
    //know if expandable in the first place
    outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
    //save the status text
    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the player mode, binds to AudioService unless a bind is already done or in flight,
   * registers the audio, ringtone and playlist receivers, and refreshes the now-playing UI from
   * whatever service reference is still held.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev628627.app649760.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);

      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    //register audio service receiver
    if (audioReceiver == null) {
      // The five actions the service broadcasts. AudioServiceReceiver acts on all of them except
      // TRACK_CHANGED, and only while the service is using this playlist.
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev628627.app649760.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        registerReceiver(audioReceiver, filter);
    }

    //register ringtone receiver
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, filter);
    }

    updateNowPlayingUi();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync,
   * unbinds, unregisters every receiver, and drops cached views so they are looked up again after
   * restart.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio184077_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    //disconnect and clear audio-related objects
    if (serviceBound || bindRequested) {
      // A bind that is still pending, or whose service disconnected, is released too.
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (blinkTimer != null) {
      blinkTimer.stop();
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

    // These views are looked up again lazily the next time they are needed.
    trackTitleView = null;
    seekBar = null;

    hideProgressAction();
  }

  /**
   * A swatch of -1 leaves the controls' background alone. The accent is applied every time, with
   * -1 again meaning theme colours only.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int themeAccent) {
    if (swatch != -1) {
      this.toolbarColor = swatch;

      LinearLayout linearLayout;

      linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }

    //this is the accent color that weaves through views
    applyThemeColors(themeAccent);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      //both broadcasts are received but not acted upon
      if (!"com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev628627.app649760.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED both replace the local playlist with the manager's current one, set repeat
   * to OFF and the order from getPlaylistOrder, align it with the service and redraw; LOADED also
   * saves the playlist and refreshes the now-playing UI. NOT_LOADED falls back to expansion. An
   * ERROR with status ERROR_EXPANDING hides the spinner, and SAVED is ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

      final String action = intent.getAction();

      boolean notify;

      if ("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        //hand the playlist to the service if it has none or has this one
        notify = audioService != null &&
            (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

        Playlist tracksPlaylist = Radio184077_PlaylistManager.getCurrentPlaylist();

        if (tracksPlaylist != null) {
          playlist = tracksPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          alignPlaylistWithService(playlist);

          //let the adapter update
          refreshPlaylistView();

          //and save the updated playlist
          savePlaylist();

          // notify was computed from the previous playlist before it was replaced, so the service
          // is redirected only if it had none or was using the old one. alignPlaylistWithService
          // may already have handed it over.
          if (notify) {
            audioService.setPlaylist(playlist);
            audioService.playerType = SOURCE_TYPE_PLAYLIST;
          }

          updateNowPlayingUi();

          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        //kick off playlist expand
        expandPlaylist();
      } else if ("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        notify = audioService != null &&
            (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

        Playlist tracksPlaylist = Radio184077_PlaylistManager.getCurrentPlaylist();

        if (tracksPlaylist != null) {
          playlist = tracksPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          alignPlaylistWithService(playlist);

          //let the adapter update
          refreshPlaylistView();

          if (notify) {
            audioService.setPlaylist(playlist);
            audioService.playerType = SOURCE_TYPE_PLAYLIST;
          }
        }

        hideProgressAction();
      } else if (!"com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.broadcast.ERROR".equals(action)) {

        // Only ERROR broadcasts reach this point; the status extra names a PlaylistStatus
        // constant.
        String status = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS");

        if (status != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideProgressAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Drops every broadcast unless the service's playlist is this one. STATE_CHANGED drives the
   * buttons, the blink, the seek bar and the title; POSITION_CHANGED updates the seek bar and
   * time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

      final String action = intent.getAction();

      //only process notifications about this playlist
      boolean processNotifications = isPlayingThisPlaylist();

      if (processNotifications) {
        if ("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED".equals(action)) {
          String stateText = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.STATE");
          intent.getIntExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 0);

          // Enum valueOf throws NullPointerException for a missing STATE extra and
          // IllegalArgumentException for an unknown name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

          switch (state) {
            // A new track resets the time to zero and stops any blink left over from a pause.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);

              //stop the animation
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");

              break;

            case Playing:
              updateNowPlayingUi();

              updatePlayPauseButtons(true);

              //stop the animation
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;

            // The time label blinks while paused; the next Preparing, Playing or Stopped state
            // stops the blink and leaves the label visible.
            case Paused:
              updatePlayPauseButtons(false);

              //blink the pause
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            // The seek bar is looked up here because onStop nulls the field, and this may be the
            // first state change received after a restart.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setTimeText("0:00");
              updatePlayPauseButtons(false);

              //stop the animation
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              // The title is blanked unless it already shows the no_track placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }

          //refresh the recycler view
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          // The list is redrawn after every state change so its rows reflect the new state.
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED".equals(action)) {
          // The position is taken from the broadcast extra, with 0 when it is missing, not read
          // from the service.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION",0);
            seekBar.setProgress(position);

            //
            // format the time
            //
            String currentTime = TimeFormatter.format(position);
            setTimeText(currentTime);
          } else {
            //no seekbar
            int position = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION",0);

            //
            // format the time
            //
            String currentTime = TimeFormatter.format(position);
            setTimeText(currentTime);
          }
        } else if ("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String trackTitle = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.NOW_PLAYING_TEXT");

          // Empty text shows the no_track string. While the service is stopped, other text is
          // blanked unless the title already shows no_track.
          if (trackTitle == null || trackTitle.length() == 0) {
            trackTitle = getString(R.string.no_track);
          } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            //if the service is stopped...
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              trackTitle = "";
            }
          }

          setTrackTitle(trackTitle);

        } else if (!"com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev628627.app649760.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.ERROR_MESSAGE");

          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Lines up the new playlist with the one the service is playing, then hands it to the service.
   */
  private void alignPlaylistWithService(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist. When the service holds no playlist, the
    // new one is handed over directly, with no index alignment.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();

      if (serviceList != null) {
        // Called before the Playlist comparisons below.
        Playlist.ensureInitialized();

        // If the service already holds a playlist equal to the current local one, the new
        // playlist's pointer is left alone. Otherwise the service's list must be the same playlist
        // as the new one; if it is not, the method returns without handing anything over.
        if (!serviceList.isEqualTo(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            //playlists don't match
            return;
          }

          // The service list's index is trusted only when it still points at the item the service
          // is playing. Otherwise the new list is searched by item and then by URL; for example,
          // if the playing item now sits at 5, the pointer becomes 5. -1 leaves the pointer
          // unchanged.
          int playIndex = serviceList.getCurrentIndex();

          if (playIndex == -1
              || !AudioItem.areSame(serviceList.getItem(playIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              playIndex = newPlaylist.indexOf(currentItem);

              if (playIndex == -1) {
                playIndex = newPlaylist.indexOfUri(currentItem.url);
              }
            } else {
              playIndex = -1;
            }
          }

          //align the current pointer with what's playing
          if (newPlaylist.isValidIndex(playIndex)) {
            newPlaylist.setCurrentIndex(playIndex);
          }
        }

        //update the active state to the current playlist
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Reached when the service had no playlist or after alignment; the service then plays from
      // the new object.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = SOURCE_TYPE_PLAYLIST;
    }
  }

  /**
   * Creates the adapter on the first call and swaps its playlist afterwards. It then scrolls to
   * the listIndex that savePlaylistPosition stored, and finally handles a pending
   * needsPlaylistRefresh.
   */
  private void refreshPlaylistView() {

    if (recyclerView != null) {

      // This activity is passed as both the click listener and the menu listener, so track taps
      // come back to onTrackSelected and long presses to onCreateTrackContextMenu.
      if (recyclerView.getAdapter() == null) {

        recyclerView.setAdapter(new AudioListAdapter(this,this,this, playlist, R.layout.audio_list_row_radio184077));
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      //go to the last visible item
      SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
      if (activityPrefs != null) {
        int index = activityPrefs.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      //check if we need to start playing
      if (needsPlaylistRefresh && playlist != null && audioService != null) {

        boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());

        // && binds tighter than ||, so a stopped service always restarts at track 0, while a
        // paused one restarts only if it is paused on a different playlist.
        if (audioService.isStopped()
            || audioService.isPaused() && !isPlaylistSame) {
          playTrack(0);
        }

        needsPlaylistRefresh = false;
      }
    }
  }

  /**
   * True when the service is using this playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Stores the first fully visible row, the play state and the current track in this activity's
   * own preferences; refreshPlaylistView reads listIndex back.
   */
  private void savePlaylistPosition() {
    //save the position
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      // NO_POSITION, meaning no row is fully visible, is stored as 0 so the restored scroll goes
      // to the top.
      if (index == RecyclerView.NO_POSITION)
        index = 0;

      SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);

      if (activityPrefs != null) {
        SharedPreferences.Editor editor = activityPrefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          //add the other parameters
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private Playlist.ShuffleMode getPlaylistOrder() {
    String savedMode = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

    if (shuffleMode == null) {

      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Below API 23 this always returns true, since the runtime check Settings.System.canWrite only
   * exists from API 23.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ? Settings.System.canWrite(this) : true ;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The playlist goes to the manager through its static current-playlist slot, which is set before
   * the SAVE Intent so the service finds it when the Intent is handled.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.action.SAVE",
        null, this, Radio184077_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184077_playlist.json");
    Radio184077_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Swaps the refresh icon for an indeterminate spinner, or records the request so that
   * onCreateOptionsMenu can show it once the item exists.
   */
  private void showProgressAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

      progressActionPending = false;
    } else {
      //show it once the menu item exists
      progressActionPending = true;
    }
  }

  /**
   * Also clears any deferred request, so a menu built later does not show a stale spinner.
   */
  void hideProgressAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    progressActionPending = false;
  }

  /**
   * Acts only when the service is using this playlist. It sets the title when trackTitleView is
   * null, shows the current position, starts the one-second progress loop when playing, and shows
   * play or pause to match.
   */
  private void updateNowPlayingUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      // Without a track, only the time is reset; the buttons are still updated below.
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int pos = audioService.getPosition();
        if (pos != -1) {
          //
          // format the time
          //
          String currentTime = TimeFormatter.format(pos);
          setTimeText(currentTime);
        } else {
          setTimeText("0:00");
        }

        // progressUpdater then keeps re-posting itself for as long as playback continues.
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater,1000);
        }
      } else {
        //no track
        setTimeText("0:00");
      }

      //set pause button availability
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Seeds the manager's current playlist with one that has only the storage key, order, repeat
   * mode and owner, then sends the resource array IDs so the service can build the tracks. The
   * spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184077.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio184077_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.playlistId ="Radio184077/radio_playlist_649760_628627_184077";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.className = this.getClass().getName();

    Radio184077_PlaylistManager.setCurrentPlaylist(builder.build());

    //pass in the resource arrays
    intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio184077_track_files);
    intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio184077_track_titles);
    intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio184077_track_descriptions);
    intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio184077_track_types);

    intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184077_playlist.json");

    //save the playlist right after expanding it
    intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showProgressAction();
  }

  /**
   * Exactly one of play and pause is visible: pause only while the service is playing this
   * playlist, play otherwise. Missing buttons are looked up lazily and skipped if absent.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {

    final boolean playingThis = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playingThis) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playingThis) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Runs over the playlist in the background. Pinned entries are removed when keeping cached files
   * is off or the file is gone. Queued entries are downloaded when auto-download is on. Entries
   * marked playing or streaming that are no longer current become STOPPED, and the current item's
   * state is copied from the service. onPostExecute redraws the list only if something changed.
   */
  final class CacheSyncTask extends AsyncTask<Void,Integer,Boolean> {
    Radio184077 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // The redraw is skipped after cancellation or when no entry changed.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean adapterChanged = false;

      // Does nothing and returns false without a playlist or a cache service.
      if (activity.playlist != null && activity.audioCacheService != null) {

        boolean preserveCache = CachePreferences.isCachingEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isCurrent =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

          // When the service is using another playlist, the empty item is used instead, so that no
          // row matches as the current track.
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();

          // Cancellation is checked on every iteration, so onStop's cancel stops the scan part-way
          // through.
          for (int i=0; i<count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {

              String url = item.url;
              // The same-track test, not URL equality, decides whether this row is the one the
              // service is playing.
              boolean isCurrentItem = item.isSameItem(currentItem);

              //check if the item is in the cache
              if (activity.audioCacheService.containsItem(url)) {

                CacheItem cacheEntry = activity.audioCacheService.getItem(url);

                // The pinned-entry check runs before the state checks, using the cacheEntry
                // fetched above.
                if (cacheEntry.downloaded) {
                  if (!preserveCache ||
                      activity.audioCacheService == null ||
                      url == null || url.length() == 0 ||
                      !(new File(activity.audioCacheService.getFilePath(url))).exists()) {
                    //remove it but don't delete it from the map
                    activity.audioCacheService.setDownloaded(url, false);
                    adapterChanged = true;
                  }
                }

                // Auto-download of queued entries takes priority; the stale-playing reset only
                // applies to entries that are not QUEUED.
                CacheItem.CacheState cacheState = cacheEntry.state;

                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.audioCacheService.download(item.url,false,false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) && !(isCurrent && isCurrentItem)) {
                  //no longer playing
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  adapterChanged = true;
                }

              }

              //save the playback state to the cache item
              if (isCurrent && isCurrentItem) {
                // Only the row the service is actually on gets its state written: STREAMING or
                // PLAYING while playing, PAUSED when paused, and a stopped service writes nothing.
                if (activity.audioService.isPlaying()) {

                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    adapterChanged = true;
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    adapterChanged = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  adapterChanged = true;
                }
              }
            }
          }

        } else //no audio service
        {

          // Without the audio service, only pinned entries are cleaned up, because no playback
          // state is available to compare against.
          int count = activity.playlist.size();

          for (int i=0; i<count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {

              String url = item.url;

              //check if the item is in the cache
              if (activity.audioCacheService.containsItem(url)) {

                CacheItem cacheEntry = activity.audioCacheService.getItem(url);

                if (cacheEntry.downloaded) {
                  if (!preserveCache ||
                      activity.audioCacheService == null ||
                      url == null || url.length() == 0 ||
                      !(new File(activity.audioCacheService.getFilePath(url))).exists()) {
                    //remove it but don't delete it from the map
                    activity.audioCacheService.setDownloaded(url, false);
                    adapterChanged = true;
                  }
                }
              }
            }
          }
        }
      }

      // The boxed result reaches onPostExecute, which redraws the list only when it is true.
      return new Boolean(adapterChanged);
    }
  }

}
