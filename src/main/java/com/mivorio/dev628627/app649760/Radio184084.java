/*
 * Drives a station list screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and controls playback by sending intents to AudioService while also binding to
 * it to read its state. onStart binds the service and registers three broadcast receivers; onStop
 * saves the playlist, unbinds and unregisters them, so updates from the service and from
 * Radio184084_PlaylistManager reach the screen only between those two calls. Expandable playlists
 * are loaded or expanded by that manager in the background and read back from its static
 * current-playlist slot in PlaylistManagerReceiver. The fields playlist and audioService are
 * shared by nearly every method, and a ringtone request is carried through permission dialogs in
 * pendingType and pendingPosition. Track details are fetched behind managed dialog 3 and shown in
 * managed dialog 2.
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

import com.mivorio.dev628627.app649760.AudioService.PlaybackState;
import com.mivorio.dev628627.app649760.CacheItem.CacheState;
import com.mivorio.dev628627.app649760.Playlist.PlaylistSource;
import com.mivorio.dev628627.app649760.Playlist.RepeatMode;
import com.mivorio.dev628627.app649760.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own play, pause and stop buttons and to row clicks and context menus from
 * AudioListAdapter; the two ServiceConnections below fill audioService and cacheService once their
 * binds complete.
 */
public class Radio184084 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.OnTrackMenuListener {
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about the "material" target.
	 */
	private static ParentReachabilityChecker parentReachability = new ParentReachabilityChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * Set when audioConnection connects and cleared in onDestroy; it is null until the bind
	 * completes, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; saved across
	 * recreation and compared with the no_track string before the title is blanked on stop.
	 */
	private String statusText;
	/**
	 * Metadata lookup started by onPrepareDialog for dialog 3; cancelling that dialog or
	 * destroying the activity cancels it, and the lookup callbacks reset it to null.
	 */
	Cancellable trackInfoTask;
	/**
	 * Compared with a track url by isNewTrackInfo and carried through instance state; volatile, so
	 * a write on one thread is seen by reads on another.
	 */
	volatile String lastBad7Html;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh entry of the options menu; null until onCreateOptionsMenu runs or when the refresh
	 * entry was removed, in which case showRefreshProgress only records progressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a spinner was requested before refreshItem existed; onCreateOptionsMenu then shows
	 * it, and it is saved as StartProgressWhenActionReady so a recreated activity keeps the
	 * spinner.
	 */
	private boolean progressPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh entry stays; set for expandable playlists
	 * and restored from instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources can be expanded by the playlist manager; gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean pendingPlaylistSync;
	private Playlist playlist;	
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Scroll offset of the description in the track info dialog; read from the view in
	 * onSaveInstanceState, re-applied in onPrepareDialog, and reset to 0 when a lookup shows its
	 * result.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose details are being fetched for dialog 3; onContextItemSelected sets it before
	 * showDialog(3), onPrepareDialog reads it, and it is saved as a parcelable so a recreated
	 * activity knows a lookup was in progress.
	 */
	AudioItem pendingTrack;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private CacheClient cacheClient;
	private boolean cacheBound;
	/**
	 * Reconciles cache states off the main thread; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Tint for the controls and text; replaced by applyToolbarColor, which onCreate calls with -1
	 * before any swatch arrives.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	private View trackInfoView;	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 means not yet looked up; onCreate fills it from NowPlayingDefaults, and the share paths
	 * pass it to getDefaultText when there is no track text.
	 */
	int defaultStation = -1;
	boolean showingTrackInfo;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A ringtone request held while a permission dialog or the system settings screen is open: the
	 * type is 1 for ringtone, 2 for notification and 3 for alarm and doubles as the permission
	 * request code; -1 in both fields means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set as soon as
	 * bindService is called; onStart checks both so it does not bind twice, and onStop unbinds if
	 * either is set, since a bind may be pending before onServiceConnected runs.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which entries onCreateTrackMenu offers and which actions
	 * onContextItemSelected carries out; shareInMenu controls whether the toolbar shows a share
	 * action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = false;	
	/**
	 * Visibility the blink task applies on its next tick; flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables that lookup callbacks post to it run on the
	 * activity's thread, where dialogs and views can be touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Connection for AudioService. On connect it refreshes the now-playing area, blinks the time
	 * if this playlist is paused, and reconciles playlists: a service already holding the same
	 * playlist keeps its instance, which the activity and adapter then adopt, while a service with
	 * no or an empty playlist receives this one. A service playing a different playlist is left
	 * alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes from the binder's serviceRef; the null checks that follow
			// cover the case where it yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance lets the activity read the very object whose
					// current index and playback state the service changes.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// A deferred start of track 0 runs now that a service exists; refreshList handles
				// the same flag when the playlist arrives after the connection.
				if (pendingPlaylistSync) {
					playTrack(0);
					pendingPlaylistSync = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Lets playTrack know it must bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache list is loaded from the file named after this activity as soon as the
			// service is available.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("Radio184084_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Toggles the visibility of the current time while playback is paused.
	 */
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		// Runs on each tick of RepeatingTask after startBlinking; stopBlinking ends the ticks and
		// makes the time visible again, so the view is not left hidden whatever blinkVisible
		// holds.
		@Override
		public void run() {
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
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself one second later while the service reports playing, so the chain ends
			// by itself once playback pauses or stops. A position of -1 means none is known and
			// shows 0:00; without a seek bar the time view carries the repost instead.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds track description text for sharing.
	 */
	private String buildTrackText(AudioItem item) {
		// Title first, then whichever of artist, album and year are non-empty in parentheses, then
		// the url if the item reports a shareable uri. For title Blue, no artist, album Live and
		// year 1999 the text is "Blue (Live, 1999)". Without a title the bare url is used and the
		// shareable check is skipped; with neither the result is empty.
		String trackText;
		if (item != null && item.title != null && item.title.length() > 0) {
			trackText = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				trackText += " (";
				if (hasArtist) {
					trackText += artist;
					if (hasAlbum) {
						trackText += ", " + album;
					}
					if (hasYear) {
						trackText += ", " +  year;
					}
				} else if (hasAlbum) {
					trackText += album;
					if (hasYear) {
						trackText += ", " +  year;
					}
				} else if (hasYear) {
					trackText += year;
				}
				trackText += ")";
			}
			if (item.hasShareableUri()) {
				if (trackText.length() > 0) {
					trackText += " ";
				}
				trackText += item.url;
			}
		} else if (item != null && item.url != null && item.url.length() > 0) {
			trackText = item.url;
		} else {
			trackText = "";
		}
		// The result is wrapped in the listening_to text unless the track text is empty.
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
	}

