/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService that plays the same Playlist object the list shows. The playlist is
 * built directly from resource arrays, or, when those arrays need expanding, it is loaded,
 * expanded and saved by Radio184081_PlaylistManager and handed back through broadcasts. Broadcasts
 * from the audio service keep the title, elapsed time, seek bar and play/pause buttons in step
 * with playback. A track context menu opens a track-info dialog that is filled by a background
 * fetch, shares a track, or runs a chain of settings and storage permission steps before asking
 * SetRingtoneService to use the track as a ringtone, notification or alarm sound. The service, the
 * receivers and several cached views are set up in onStart and torn down in onStop, so each
 * visible period binds and registers afresh.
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

import com.mivorio.dev628627.app649760.CacheItem.CacheState;
import com.mivorio.dev628627.app649760.Playlist.AdvanceReason;
import com.mivorio.dev628627.app649760.Playlist.PlaylistSource;
import com.mivorio.dev628627.app649760.Playlist.RepeatMode;
import com.mivorio.dev628627.app649760.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio184081 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.OnTrackMenuListener {
	/**
	 * -1 means not yet resolved; onCreate asks NowPlayingDefaults once, and the result picks the
	 * fallback share text when no track text is available.
	 */
	int defaultStation = -1;

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();

	/**
	 * The list on screen. It may be replaced by the service's own instance when the service
	 * connects, or by the playlist manager's result, and is handed to the service with
	 * setPlaylist, so mode changes made here reach playback whenever both hold the same object.
	 */
	private Playlist playlist;
	/**
	 * Together with permissionTrackIndex, remembers the sound type (1 ringtone, 2 notification, 3
	 * alarm) and the list row while the permission chain runs through dialogs, the settings screen
	 * and the system prompt; -1 in both means nothing is pending, and every outcome resets them to
	 * -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType preferredPlayerType = PlayerType.STREAM;

	private int toolbarColor;
	/**
	 * Tint for the controls until applyThemeColors resolves one from the toolbar theme or the
	 * toolbar swatch.
	 */
	private int requestedColor = 0xDFFFFFFF;
	private int themedColor = 0xDFFFFFFF;

	/**
	 * Mirror of the text last put in the title view; it is saved across recreation and compared
	 * with the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;


	/**
	 * Null until onServiceConnected; serviceBound turns true on connection, while
	 * serviceBindRequested turns true when bindService is called, so onStart never binds twice
	 * before the connection arrives. onStop clears both flags.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True when the track arrays need expanding by the playlist manager; it chooses between
	 * building the playlist in place and the load, expand and save round trips, and decides
	 * whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, track 0 is played once, either as soon as the service connects or on the next
	 * list refresh with a bound service, and the flag is then cleared; onCreate resets it to
	 * false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * The {@link android.support.v7.widget.RecyclerView} used to display the audio list.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Used for the custom layout of the {@link RecyclerView}.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the refresh action only while the menu keeps it, so the spinner can be set on it;
	 * progressPending records a spinner request made before the menu existed, and
	 * needRefreshAction decides whether the refresh item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog (id 2) is meant to be up; both its OK and cancel listeners
	 * clear it, and it is saved so the dialog can come back after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up; it is parcelled
	 * into the saved state so a fetch interrupted by recreation can be restarted.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	/**
	 * Texts shown by the track-info dialog; onPrepareDialog hides each section whose text is null
	 * or empty, and all of them survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Scroll offset of the dialog's ScrollView, read in onSaveInstanceState and reapplied when the
	 * description section is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The running info fetch, kept so cancelling the progress dialog or destroying the activity
	 * can stop it; showTrackInfo clears it when a result arrives.
	 */
	Cancellable trackInfoTaskRef;
	/**
	 * Compared by isNewBad7Html with a live item's URL; a live item's Shoutcast fetch starts only
	 * when its URL differs from this value.
	 */
	volatile String lastBad7Html;

	/**
	 * Switches for the context menu entries; the sound entries are off and sharing is on, and
	 * shareActionEnabled decides whether the options menu keeps a share action.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;

	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView timeCurrentView;

	private TextView trackTitleView;
	/**
	 * Toggled on each blink tick; the value set by one tick is applied by the next.
	 */
	private boolean timeBlinkVisible = false;

	// Blinks the elapsed time while playback is paused.
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// The flag is applied before it is flipped, so successive ticks alternate between
				// VISIBLE and INVISIBLE; code that stops the timer sets VISIBLE itself so the time
				// is not left hidden.
				if (timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so runnables posted here, such as those from
	 * showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position once and reposts itself after 1000 ms only while the service
	 * reports playing, so the chain ends by itself on pause or stop; it uses the seek bar's queue
	 * when the seek bar is known, otherwise the time view's.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position; the text then shows "0:00"
					// while the seek bar still receives that -1.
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

	private CacheClient cacheClient;

	/**
	 * Receives the bound AudioService; on connection it refreshes the controls and reconciles the
	 * activity's playlist with whatever list the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; the cast only holds for binders from
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Restore the controls first, and restart the blink when the service is paused on this
			// playlist so a returning user sees the paused state.
			updatePlaybackUi();
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that matches ours wins, so the list shows the service's
				// current track and state; an empty or missing one receives our list; a different
				// non-empty list is left alone and this activity keeps its own.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Player type 3 is the same value onStart sends in the bind intent;
						// autostart is turned off before any play request.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// A play request made before the service existed is carried out now that the
				// service can take it.
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; once connected it loads the cache from a file named for
	 * this activity, and on disconnection it clears the cache state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.loadCache("Radio184081_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev628627.app649760.R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A navColor of -1 means no swatch, so the controls keep their background; textColor goes to
	 * applyThemeColors, where -1 again means take the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int navColor, int textColor) {
		if (navColor != -1) {
			toolbarColor = navColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Resolves the tint and applies it to play, pause, stop, title and time. For -1 the toolbar
	 * theme's text color is used; when the theme attribute resolves to 0 the earlier
	 * requestedColor is kept, at first the field's initial value.
	 */
	private void applyThemeColors(int requestedColor) {
		// -1 means: take the text color of the toolbar theme
		if (requestedColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.requestedColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.requestedColor = requestedColor;
		}

		// themedColor starts equal to requestedColor so it still holds a value when no toolbar
		// theme resolves; the views below are tinted with requestedColor.
		this.themedColor = this.requestedColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themedColor = ThemeUtils.getTextColorOrDefault(
					ThemeUtils.getThemedContext(this, themeResId), this.requestedColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.requestedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.requestedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.requestedColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.requestedColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.requestedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The superclass call runs first; it is expected to set the layout through
		// setContentView(), which the lookups below depend on.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio184081_activity_title);

		// The ViewStub is swapped for the radio_controls layout; NO_ID as inflated id lets the
		// inflated root keep the id it declares, and the area is hidden when inflation yields
		// nothing.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached yet, and this activity handles their clicks
		// through onClick.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so RecyclerView can skip relayout of
		// itself on adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultStation == -1) {
			defaultStation = NowPlayingDefaults.getDefaultStation(this);
		}

		boolean isResuming = false;
		// Restores track-info state; isResuming becomes true when a fetch was in flight or the
		// info dialog was showing, which later makes loadPlaylist pass a max age of 0 instead of
		// one day.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = (savedInstanceState.getString("LastBad7Html"));

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				isResuming = true;
			} else {
				isResuming = showingTrackInfo;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Only a saved non-null title is put back, so a fresh start leaves the layout's text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;
		// With the manager idle, an expandable list is requested from the saved file and a plain
		// list is built from the four resource arrays right away; with the manager busy, the
		// playlist stays null until its broadcast delivers one.
		if (!Radio184081_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio184081_track_types, R.array.Radio184081_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: rotating while the info dialog is up passes 0, while a normal start
				// passes DateUtils.DAY_IN_MILLIS as the max-age extra.
				loadPlaylist(showingTrackInfo || isResuming ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder p = new Playlist.PlaylistBuilder(this);
				// The same id expandPlaylist uses, so the built, loaded and expanded lists
				// describe the same playlist.
				p.playlistId = "Radio184081/radio_playlist_649760_628627_184081";

				Playlist.PlaylistBuilder builder = p.withResources(this,
						R.array.Radio184081_track_files,
						R.array.Radio184081_track_titles,
						R.array.Radio184081_track_descriptions,
						R.array.Radio184081_track_types);

				builder.source = PlaylistSource.AUTOMATIC;
				ShuffleMode currentShuffleMode = getPlaylistShuffleMode();
				builder.shuffleMode = currentShuffleMode;

				// Repeat always starts OFF here, while shuffle comes from getPlaylistShuffleMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				builder.repeatMode = repeatMode;

				builder.className = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			// After recreation the saved flags are kept; on a fresh start they are recomputed
			// while the manager works.
			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio184081_track_types, R.array.Radio184081_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner, or marks it pending until the menu exists, while an expansion is
			// running.
			if (Radio184081_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		// The display rotation at creation time is stored in lastRotation.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's text color.
		applyThemeColors(-1);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// Stored only when a fetch is pending; otherwise onCreate reads null and the fetch is not
		// resumed.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view; when the dialog is not up the key
		// is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Spinner, refresh and expandability flags are saved so onCreate can skip recomputing them
		// while the manager is still busy.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {

		super.onStart();

		preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only when neither bound nor already requested; onStop unbinds and clears both
		// flags, so each start binds exactly once.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			// The bind intent carries player type 3, the same value later written to
			// audioService.playerType.
			Intent serviceIntent = new Intent("com.mivorio.dev628627.app649760.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, keeping registrations and unregistrations paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Results of load, save and expand requests from the playlist manager arrive through
			// these actions.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date if the service is already bound from an earlier start.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// On return to an expandable list the manager's status decides: EXPANDED triggers a fresh
		// expansion, SAVED reloads the file with a one-day max age, and other statuses change
		// nothing here.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio184081_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {

		// Id 2 builds the track-info dialog and id 3 the indeterminate progress dialog shown
		// during a fetch; other ids go to the superclass.
		Dialog dialog = null;
		switch (id) {

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the dialog either way clears showingTrackInfo, so it is not
							// restored after recreation.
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

		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog(3) builds a new one and onPrepareDialog starts a new fetch; nothing
			// happens if no fetch is running.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTaskRef != null) {
						trackInfoTaskRef.cancel(true);
						trackInfoTaskRef = null;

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

	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// onPrepareDialog runs on each showDialog, so case 2 refreshes the texts and case 3 starts
		// a new fetch every time the progress dialog is shown.
		switch (dialogId) {

		case 2:

			// Each section (artist, album, year, Shoutcast, description) has a heading, a rule and
			// a text; all three are shown when the text is non-empty and hidden with GONE
			// otherwise. The title alone falls back to a placeholder.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.VISIBLE);
					if (trackArtistLine != null) trackArtistLine.setVisibility(View.VISIBLE);
					if (trackArtistTextView != null) {
						trackArtistTextView.setText(trackInfoArtist);
						trackArtistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.GONE);
					if (trackArtistLine != null) trackArtistLine.setVisibility(View.GONE);
					if (trackArtistTextView != null) trackArtistTextView.setVisibility(View.GONE);
				}

				View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.VISIBLE);
					if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.VISIBLE);
					if (trackAlbumTextView != null) {
						trackAlbumTextView.setText(trackInfoAlbum);
						trackAlbumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.GONE);
					if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.GONE);
					if (trackAlbumTextView != null) trackAlbumTextView.setVisibility(View.GONE);
				}

				View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackYearHeading != null) trackYearHeading.setVisibility(View.VISIBLE);
					if (trackYearLine != null) trackYearLine.setVisibility(View.VISIBLE);
					if (trackYearTextView != null) {
						trackYearTextView.setText(trackInfoYear);
						trackYearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackYearHeading != null) trackYearHeading.setVisibility(View.GONE);
					if (trackYearLine != null) trackYearLine.setVisibility(View.GONE);
					if (trackYearTextView != null) trackYearTextView.setVisibility(View.GONE);
				}


				View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackShoutcastHeading != null) trackShoutcastHeading.setVisibility(View.VISIBLE);
					if (trackShoutcastLine != null) trackShoutcastLine.setVisibility(View.VISIBLE);
					if (trackShoutcastTextView != null) {
						trackShoutcastTextView.setText(trackInfoShoutcast);
						trackShoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackShoutcastHeading != null) trackShoutcastHeading.setVisibility(View.GONE);
					if (trackShoutcastLine != null) trackShoutcastLine.setVisibility(View.GONE);
					if (trackShoutcastTextView != null) trackShoutcastTextView.setVisibility(View.GONE);
				}

				View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackDescriptionHeading != null) trackDescriptionHeading.setVisibility(View.VISIBLE);
					if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.VISIBLE);
					if (trackDescriptionTextView != null) {
						trackDescriptionTextView.setText(trackInfoDescription);
						trackDescriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its
						// content; before layout there is nothing to scroll.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackDescriptionHeading != null) trackDescriptionHeading.setVisibility(View.GONE);
					if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.GONE);
					if (trackDescriptionTextView != null) trackDescriptionTextView.setVisibility(View.GONE);
				}
			}
			break;

		case 3:

			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live items get a Shoutcast fetch only when isNewBad7Html accepts their URL;
				// otherwise the dialog is shown at once with empty Shoutcast info.
				if (item.type.isLive()) {
					if (isNewBad7Html(item.url)) {
						pendingTrackItem = item;
						final AudioItem trackItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoCallback() {
							@Override
							public final void handleShoutcastInfo(ShoutcastInfo info) {
								showTrackInfo(trackItem, info);
							}
						});
						trackInfoTaskRef = task;
						task.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					final AudioItem trackItem = item;
					// The result passed to this callback is not read: assets and remote tracks
					// both reach the dialog with empty Shoutcast info and the item's own title and
					// description.
					final RemoteAssetCallback trackInfoListener = new RemoteAssetCallback() {
						@Override
						public final void handleAssetData(Cancellable task, int resultType, Object trackInfo) {
							showTrackInfo(trackItem, ShoutcastInfo.empty());
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoTaskRef = task;
						try {
							String assetName = item.url;
							// Example: folder "audio" and URL "song.mp3" open the asset
							// "audio/song.mp3"; a null or empty folder leaves the URL as the asset
							// name.
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(assetName);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTaskRef = null;

							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);

										showToast(item.title + ": " + getString(R.string.error_getting_metadata));
										Analytics.logEvent("Radio", "Show Track Info", "Exception");
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener);
						trackInfoTaskRef = task;
						task.execute(new String[]{item.url});
					}
				}
			} else {
				// No item to fetch for: the dialog is removed on the next loop pass and an error
				// toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);

							showToast(getString(R.string.error_getting_metadata));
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is shown as an icon only when shareActionEnabled; otherwise the item is
		// removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a spinner requested before the menu
		// existed is shown now that the item is present.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the sound type passed to requestPermissions, so a grant sets the
		// track at the stored index as that type of sound; all codes, handled or not, reset the
		// pending values afterwards.
		switch (requestCode) {
		case PERMISSION_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Saves the list position and playback state each time the activity leaves the foreground,
		// so refreshList can scroll back.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// The expandable list is written out only when the manager is not already saving or
		// expanding, so two writes of the same file do not overlap.
		if (playlistExpandable) {
			if (!Radio184081_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// A running cache refresh is cancelled; its onPostExecute then skips the list update.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only a bind request was made, so a connection still pending is dropped
		// as well.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBindRequested = false;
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

		// Cached views are dropped so they are looked up again on the next use; the spinner is
		// removed while the activity is hidden.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// A pending info fetch is cancelled so its callback does not try to show a dialog for a
		// destroyed activity.
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean handled;
		switch (menuItem.getItemId()) {

		// Share text comes from the service's now-playing text, plus the current item's URL when
		// it is shareable; with no service track it comes from the playlist's current item.
		// Example: title "Jazz FM" with a shareable URL gives the listening_to text for "Jazz FM"
		// followed by a space and the URL.
		case R.id.share:
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.url;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			// With no text at all, the default station's text is shared instead.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						NowPlayingDefaults.getDefaultText(this, defaultStation));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;

		case R.id.refresh:
			saveListState();
			expandPlaylist();
			Analytics.logEvent("Radio", "Refresh", "Radio184081");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
			break;

		// The shuffle cases set the mode and still return false, so the superclass also sees the
		// item.
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat cases report handled only when a playlist exists; otherwise the superclass gets
		// the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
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

		return (handled || super.onOptionsItemSelected(menuItem));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen's result matters here: if writing is now allowed the
		// stored request moves on to the storage permission, otherwise it is dropped.
		boolean success = requestCode == PERMISSION_WRITE_SETTINGS;
		if (success) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestStoragePermissionForSound(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The menu item id carries the row position and the group id carries the action, so
	 * onContextItemSelected reads both back from the selected item.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is offered only when the device reports a phone type.
				if (ringtoneMenuEnabled) {
					if (hasPhoneService()) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, position, 0,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		// The item id is the row position; -1 is left to the superclass.
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {

			case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
			case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
			case AUDIO_CONTEXT_MENU_GROUP_ALARM:

				boolean shouldRequest;
				boolean enabled = false;
				int type = 0;
				switch (menuItem.getGroupId()) {

				case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
					enabled = ringtoneMenuEnabled;
					type = PERMISSION_RINGTONE;
					break;

				case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
					enabled = notificationMenuEnabled;
					type = PERMISSION_NOTIFICATION;
					break;

				case AUDIO_CONTEXT_MENU_GROUP_ALARM:
					enabled = alarmMenuEnabled;
					type = PERMISSION_ALARM;
					break;
				}

				// A disabled entry does nothing; an enabled one first needs permission to write
				// system settings, then storage permission, and only then sets the sound.
				shouldRequest = enabled;
				if (shouldRequest) {
					if (canWriteSettings()) {
						requestStoragePermissionForSound(type, position);
					} else {
						requestWriteSettingsPermission(type, position);
					}
				}
				handled = true;
				break;

			// Live and stored items take the same route: the item is parked in pendingTrackItem
			// and the progress dialog starts the fetch.
			case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.type.isLive()) {
							pendingTrackItem = item;
							showDialog(3);
						} else {
							pendingTrackItem = item;
							showDialog(3);
						}
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_GROUP_SHARE:
				Intent intent = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// The share text for a row is built like the now-playing text; when it
							// is empty, the default station's text is used.
							String streamUrl = getNowPlayingText(item);
							if (streamUrl.length() == 0) {
								streamUrl = getString(R.string.listening_to,
										NowPlayingDefaults.getDefaultText(this, defaultStation));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, streamUrl);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_GROUP_SHOW_TRACK_CACHE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Cache downloads apply only to downloadable, non-live items; with the cache
					// service bound the call is direct, otherwise a DOWNLOAD intent starts the
					// service with the autoplay flag.
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.url, false, true);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", item.url);
							serviceIntent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
						Analytics.logEvent("Radio", "Play", "Radio184081");
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_GROUP_ADD_TRACK_TO_CACHE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.url, false, false);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", item.url);
							serviceIntent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_GROUP_CANCEL_TRACK_CACHE:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_GROUP_PLAY_TRACK:
				playTrack(position);
				Analytics.logEvent("Radio", "Play", "Radio184081");
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_GROUP_PLAY_PAUSE_TRACK:
				playTrack(position);
				Analytics.logEvent("Radio", "Play", "Radio184081");
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_GROUP_PAUSE_PLAY_TRACK:
				boolean canPause = false;
				// Pause applies only to the row the service is currently playing from this same
				// playlist.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							canPause = true;
						}
					}
				}
				if (canPause) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			case AUDIO_CONTEXT_MENU_GROUP_STOP_TRACK:
				boolean canStop = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							canStop = true;
						}
					}
				}
				if (canStop) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			// For the playing row of this playlist the player is released and its cached progress
			// reset to 0; for any other row only the progress is reset, and only if the cache
			// service is bound. The list is redrawn whenever something was reset.
			case AUDIO_CONTEXT_MENU_GROUP_PAUSE_STOP_TRACK:
				if (audioService != null && playlist != null) {
					boolean cacheRefreshed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.release();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						cacheRefreshed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						cacheRefreshed = true;
					} else {
						cacheRefreshed = false;
					}
					if (cacheRefreshed) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			// Deletes the cached file, either directly or through a DELETE intent when the cache
			// service is not bound.
			case AUDIO_CONTEXT_MENU_GROUP_REMOVE_TRACK_FROM_CACHE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.url);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", item.url);
							startService(serviceIntent);
						}
					}
				}
				handled = true;
				break;

			default:
				return super.onContextItemSelected(menuItem);
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			// Play hands the whole playlist to the service and asks for its current index, or 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = 0;
					if (playlist != null) {
						position = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", position);
					serviceIntent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					Analytics.logEvent("Radio", "Play", "Radio184081");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next are forwarded to it;
				// otherwise only the local cursor moves and the list is redrawn to show it.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				ShuffleMode shuffleMode = getPlaylistShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// current mode counts as OFF, so the next is ONE_TRACK.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {

				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				playing = true;
			}
		}
		return playing;
	}

	/**
	 * Before API 23 there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				canWriteSettings = true;
			}
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * A missing telephony service still counts as a phone; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * Sound request codes 1 to 3 are also the sound types stored in permissionRequestCode; 50
	 * marks the write-settings screen result.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	private static final int PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids name the action; the row position travels separately as the item id.
	 */
	private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;

	private static final int AUDIO_CONTEXT_MENU_GROUP_SHOW_TRACK_CACHE = 11;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ADD_TRACK_TO_CACHE = 12;
	private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_TRACK_CACHE = 13;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY_PAUSE_TRACK = 15;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE_PLAY_TRACK = 16;
	private static final int AUDIO_CONTEXT_MENU_GROUP_STOP_TRACK = 17;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE_STOP_TRACK = 18;
	private static final int AUDIO_CONTEXT_MENU_GROUP_REMOVE_TRACK_FROM_CACHE = 19;

	private static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Radio", "Play", "Radio184081");
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the current one
	 * and is reconciled with the service, a missing saved file triggers an expansion, and an
	 * expansion error removes the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, since afterwards the comparison
				// would run against the new list; true when the service holds no list or this one.
				boolean playThis = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist servicePlaylist = Radio184081_PlaylistManager.getPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					// Repeat is forced OFF and shuffle taken from getPlaylistShuffleMode, matching
					// how the list was built.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					// The loaded list is saved back right away through the manager.
					savePlaylist();

					if (playThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playThis = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist servicePlaylist = Radio184081_PlaylistManager.getPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					// The expanded list is not saved here, since expandPlaylist already asks the
					// manager to save after expanding.
					if (playThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideProgressIndicator();

			} else if ("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing

			} else if ("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusString = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing
			} else if ("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR".equals(action)) {
				// Nothing
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts to the controls, but only while the service holds this playlist;
	 * broadcasts about any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED".equals(action)) {

					String stateStr = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.STATE");
					intent.getIntExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or is not a PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(stateStr)) {

					// Stopped resets seek bar and time to zero, shows play, stops the blink with
					// the time visible, and blanks the title unless it already shows the no_track
					// text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// updatePlaybackUi restarts the one-second progress polling for the new
						// playback.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused starts the blink, which runs until another state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
					}

					// Each state change redraws the list so row indicators follow playback.
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}

				} else if ("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; while stopped, with a title
					// other than that placeholder, the new text is blanked. Example: stopped with
					// title "Jazz FM" and a new text "News" gives an empty title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);

				} else if ("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing

				} else if ("com.mivorio.dev628627.app649760.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.ERROR_MESSAGE");
					// Errors replace the title text; a missing message leaves it as is.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Moves the playlist cursor, then asks the service to play that index; nothing is sent when
	 * the adapter has no item there or the service is not connected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (listAdapter != null) {
			audioItem = (AudioItem) listAdapter.getItem(trackIndex);
		}

		if (audioItem != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
				// again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Called by the fetch callbacks; the fetch state is cleared at once and the dialog work is
	 * posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTaskRef = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);

					// Compared by identity with the shared empty instance, so only real fetch
					// results fill the Shoutcast section.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {

						String lineEnd = System.getProperty("line.separator");

						// Example: item title "Jazz FM" and song "Blue" give the title "Jazz FM",
						// two line separators, then "Blue"; an empty song title leaves just the
						// item title.
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = (trackItem.title + lineEnd + lineEnd
										+ shoutcastInfo.getSongTitle());
						} else {
							trackInfoTitle = (trackItem.title);
						}

						// Five lines: online or offline, current and unique listeners, peak,
						// maximum and bitrate, each from a string resource.
						trackInfoShoutcast = getString(shoutcastInfo.online != 0 ?
									R.string.metadata_status_online
									: R.string.metadata_status_offline)
								+ lineEnd
								+ getString(R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners,
										shoutcastInfo.uniqueListeners)
								+ lineEnd
								+ getString(R.string.metadata_peak_listeners,
										shoutcastInfo.peakListeners)
								+ lineEnd
								+ getString(R.string.metadata_max_listeners,
										shoutcastInfo.maxListeners)
								+ lineEnd
								+ getString(R.string.metadata_bitrate,
										shoutcastInfo.bitrate);

					} else {

						trackInfoTitle = (trackItem.title);
						trackInfoShoutcast = ("");
					}

					// Only title, Shoutcast text and description are filled; artist, album and
					// year are blanked so their sections are hidden, and the scroll starts at the
					// top.
					trackInfoArtist = ("");
					trackInfoAlbum = ("");
					trackInfoYear = ("");
					trackInfoDescription = (trackItem.description);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					// The analytics label depends on isNewBad7Html for the item's URL.
					if (isNewBad7Html(trackItem.url)) {
						Analytics.logEvent(
								"Radio",
								"Show Track Info",
								"Valid 7.html");
					} else {
						Analytics.logEvent(
								"Radio",
								"Show Track Info",
								"Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True for any non-null string that differs from lastBad7Html; with lastBad7Html null, every
	 * non-null string counts as new.
	 */
	private boolean isNewBad7Html(String html) {
		boolean isNew = false;
		if (html != null && !html.equals(lastBad7Html)) {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * The view is looked up lazily because onStop drops cached views and the controls come from an
	 * inflated stub.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is set even when no view is found, so the text still reaches the saved state
		// and is shown again after recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only touches the controls while the service holds this playlist; the title is refreshed only
	 * when its view is not cached, such as after playTrack or onStop.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// Polling starts one second later; progressUpdater keeps itself going while the
				// service plays.
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for this playlist, so play and pause are never both visible and a
		// different list never shows pause here.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The mode is set on the service and on the playlist, then saved under REPEAT_MODE with
	 * commit, which writes synchronously.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String modeHint) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(LOCAL_PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (modeHint != null && modeHint.length() > 0) {
			showToast(modeHint);
		}
	}

	// The saved mode comes first; without one, the playlist's, then the service's.
	private ShuffleMode getPlaylistShuffleMode() {
		String savedMode = getSharedPreferences(LOCAL_PREFS, 0).getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Both the activity's and the service's playlist are set, since they may be separate objects,
	 * and the mode is saved under PLAYLIST_MODE, which getPlaylistShuffleMode reads before
	 * anything else.
	 */
	private void setPlaylistMode(ShuffleMode mode, String modeHint) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(LOCAL_PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (modeHint != null && modeHint.length() > 0) {
			showToast(modeHint);
		}
	}

	private void savePlaylist() {

		Intent serviceIntent = new Intent("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.action.SAVE", null, this, Radio184081_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184081_playlist.json");
		// The manager takes the playlist from this static slot, so it has to be set before the
		// SAVE intent starts the service.
		Radio184081_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}

	private void loadPlaylist(long cutoffMillis) {

		Intent serviceIntent = new Intent("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.action.LOAD", null, this, Radio184081_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184081_playlist.json");
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
		// expandPlaylist.
		serviceIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffMillis);
		startService(serviceIntent);
	}

	private void expandPlaylist() {

		// Builds an empty template carrying the id and modes, parks it with the manager, and
		// passes the ids of the four resource arrays the manager expands from.
		Intent serviceIntent = new Intent("com.mivorio.dev628627.app649760.Radio184081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184081_PlaylistManager.class);
		Playlist.PlaylistBuilder p = new Playlist.PlaylistBuilder(this);

		p.playlistId = "Radio184081/radio_playlist_649760_628627_184081";

		p.source = PlaylistSource.AUTOMATIC;
		ShuffleMode currentShuffleMode = getPlaylistShuffleMode();
		p.shuffleMode = currentShuffleMode;

		RepeatMode repeatMode = RepeatMode.OFF;
		p.repeatMode = repeatMode;

		p.className = getClass().getName();

		Radio184081_PlaylistManager.setPlaylist(p.build());

		serviceIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184081_track_files);
		serviceIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184081_track_titles);
		serviceIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184081_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184081_track_types);
		serviceIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184081_playlist.json");
		// The manager saves the result itself, and the spinner stays up until PLAYLIST_EXPANDED or
		// an ERROR_EXPANDING broadcast hides it.
		serviceIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showProgressIndicator();
	}

	private void showProgressIndicator() {
		// Without a refresh item the request is only recorded, and onCreateOptionsMenu shows the
		// spinner once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Builds "title (artist, album, year)" with missing parts left out, adds the URL when
	 * shareable, and wraps it in listening_to. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)".
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;

				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean hasArtist = false;
				if (trackArtist != null && trackArtist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if (trackAlbum != null && trackAlbum.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (trackYear != null && trackYear.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += trackArtist;
						if (hasAlbum) {
							nowPlayingText += ", " + trackAlbum;
						}
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasAlbum) {
						nowPlayingText += trackAlbum;
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlayingText += trackYear;
					}
					nowPlayingText += ")";
				}

				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}

			} else {
				// Without a title the URL alone is used; an empty result is returned as "" without
				// the listening_to wrapper.
				String streamUrl = item.url;
				if (streamUrl != null && streamUrl.length() > 0) {
					nowPlayingText = item.url;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
	}

	/**
	 * Records the pending request, then either sets the sound at once when storage access is
	 * granted, or asks for it (after a rationale dialog when Android suggests one); a grant comes
	 * back through onRequestPermissionsResult with the sound type as request code.
	 */
	private void requestStoragePermissionForSound(int type, int position) {
		permissionRequestCode = type;
		permissionTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored code rather than the parameter, so the pending
							// values and the result the system returns stay matched.
							ActivityCompat.requestPermissions(Radio184081.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
			case PERMISSION_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks for confirmation and opens the system write-settings screen for this package; the
	 * answer returns through onActivityResult with code 50, which moves on to the storage step.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		permissionRequestCode = type;
		permissionTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev628627.app649760"));
							startActivityForResult(intent,
									PERMISSION_WRITE_SETTINGS);
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * Needs mounted external storage, a playlist, a valid row and a non-live item, and a phone for
	 * ringtones; SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound type for messages; any value other than the three RingtoneManager types
	 * throws.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick successive hints replace its text instead of queuing
			// up.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {

			// -1 means no row is fully visible, as with an empty list, and is stored as 0 so
			// refreshList scrolls to the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			// Stored in this activity's own preferences, apart from LOCAL_PREFS, which holds the
			// shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshList() {

		if (recyclerView != null) {

			// The adapter is created once with this activity as click and menu listener; later
			// calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184081));
			} else {
				AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Autoplay starts track 0 only when the service is stopped, or paused on a different
			// playlist, so it does not cut into playback the user left.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Callers have already stored the new list in the playlist field; if the service
				// holds another playlist altogether, the method returns without handing the new
				// list over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item; otherwise the current item is looked up in the new list, first as an
					// item, then by URL, and an invalid result leaves the new list's index
					// unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied so the new list reflects whether the service is
				// playing, paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which value; back or
		// outside taps go to the cancel listener.
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	private Toast toast = null;

	/**
	 * Cancelled in onStop.
	 */
	private RefreshCacheTask cacheTask;
	private int lastRotation = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Shared store for PLAYLIST_MODE and REPEAT_MODE.
	 */
	private static final String LOCAL_PREFS = "com.mivorio.dev628627.app649760.AudioActivity";

	/**
	 * Reconciles cache entries with the playlist and playback in the background; the activity
	 * field has to be set before execute, since doInBackground reads everything through it.
	 */
	final class RefreshCacheTask extends AsyncTask {
		Radio184081 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean cacheChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {

				// When caching is off, fileExists stays false, so every entry marked downloaded is
				// reset to not downloaded.
				boolean queueingEnabled = CachePreferences.isCachingEnabled();
				boolean autoFetchEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {

					// Only when the service holds this playlist is its current item compared;
					// otherwise the empty item is used and no row counts as current.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					// isCancelled is checked before every row, so cancelling from onStop ends the
					// loop early.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {

						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {

							String uri = audioItem.url;
							boolean isCurrentTrack = audioItem.isSameItem(currentAudioItem);

							if (activity.audioCacheService.containsItem(uri)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean isCacheable = cacheItem.downloaded;
								if (isCacheable) {
									boolean fileExists = false;
									if (queueingEnabled) {
										if (activity.audioCacheService != null) {
											if (uri != null && uri.length() > 0) {
												String cacheFilename = activity.audioCacheService.getFilePath(uri);
												if (new File(cacheFilename).exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								}

								CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when auto-download is on;
								// entries marked playing or streaming that are not the current
								// track of this playlist are set to STOPPED.
								if (autoFetchEnabled && cacheState == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.download(audioItem.url, false, false);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
										&& (!isPlaying || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// The current row's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (isPlaying && isCurrentTrack) {
								AudioService audioService = activity.audioService;
								if (audioService.isPlaying()) {
									boolean streaming = audioService.isStreaming();
									if (streaming) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
										cacheChanged = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-file check runs.
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean isCacheable = cacheItem.downloaded;
								if (isCacheable) {
									boolean fileExists = false;
									if (queueingEnabled) {
										if (activity.audioCacheService != null) {
											if (uri != null && uri.length() > 0) {
												String cacheFilename = activity.audioCacheService.getFilePath(uri);
												if (new File(cacheFilename).exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				cacheChanged = false;
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;

			boolean cancelled = isCancelled();
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!cancelled && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