	/**
	 * Requests permission to use external storage if
	 * it has not already been granted. If granted,
	 * saves the specified type of ringtone.
	 */
	private void requestRingtone(final int type, final int position) {
		// Stored before any dialog so the permission result and the rationale buttons can find the
		// request later.
		pendingType = type;
		pendingPosition = position;
		// Writing the tone file needs external storage permission; the type is passed as the
		// request code, which onRequestPermissionsResult maps back to a ringtone type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			//If the user previously denied this permission then show message to explain why this permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Asks again only after the user accepts the explanation;
								// declining or cancelling drops the pending request.
								ActivityCompat.requestPermissions(Radio184084.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				//request for the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			//permission has been granted
			switch (type) {
				// With permission in hand the type maps straight to the RingtoneManager constant;
				// other values do nothing, and the pending request is cleared either way.
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Starts the intent service to load the playlist.
	 * @param maxAgeMillis the maximum age of the playlist in milliseconds
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, handled by PlaylistManagerReceiver, or with
		// PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes 0 when a track info
		// dialog is open or scheduled and 24 hours otherwise; onRestart passes 24 hours.
		Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.action.LOAD", null, this, Radio184084_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184084_playlist.json");
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the track information dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Cleared before posting, so onSaveInstanceState no longer saves a finished lookup and
		// cancelling the progress dialog has nothing to cancel.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			// Posted to handler so the dialog changes run on the activity's thread whichever
			// thread delivered the result.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses and discards the wait dialog so the info dialog replaces it.
					removeDialog(3);
					// Without stream info only the station title is shown, and the empty status
					// text makes onPrepareDialog hide the stream section.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// The song title follows a blank line, e.g. "Station", an empty line, then
						// "Song"; the status block puts online state, current listeners, peak,
						// maximum and bitrate on separate lines.
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
						separator + 
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
						separator + 
						getString(R.string.metadata_peak_listeners, info.peakListeners) +
						separator + 
						getString(R.string.metadata_max_listeners, info.maxListeners) +
						separator + 
						getString(R.string.metadata_bitrate, info.bitrate);

					}
					// Artist, album and year are cleared so values left by an earlier file lookup
					// do not show for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is filled by onPrepareDialog from the trackInfo fields set above.
					showDialog(2);
					if (isNewTrackInfo(item.url)) {
						Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Updates the shuffle mode in the playlist and the audio service's playlist.
	 * <p/>
	 * If a message is specified, the message appears in a Toast.
	 * 
	 * @param value The new shuffle mode
	 * @param message A message for the Toast, may be null
	 */
	private void setShuffleMode(ShuffleMode value, String message) {
		// The activity and service playlists may be different objects, so both are updated, and
		// the mode is written to preferences where getPlayMode reads it first; commit writes
		// synchronously.
		if (playlist != null) {
			playlist.shuffleMode = value;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = value;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the repeat mode in the playlist and audio service.
	 * <p/>
	 * If a message is specified, the message appears in a Toast.
	 * 
	 * @param value The new repeat mode
	 * @param message A message for the Toast, may be null
	 */
	private void setRepeatMode(RepeatMode value, String message) {
		// The mode goes to the service through setRepeatMode and to the local playlist; it is also
		// saved, but playlist reloads in PlaylistManagerReceiver set it back to OFF.
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Shows a dialog explaining why a permission is needed.
	 * 
	 * @param message - The message to be shown
	 * @param clickListener - The listener to be invoked on a button click
	 * @param cancelListener - The listener to be invoked when the dialog is cancelled
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument;
        // dismissing the dialog without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
            .show();
	}

	/**
	 * Updates the play and pause buttons based
	 * on the current state of the audio service.
	 */
	private void updatePlayPauseButtons(boolean selected) {
		// A request to show the pause button is downgraded when the service is not playing this
		// playlist, so playback of another list does not appear here as playing; exactly one of
		// play and pause ends up visible when both views exist.
		if (selected) {
			selected = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (selected) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (selected) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if a cached file exists for the specified URL.
	 */
	private boolean isCachedFileAvailable(String url) {
		// True only when cacheService is set, the url is non-empty and a file exists at the path
		// the service gives for that url.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * True for a non-null url different from lastBad7Html; a null url gives false, which leads
	 * onPrepareDialog to show empty stream info.
	 */
	private boolean isNewTrackInfo(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Asks the user to allow modifying the system settings,
	 * remembering the specified ringtone request.
	 */
	private void requestWriteSettings(final int type, final int position) {
		// The request is remembered because the settings screen returns through onActivityResult
		// with code 50, which re-checks the permission and retries requestRingtone with these
		// values.
		pendingType = type;
		pendingPosition = position;
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system page where the modify-settings permission of this
						// package is granted.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:com.mivorio.dev628627.app649760"));
				        startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
				}
			}
		}, 
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Hands the reloaded playlist to the audio service, keeping the
	 * current track selected when the service already plays this list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Passes the reloaded list to the service. If the service holds a list that differs and is
		// not the same playlist, nothing is passed. Otherwise the service's current track is
		// carried over: the old index is kept when the item there is still the service's current
		// item, else the item is looked up in the new list by value and then by url. Example: a
		// service playing the item at index 4 that now sits at index 2 makes 2 current.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist(); 
			if (oldPlaylist != null) { 
				Playlist.ensureInitialized();
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldPlaylistTrack = oldPlaylist.getCurrentIndex();
					if (oldPlaylistTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldPlaylistTrack), audioService.getCurrentItem())) {
						int newPlaylistTrack = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newPlaylistTrack = newPlaylist.indexOf(currentItem);
							if (newPlaylistTrack == -1) {
								newPlaylistTrack = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						oldPlaylistTrack = newPlaylistTrack;
					}
					// An index of -1 from a failed lookup fails isValidIndex, leaving the new
					// list's own current index.
					if (newPlaylist.isValidIndex(oldPlaylistTrack)) {
						newPlaylist.setCurrentIndex(oldPlaylistTrack);
					}
				}
				// The service's playback state is copied so the new list reports the same state as
				// the one it replaces.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, in which case the new list is handed
			// over as is.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows a toast with the specified text.
	 */
	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the specified color to the playback controls,
	 * the track title and the current time.
	 */
	private void applyToolbarColor(int swatchColor) {
		// -1 means no swatch: the color comes from the text color of the toolbar theme, and if
		// that theme attribute is missing primaryColor keeps its previous value.
		if (swatchColor == -1) {
			// No swatch color given, use the toolbar theme's color.
			int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
			}
		} else {
			primaryColor = swatchColor;
		}
		accentColor = primaryColor;
		int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			accentColor = ThemeUtils.getTextColorOrDefault(ThemeUtils.getThemedContext(this, resourceId), primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN paints each icon in the color while keeping its shape.
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the specified track as the ringtone of
	 * the specified type, e.g. ringtone or notification sound.
	 */
	private void setRingtone(int position, int type) {
		// Checks run in order: storage mounted, playlist present, position valid, item not a live
		// stream, and for the ringtone type a phone radio; the first failure shows a toast.
		// Passing them starts SetRingtoneService with the item, its folder and the type, and its
		// outcome comes back as broadcasts to SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current time.
	 * @param value the current time in "m:ss" format.
	 */
	private void setCurrentTime(String value) {
		// The view is looked up lazily and cached; a missing view makes the call do nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Starts playback of the specified track.
	 * @param position The track index.
	 */
	private void playTrack(int position) {
		// The index is set on the playlist before it is handed to the service, and the item is
		// taken from the adapter, so recyclerView must already exist; with no adapter item or no
		// service nothing starts.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", position);
			// Started as well as bound, so playback goes on after onStop unbinds.
			startService(intent);
			// Clearing the cached title view makes updateNowPlaying fetch the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// If not bound yet, the connection callback runs updateNowPlaying once the service
				// arrives.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Sets the track title.
	 * @param value the track title
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Returns the name of the ringtone type,
	 * e.g. "ringtone" or "notification sound".
	 */
	private String getRingtoneTypeName(int type) {
		// Throws IllegalArgumentException for anything but the three RingtoneManager types used in
		// this activity.
		String name;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Starts the intent service to expand the playlist.
	 */
	private void expandPlaylist() {
		// The builder's playlist, with its id, modes and class name, is set as the manager's
		// current playlist before the service starts, and PlaylistManagerReceiver later reads the
		// result back with getCurrentPlaylist. The request carries the four resource arrays and
		// asks for a save after expanding; PLAYLIST_EXPANDED or an ERROR status of ERROR_EXPANDING
		// hides the spinner shown here.
		Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio184084_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Radio184084/radio_playlist_649760_628627_184084";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio184084_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID", R.array.Radio184084_track_files);
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio184084_track_titles);
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio184084_track_descriptions);
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio184084_track_types);
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184084_playlist.json");
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Rebuilds the track list.
	 */
	private void refreshList() {
		// The adapter is created once and later only receives the new playlist; the list then
		// scrolls to the row saved by savePosition, or 0 if none was saved.
		if (recyclerView != null) {
			 if (recyclerView.getAdapter() == null) {
				 recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184084)); 
			}
			else { 
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				} 
			} 
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A deferred start plays track 0 only when the service is stopped or paused on another
			// playlist, so a paused track of this playlist is not restarted; the flag is cleared
			// either way.
			if (pendingPlaylistSync && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingPlaylistSync = false;		
			}
		}
	}

	/**
	 * Returns the shuffle mode used for this playlist.
	 */
	private ShuffleMode getPlayMode() {
		// Order of precedence: saved PLAYLIST_MODE, then the local playlist, then the service,
		// then SEQUENTIAL. ShuffleMode.valueOf throws IllegalArgumentException for a saved name
		// that matches no constant.
		String savedMode = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", 0).getString("PLAYLIST_MODE", null);
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Saves the first visible track position
	 * in the preferences.
	 */
	private void savePosition() {
		// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
		// stored as 0. The playback state name and current index are saved too, and commit writes
		// before returning.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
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

	/**
	 * Returns true if the audio service holds this activity's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// Compares with isSamePlaylist, so the service may hold a different instance of the same
		// playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Returns true if the app may modify system settings,
	 * which is needed for ringtones.
	 */
	private boolean canWriteSettings() {
		// Before Android M the permission is granted at install time, so true is returned without
		// a check.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isTelephonyAvailable() {
		// Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
		// is treated as available.
		boolean available = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				available = false;
			}
		}
		return available;
	}

	/**
	 * Shows the refresh action progress indicator.
	 */
	private void showRefreshProgress() {
		// Swaps the refresh icon for an indeterminate progress layout; if the menu is not built
		// yet, progressPending makes onCreateOptionsMenu do it later.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Stops blinking the current time and shows it.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the refresh action progress indicator.
	 */
	void hideRefreshProgress() {
		if (refreshItem != null) {
			// A null action view brings the refresh icon back.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Updates the track title and play and pause buttons on
	 * the main screen.
	 */
	private void updateNowPlaying() {
		// Does nothing unless the service plays this playlist. The title is set only when
		// trackTitleView is null, which holds after playTrack or onStop clear it, so starting a
		// track or returning to the screen refreshes it. While playing, it starts the
		// progressUpdater chain one second later.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seconds = audioService.getPosition();
				if (seconds != -1) {
					setCurrentTime(TimeFormatter.format(seconds));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Resets the seek bar and the current time.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			// Looked up lazily because onStop drops the cached seek bar.
			seekBar = (SeekBar) findViewById(R.id.seekbar); 
		}
		if (seekBar != null) { 
			seekBar.setProgress(0); 
		}
		setCurrentTime("0:00");
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.action.SAVE", null, this, Radio184084_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", "Radio184084_playlist.json");
		// The playlist travels through the manager's static slot, not the intent, so it is set
		// before the service starts.
		Radio184084_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts blinking the current time.
	 */
	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Becomes true when the saved state had a lookup in progress or an open info dialog; it
		// makes the playlist load use a maximum age of 0.
		boolean scheduledTrackInfo = false;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio184084_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// Passing NO_ID leaves the inflated controls with the ids from their own layout, which
			// the findViewById calls below rely on.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);		
			}
		}
		// The controls come from the stub above, so these lookups find them only after it is
		// inflated.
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
		recyclerView.setHasFixedSize(true); 
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultStation == -1) { 
			defaultStation = NowPlayingDefaults.getDefaultStation(this); 
		}
		// Restores the fields written in onSaveInstanceState, using the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			scheduledTrackInfo = pendingTrack != null || showingTrackInfo; 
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
			needRefreshAction  = savedInstanceState.getBoolean("NeedRefreshAction"); 
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); 
		} 
		pendingPlaylistSync = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, while a
		// fixed one is built from the resource arrays right away and shown. When it is busy, its
		// result arrives later through PlaylistManagerReceiver, so only the refresh flag and the
		// spinner are set up.
		if (!Radio184084_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio184084_track_types, R.array.Radio184084_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 hours is 86,400,000 ms; 0 is used while track info is showing or scheduled.
				long maxAgeMillis = showingTrackInfo || scheduledTrackInfo ? 0 : DateUtils.HOUR_IN_MILLIS * 24;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Radio184084/radio_playlist_649760_628627_184084";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio184084_track_files, R.array.Radio184084_track_titles, R.array.Radio184084_track_descriptions, R.array.Radio184084_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlayMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio184084_track_types, R.array.Radio184084_track_files);
				needRefreshAction = playlistExpandable;
			} 
			if (Radio184084_PlaylistManager.isExpanding(this)) { 
				showRefreshProgress();
			} 
		}
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Theme colors apply until onToolbarSwatchReady supplies a swatch.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is kept as a toolbar action with SHOW_AS_ACTION_ALWAYS only when shareInMenu is
		// set; otherwise it is removed.
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeping the refresh entry also stores it in refreshItem, and a spinner requested earlier
		// is applied now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can
			// fill it and onSaveInstanceState can read its scroll position. Both ways of closing
			// it clear showingTrackInfo.
			case 2: 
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
			// Dialog 3 is the wait indicator while a lookup runs; onPrepareDialog starts the
			// lookup. Cancelling it cancels the task and removes the dialog, so the next
			// showDialog(3) builds a fresh one.
			case 3: 
	    		ProgressDialog progress = new ProgressDialog(this);
	    		progress.setMessage(getString(R.string.getting_track_info));
	    		progress.setIndeterminate(true);
	    		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
	    		    public void onCancel(DialogInterface dialog) {
	    		    	if (trackInfoTask != null) {
	    		    		trackInfoTask.cancel(true);
	    		    		trackInfoTask = null;
	    		    		pendingTrack = null;
	    		    		removeDialog(3);
	    		    	}
	    		    }
	    		});
	    		dialog = progress;
	    		break;
	    		default:
	    			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // A lookup still running is cancelled, and the references to its track and to the service
	    // are dropped.
	    if (trackInfoTask != null) {
	    	trackInfoTask.cancel(true);
	    	trackInfoTask = null;
	    }
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Text comes from the service's now-playing text, ignoring the no_track placeholder,
			// plus the current item's url when shareable; without a service track it comes from
			// the playlist's current item through buildTrackText, and if both give nothing the
			// default station text is used. The service branch is taken whenever it has a track,
			// even one from another playlist.
			case R.id.share: 
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, NowPlayingDefaults.getDefaultText(this, defaultStation));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop: 
				if (audioService != null) { 
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				} 
				handled = true; 
				break; 
			case R.id.refresh:
				// The visible row is saved first so refreshList can scroll back after the expanded
				// list arrives.
				savePosition();
				expandPlaylist();
				handled = true;
				Analytics.logEvent("Radio", "Refresh", "Radio184084");
				Analytics.logEvent("Radio", "Refresh", null);
				break; 
			case R.id.shuffle_mode_on: 
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break; 
			case R.id.shuffle_mode_off: 
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break; 
			// Repeat changes need a playlist; without one the item goes to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
				handled = true; 
				break; 
		default:
			break;
		}
        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and playback info each time the screen leaves the foreground.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled when the info dialog is not meant to show or its view was never
			// built.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}		
			TextView textView;
			// A missing title shows track_has_no_title; artist, album, year, stream status and
			// description below each show their heading, divider and text only when non-empty and
			// are hidden otherwise.
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast); 
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the saved offset is applied after the new text is laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Starts the lookup for pendingTrack. Files get their tags: bundled assets through
			// AssetInfoTask on a file descriptor, others through RemoteTrackInfoTask on the url.
			// Live streams use ShoutcastInfoTask when isNewTrackInfo allows, otherwise empty
			// stream info is shown at once.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (!track.type.isLive()) {
					pendingTrack = track;
					RemoteAssetCallback infoHandler = new RemoteAssetCallback() {
						@Override
						public void handleAssetData(Cancellable task, int resultType, Object data) {
							// A null result is replaced by an empty TrackMetadata so the dialog
							// still opens.
							final TrackMetadata info = data != null ? (TrackMetadata) data : new TrackMetadata();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = info.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoHandler);
						trackInfoTask = task;
						try {
							String file = track.url;
							String folder = playlist.folder;
							// Assets inside a folder get it prefixed, e.g. folder "radio" and url
							// "a.mp3" open "radio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio184084.this, getString(R.string.error_could_not_get_audio_info, track.title), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task2 = new RemoteTrackInfoTask(infoHandler);
						trackInfoTask = task2;
						task2.execute(track.url);
					}
				} else {
					if (isNewTrackInfo(track.url)) {
						pendingTrack = track;
						ShoutcastInfoTask task2 = new ShoutcastInfoTask(new ShoutcastInfoCallback() {
							@Override
							public void handleShoutcastInfo(ShoutcastInfo info) {
								showTrackInfo(track, info);
							}
						});
						trackInfoTask = task2;
						task2.execute(track.url);
					} else {
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				}
			} else {
				// Without a track the wait dialog is closed and an error shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio184084.this, getString(R.string.error_could_not_get_selected_item_for_track_info), Toast.LENGTH_LONG).show();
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending type from requestRingtone, so 1, 2 and 3 map back to
		// ringtone, notification and alarm for the remembered position. A denial does nothing, and
		// the pending request is cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the modify-settings screen opened by requestWriteSettings. If
		// permission is now granted the stored request is retried, which may still ask for storage
		// permission; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestRingtone(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's saved status decides: EXPANDED starts a new
		// expansion, and SAVED reloads the saved file if it is under 24 hours old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio184084_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) { 
				loadPlaylist(DateUtils.HOUR_IN_MILLIS * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here match the ones read in onCreate; the lookup track is saved only while a lookup
		// is in progress.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, because trackInfoScrollY only holds
		// the value applied when the dialog was filled.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending); 
		outState.putBoolean("NeedRefreshAction", needRefreshAction); 
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// BIND_AUTO_CREATE creates the service if needed; the result arrives in audioConnection,
		// and bindRequested stops a second bind before it does.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev628627.app649760.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered here and unregistered in onStop, so service and manager updates
		// reach the screen only while it is started.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) { 
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null) { 
	    		registerReceiver(playlistReceiver, intentFilter);
	    	}
		}
		// Refreshes only if a connection already exists; otherwise onServiceConnected does it.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio184084_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind was merely requested too, since bindService was called; both flags
		// reset so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (blinkTask != null) {
			blinkTask.stop();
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
		// Dropping the cached views makes the next updateNowPlaying look them up and rewrite the
		// title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// A swatch of -1 leaves the controls background unchanged; bodyTextColor goes to
		// applyToolbarColor, where -1 falls back to the theme text color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(bodyTextColor);
	}	

	/**
	 * Brings the cache state of the playlist's tracks in line with
	 * the cached files and the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute, since the background work reaches the activity's playlist
		 * and services through it.
		 */
		Radio184084 radio;

		/**
		 * Walks the playlist and returns TRUE when it changed a cache entry. A downloaded flag is
		 * cleared when caching is off or the file is gone. With a service, queued entries are
		 * downloaded when auto-download is on and the item is downloadable and not live, stale
		 * PLAYING or STREAMING entries become STOPPED, and the service's current item is marked
		 * STREAMING, PLAYING or PAUSED. Without a service only downloaded flags are checked;
		 * cancellation is checked before each item.
		 */
		@Override
		protected Object doInBackground(Object[] parameters) {
			boolean result = false; 
			if (radio.playlist != null && radio.cacheService != null) { 
				boolean keepCache = CachePreferences.isCachingEnabled(); 
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled(); 
				if (radio.audioService != null) { 
					boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist()); 
					AudioItem currentItem = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty(); 
					int count = radio.playlist.size(); 
					for (int i = 0; i < count && !isCancelled(); i++) { 
						AudioItem item = radio.playlist.getItem(i); 
						if (item != null) { 
							String url = item.url; 
							boolean isCurrentItem = item.isSameItem(currentItem); 
							if (radio.cacheService.containsItem(url)) {
								CacheItem cacheItem = radio.cacheService.getItem(url); 
								if (cacheItem.downloaded && !(keepCache && radio.isCachedFileAvailable(url))) { 
									radio.cacheService.setDownloaded(url, false); 
									result = true; 
								} 
								CacheState state = cacheItem.state; 
								if (autoDownload && state == CacheState.QUEUED) { 
									if (item.isDownloadable() && !item.type.isLive()) { 
										radio.cacheService.download(item.url, false, false); 
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) { 
									radio.cacheService.setStatus(url, CacheState.STOPPED);
									result = true; 
								}
							} 
							if (isPlayingThisPlaylist && isCurrentItem) { 
								if (radio.audioService.isPlaying()) { 
									boolean isStreaming = radio.audioService.isStreaming(); 
									if (isStreaming) {
										radio.cacheService.setStatus(url, CacheState.STREAMING);
										result = true; 
									} else {
										radio.cacheService.setStatus(url, CacheState.PLAYING);
										result = true; 
									}
								} else if (radio.audioService.isPaused()) { 
									radio.cacheService.setStatus(url, CacheState.PAUSED); 
									result = true;
								}
							}
						}
					}
				} else { 
					int count = radio.playlist.size(); 
					for (int i = 0; i < count && !isCancelled(); i++) { 
						AudioItem item = radio.playlist.getItem(i); 
						if (item != null) { 
							String url = item.url; 
							if (radio.cacheService.containsItem(url) && radio.cacheService.getItem(url).downloaded
									&& !(keepCache && radio.isCachedFileAvailable(url))) { 
								radio.cacheService.setDownloaded(url, false); 
								result = true;
							}
						}
					}
				}
			} else {	
				if (radio.playlist != null) { 
					AudioCacheService service = radio.cacheService;
				}
			}
			return new Boolean(result); 
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) { 
			Boolean wasChanged = (Boolean) result; 
			if (!isCancelled() && wasChanged) { 
				if (radio.recyclerView != null) { 
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged(); 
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
			} else if ("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR".equals(action)) { 
			}
		}
	}

	/**
	 * Takes results from Radio184084_PlaylistManager. Loaded and expanded playlists are read from
	 * its static slot, get repeat OFF and the saved shuffle mode, and replace the activity's
	 * playlist; a missing saved file triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver { 

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: the service is affected
				// when it has no playlist or the same one. It stays false without a service, so
				// the audioService calls guarded by it do not meet null.
				boolean affectPlayback = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					affectPlayback = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayMode();
				Playlist newPlaylist = Radio184084_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist; 
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode; 
					// syncServicePlaylist keeps the service's current track selected in the new
					// list before refreshList redraws it.
					syncServicePlaylist(playlist);
					refreshList();
					// Written back to file through the manager after each load.
					savePlaylist();
					if (affectPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying(); 
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file means the list is built from resources by expanding instead.
				expandPlaylist(); 
			} else if ("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean affectPlayback = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					affectPlayback = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayMode();
				Playlist newPlaylist = Radio184084_PlaylistManager.getCurrentPlaylist();
				// Same replacement as for a load, without a save here because the expand request
				// already asked for one.
				if (newPlaylist != null) {
					playlist = newPlaylist; 
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode; 
					syncServicePlaylist(playlist);
					refreshList();
					if (affectPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even if no playlist came back.
				hideRefreshProgress();
			} else if ("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev628627.app649760.Radio184084.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string names a PlaylistStatus; only ERROR_EXPANDING needs the spinner
				// hidden.
				String status = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
					}
				}
			}
		}
	}

	/**
	 * Ignores every service broadcast while the service plays some other playlist, so this screen
	 * reflects only its own list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.STATE");
					intent.getIntExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 0);
					// Preparing shows the new title, the pause button and zero time; Stopped
					// resets the bar, shows play and blanks the title unless it is the no_track
					// text; Playing refreshes the now-playing area; Paused shows play and blinks
					// the time. The adapter is redrawn after each state change.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					switch (playbackState) {
						case Preparing: 
							if (audioService != null) { 
								setTrackTitle(audioService.getNowPlayingText()); 
							} 
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0); 
							}
							setCurrentTime("0:00");
							break; 
						case Stopped: 
							resetSeekBar();
							updatePlayPauseButtons(false); 
							stopBlinking();
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle(""); 
								}
							}
							break;
						case Playing: 
							updateNowPlaying();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false); 
							startBlinking();
							break; 
						default:
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position is in seconds; without the extra 0 is used.
						int seconds = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
					} else {
						int seconds = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(seconds));
					}
				} else if ("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; a text arriving while the service is stopped
					// is blanked unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev628627.app649760.broadcast.ERROR".equals(action)) {
					// Service errors replace the title when a message is present.
					String message = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}	
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service and starts it at the current index, 0 without a
		// playlist. Previous and next go to the service only while it plays this playlist;
		// otherwise they just move the local selection and redraw the list. Shuffle toggles, and
		// repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each change.
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) { 
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.logEvent("Radio", "Play", "Radio184084");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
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
			} else if (viewId == R.id.next) {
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
			} else if (viewId == R.id.indicator_shuffle) {
				// The toggle follows what getPlayMode reports, so a saved preference wins over the
				// list's own field.
				if (getPlayMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions such as -1 start nothing.
		boolean playTrack = position >= 0;
		if (playTrack) {
			playTrack(position);
			Analytics.logEvent("Radio", "Play", "Radio184084");
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position); 
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title); 
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				 menu.setHeaderTitle(R.string.audio_context_menu_title); 
			}
			if (ringtoneAllowed && isTelephonyAvailable()) {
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
		// The item id is the row position from onCreateTrackMenu; -1 goes to the superclass.
		// Groups listed in the switch count as handled even when their checks let nothing happen.
		final int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch (item.getGroupId()) {
				// Tone actions first need permission to modify system settings, then
				// requestRingtone asks for storage permission.
				case 1:
					if (ringtoneAllowed)  {
						if (canWriteSettings()) {
							requestRingtone(1,  position);
						}
						else {
							requestWriteSettings(1,  position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtone(2,  position);
						}
						else {
							requestWriteSettings(2,  position);
						}
					}
					break;
				case 3:
					if (alarmAllowed)  {
						if (canWriteSettings()) {
							requestRingtone(3,  position);
						}
						else {
							requestWriteSettings(3,  position);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position); 
							if (selectedItem != null) {
								String shareText = buildTrackText(selectedItem);
								// An item with neither title nor url gives an empty text, which
								// falls back to the default now-playing text.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, NowPlayingDefaults.getDefaultText(this, defaultStation));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Radio184084.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} 
						} else {
							Toast.makeText(Radio184084.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						} 
						if (intent != null) { 
							startActivity(intent);
						} 
					}
					break; 
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position); 
						if (selectedItem != null) {
							// showDialog(3) leads to onPrepareDialog, which starts the lookup for
							// this track.
							pendingTrack = selectedItem;
							showDialog(3);
						}
					}
					break; 
				// Downloads with autoplay, through the bound cache service or by starting it with
				// an intent when not bound.
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.url, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", selectedItem.url);
								intent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Radio", "Play", "Radio184084");
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.url, false, false);
								// break leaves the switch, so the intent fallback below is skipped
								// when the service is bound.
								break;
							}
							Intent intent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", selectedItem.url);
							intent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.url);
						}
					}
					break;
				case 14:
					playTrack(position);
					Analytics.logEvent("Radio", "Play", "Radio184084");
					break;
				case 15:
					playTrack(position);
					Analytics.logEvent("Radio", "Play", "Radio184084");
					break;
				// Pause and stop act only when this row is the current track of the playlist the
				// service holds.
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Releases the player if this row is the service's current track, then resets its
				// saved progress to 0 in the cache; the list redraws when anything changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.release();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(position), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or starts it with a DELETE
				// intent when not bound.
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedItem.url);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev628627.app649760.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", selectedItem.url);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled; 
	}
}
