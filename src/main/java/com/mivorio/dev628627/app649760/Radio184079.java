/*
 * Runs a radio station screen: a RecyclerView list of stations with play, pause and stop controls,
 * which drives a bound AudioService and answers broadcasts from that service and from
 * Radio184079_PlaylistManager. The list either comes straight from resource arrays or is loaded or
 * expanded by the playlist manager service through LOAD, EXPAND and SAVE intents; the results come
 * back through PlaylistManagerReceiver, which swaps the playlist field and pushes it into the
 * service with syncServicePlaylist. The playlist, audioService and the trackInfo fields are shared
 * by the UI callbacks, the receivers and the dialogs. A track-info request passes from the context
 * menu to pendingTrack, then to the progress dialog's onPrepareDialog, a background lookup and
 * showTrackInfo. Setting a ringtone checks write-settings permission first, then storage
 * permission, then calls setRingtone. onStart binds the service and registers the receivers, and
 * onStop undoes both.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Radio184079 
	extends MivorioActivity
	implements View.OnClickListener,
		AudioListAdapter.TrackClickListener,
		AudioListAdapter.OnTrackMenuListener
	{
	/**
	 * File name sent with every LOAD, EXPAND and SAVE intent, so the playlist manager reads and
	 * writes one stored playlist for this activity.
	 */
	private final static String PLAYLIST_FILENAME = "Radio184079_playlist.json";
	/**
	 * Identifier given to every playlist this activity builds, both the resource-built one and the
	 * seed handed to the manager before expanding.
	 */
	private final static String PLAYLIST_ID = "Radio184079/radio_playlist_649760_628627_184079";
	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on these two values.
	 */
	final static int TYPE_DIALOG_TRACK_INFO = 2;
	final static int TYPE_DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * These three values serve as ringtone kinds inside this class and as request codes for
	 * ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell which kind was
	 * asked for.
	 */
	private final static int TYPE_PERMISSION_RINGTONE = 1;
	private final static int TYPE_PERMISSION_NOTIFICATION = 2;
	private final static int TYPE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * resuming a pending ringtone request.
	 */
	private final static int REQUEST_SYSTEM_SETTINGS = 50;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is sent as MAX_AGE_MILLISECS when a stored playlist
	 * is loaded at creation or on restart.
	 */
	private final static long MAX_PLAYLIST_AGE_MILLISECONDS = 1000 * 60 * 60 * 24; // 24 hours
	
	/**
	 * Static, so every instance of the activity shares one checker.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentHelper = new MivorioActivity.ParentReachabilityChecker();
	private static boolean firstLaunch = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int swatchColor;
	/**
	 * Replaced in onStart by the stored default play mode.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * -1 means no ringtone request is waiting. The type and the track position are stored before a
	 * permission prompt and read back when the result arrives, then both are reset to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Track whose info is being fetched. It is saved in the instance state, so a recreated
	 * activity can open the progress dialog for it again.
	 */
	AudioItem pendingTrack;
	private MenuItem refreshMenuItem;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the info dialog should be visible. onPrepareDialog fills the dialog only when it
	 * is set, and both dialog buttons clear it.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusText;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is read live in onSaveInstanceState and
	 * reapplied after the dialog is laid out again.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private Toast toast = null;
	private CacheClient cacheClient;
	/**
	 * URL whose status lookup last gave no data, so hasNewTrackInfoHtml skips asking again. It is
	 * volatile so that a write from the lookup callback is visible to any thread that reads it
	 * next.
	 */
	volatile String lastBadHtml;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
	 * the flag.
	 */
	private boolean needsRefresh;
	/**
	 * Colours used to tint the controls; applyToolbarColor replaces both defaults.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call
	 * that may still be pending, so onStart does not bind twice and onStop unbinds either way.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the track context
	 * menu and the matching handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = false;
	private boolean blinkVisible = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was requested before the menu existed, so
	 * onCreateOptionsMenu can show it once refreshMenuItem is found.
	 */
	private boolean progressActionPending;
	int defaultStation = -1;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded through
	 * the playlist manager instead of being built directly.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference.
	 */
	private CacheUpdateTask cacheTask;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
		}
	
	@Override
	protected String getActivityTypeForAnalytics(){
		return "Radio";
		}
	
	@Override
    public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
		}
	 
	@Override
	protected boolean isDetailActivity(){
		return false;
		}

    @Override
    protected boolean isParentReachable(){
        return parentHelper.isReachable(this,"material");
        }

    @Override
	protected boolean isToolbarEnabled(){
        return true;
        }
    
    @Override
    protected boolean getHandleCustomWindowColor(){
    	return false;
    	}
        
    /**
     * A swatchColor of -1 means no swatch, so the controls bar keeps its background.
     * complementaryColor goes to applyToolbarColor, where -1 means the colour comes from the
     * theme.
     */
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int complementaryColor) {
    	if(swatchColor != -1) {
    		this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(null != layout) {
				layout.setBackgroundColor(this.swatchColor);
				}
    		}
    	applyToolbarColor(complementaryColor);
		}
    
    @Override
	protected void onUserLeaveHint() {
    	// Intentionally left empty.
		}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case TYPE_DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface inDialog, int which) {
							// Clearing the flag on OK and on cancel stops a later save and restore
							// from reopening a dialog the user closed.
							showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface inDialog) {
							showingTrackInfo = false;
							}
						}
						)
					.create();
				break;
				
			case TYPE_DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and forgets the track.
				// removeDialog throws the dialog away, so the next request builds a fresh one
				// instead of reusing this one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface inDialog) {
					if(null != runningTask) {
						runningTask.cancel(true);
						runningTask = null;
						pendingTrack = null;
						removeDialog(Radio184079.TYPE_DIALOG_GETTING_TRACK_INFO);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case TYPE_DIALOG_TRACK_INFO:
				if(showingTrackInfo && trackInfoView != null) {
					View divider;
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(null != titleText) {
						if(null != trackInfoTitle && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
							}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
							}
						}
					
					// The artist, album, year, shoutcast and description blocks all follow one
					// pattern: heading, line and text are all VISIBLE with the text set, or all
					// GONE. Each view is null-checked because the layout may lack some of them.
					divider = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(null != trackInfoArtist && trackInfoArtist.length() > 0) {
						if(null != divider) {
							divider.setVisibility(View.VISIBLE);
							}
						if(null != artistLineView) {
							artistLineView.setVisibility(View.VISIBLE);
							}
						if(null != artistTextView) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
							}
						}
					else {
						if(null != divider) {
							divider.setVisibility(View.GONE);
							}
						if(null != artistLineView) {
							artistLineView.setVisibility(View.GONE);
							}
						if(null != artistTextView) {
							artistTextView.setVisibility(View.GONE);
							}
						}

					divider = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
						if(null != divider) {
							divider.setVisibility(View.VISIBLE);
							}
						if(null != albumLineView) {
							albumLineView.setVisibility(View.VISIBLE);
							}
						if(null != albumTextView) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
							}
						}
					else {
						if(null != divider) {
							divider.setVisibility(View.GONE);
							}
						if(null != albumLineView) {
							albumLineView.setVisibility(View.GONE);
							}
						if(null != albumTextView) {
							albumTextView.setVisibility(View.GONE);
							}
						}

					divider = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(null != divider) {
							divider.setVisibility(View.VISIBLE);
							}
						if(null != yearLineView) {
							yearLineView.setVisibility(View.VISIBLE);
							}
						if(null != yearTextView) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
							}
						}
					else {
						if(null != divider) {
							divider.setVisibility(View.GONE);
							}
						if(null != yearLineView) {
							yearLineView.setVisibility(View.GONE);
							}
						if(null != yearTextView) {
							yearTextView.setVisibility(View.GONE);
							}
						}
					
					divider = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(null != divider) {
							divider.setVisibility(View.VISIBLE);
							}
						if(null != shoutcastLineView) {
							shoutcastLineView.setVisibility(View.VISIBLE);
							}
						if(null != shoutcastTextView) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
					else {
						if(null != divider) {
							divider.setVisibility(View.GONE);
							}
						if(null != shoutcastLineView) {
							shoutcastLineView.setVisibility(View.GONE);
							}
						if(null != shoutcastTextView) {
							shoutcastTextView.setVisibility(View.GONE);
							}
						}

					divider = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(null != divider) {
							divider.setVisibility(View.VISIBLE);
							}
						if(null != descriptionLineView) { 
							descriptionLineView.setVisibility(View.VISIBLE);
							}
						if(null != descriptionTextView) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before layout would be clamped to the old content
							// height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(null != scrollView) {
								scrollView.post(new Runnable() { 
									@Override
									public void run() { 
										scrollView.scrollTo(0, trackInfoScrollY); 
										} 
									});
								}
							}
						}
					else {
						if(null != divider) {
							divider.setVisibility(View.GONE);
							}
						if(null != descriptionLineView) { 
							descriptionLineView.setVisibility(View.GONE);
							}
						if(null != descriptionTextView) {
							descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				break;

			// Starts the lookup for pendingTrack. Live streams query the station status page
			// unless that URL already failed, asset tracks read the packaged file, and other
			// tracks go to a remote info task. Each successful path ends in showTrackInfo, which
			// removes this dialog.
			case TYPE_DIALOG_GETTING_TRACK_INFO:
				if(null != pendingTrack) {
					final AudioItem audioItem = pendingTrack;
					if(audioItem.type.isLive()) {
						if(hasNewTrackInfoHtml(audioItem.url)) {
							pendingTrack = audioItem;
							ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoCallback() {
								@Override
								public void handleShoutcastInfo(ShoutcastInfo parameter) {
									// A null result or the shared empty instance marks the URL as
									// bad, so the next request for it goes straight to
									// showTrackInfo with empty info.
									if(null == parameter || ShoutcastInfo.empty() == parameter) {
										lastBadHtml = audioItem.url;
										}
									showTrackInfo(audioItem, parameter);
									}
								});
							// Kept so that cancelling the dialog or destroying the activity can
							// cancel the lookup.
							runningTask = task;
							task.execute(new String[]{audioItem.url});
							}
						else {
							// We already tried and failed once. Don't try again.
							showTrackInfo(audioItem, ShoutcastInfo.empty());
							}
						}
					else {
						pendingTrack = audioItem;
						RemoteAssetCallback listener = new RemoteAssetCallback() {
							@Override
							public void handleAssetData(Cancellable task, int resultType, Object result) {
								showTrackInfo(audioItem, ShoutcastInfo.empty());
								}
							};
						if(audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							runningTask = assetTask;
							try {
								String assetUri = audioItem.url;
								String playlistFolder = playlist.folder;
								// The asset path is prefixed with the playlist folder when there
								// is one. For example, folder "radio" and url "a.mp3" give
								// "radio/a.mp3"; with a null or empty folder the url is used
								// unchanged.
								if(playlistFolder != null && ! "".equals(playlistFolder)) {
									assetUri = playlistFolder + '/' + assetUri;
									}
								AssetFileDescriptor afd = getAssets().openFd(assetUri);
								assetTask.execute(new AssetFileDescriptor[]{afd});
								} 
							catch (IOException e) {
								// If the asset cannot be opened, the lookup state is cleared and
								// the dialog is removed. The removal is posted to the handler
								// rather than done inside onPrepareDialog.
								e.printStackTrace();
								runningTask = null;
								pendingTrack = null;
								if(null != handler) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TYPE_DIALOG_GETTING_TRACK_INFO);
											}
										});
									}
								}
							}
						else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							runningTask = task;
							task.execute(new String[]{audioItem.url});
							}
						}
					}
				else {
					// With no pending track, for example after restoring a state that lacked one,
					// the progress dialog is dismissed through the handler and the case is logged.
					if(null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TYPE_DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					}
				break;
			}
		}
	
	/**
	 * The single lookup in flight, or null. It is set in onPrepareDialog and cleared by
	 * showTrackInfo, by the progress dialog's cancel and by onDestroy.
	 */
	Cancellable runningTask;

	/**
	 * Clears the lookup state at once, then does all UI work through the handler so it runs on the
	 * thread that built the activity, whatever thread the callback came from. Artist, album and
	 * year are blanked, so those sections are hidden; the description comes from the item.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo parameter){
		runningTask = null;
		pendingTrack = null;
		if(null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run(){
					removeDialog(TYPE_DIALOG_GETTING_TRACK_INFO);

					if(null != parameter && ShoutcastInfo.empty() != parameter) {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title the dialog title gets two line breaks. For example,
						// station "Jazz" and song "Blue" give "Jazz", an empty line, then "Blue".
						if(parameter.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + parameter.getSongTitle();
							}
						else {
							trackInfoTitle = audioItem.title;
							}
						// Any non-zero online value picks the online string. The text then holds
						// five lines: status, current and unique listeners, peak, maximum and
						// bitrate.
						int status = parameter.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						// Build the ShoutCast info string
						StringBuilder sb = new StringBuilder();
						sb.append(getString(status))
							.append(lineSeparator)
							.append(getString(R.string.metadata_current_listeners, parameter.currentListeners, parameter.uniqueListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_peak_listeners, parameter.peakListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_max_listeners, parameter.maxListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_bitrate, parameter.bitrate))
							;
						trackInfoShoutcast = sb.toString();
						}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
						}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(TYPE_DIALOG_TRACK_INFO);
					
					// Checked after the lookup, so a URL that has just failed is logged as
					// invalid.
					if(hasNewTrackInfoHtml(audioItem.url)) {
						Analytics.logEvent("Radio", "Show Track Info", "Valid 7.html");
						}
					else {
						Analytics.logEvent("Radio", "Show Track Info", "Invalid 7.html");
						}
					}
				});
			}
		}

	@Override
	public void onClick(View view) {
		if(null != view) {
			int id = view.getId();
			if(id == R.id.play) {
				if(null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.logEvent("Radio", "Play", "Radio184079");
					}
				}
			else if(id == R.id.pause) {
				if(null != audioService) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if(id == R.id.stop) {
				if(null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if(id == R.id.prev) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if(null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(null != adapter) {
						adapter.notifyDataSetChanged();
						}
					}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if(null != playlist) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(null != adapter) {
						adapter.notifyDataSetChanged();
						}
					}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if(id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaylistMode(); 
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
			else if(id == R.id.indicator_repeat) {
				// A missing playlist counts as OFF, so the first tap asks for ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
			}
		}
		
	/**
	 * The local playlist and the service's playlist may be separate objects, so both are updated.
	 * The mode is then stored under PLAYLIST_MODE, where getPlaylistMode reads it first. commit
	 * writes synchronously. A null or empty message, as the menu handlers pass, shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Update any known copies of the playlist.
		if(null != playlist) {
			playlist.shuffleMode = shuffleMode;
			}
		Playlist servicePlaylist = null;
		if(null != audioService) {
			servicePlaylist = audioService.getPlaylist();
			}
		if(null != servicePlaylist) {
			servicePlaylist.shuffleMode = shuffleMode;
			}
		// Save the playlist settings
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
				}
			}
		if(null != message && message.length() > 0) {
			showToast(message);
			}
		}

	/**
	 * The service gets the mode through its own setter, and the local copy is set directly.
	 * REPEAT_MODE is written to the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Update any known copies of the playlist.
		if(null != audioService) {
			audioService.setRepeatMode(repeatMode);
			}
		if(null != playlist) {
			playlist.repeatMode = repeatMode;
			}
		// Save the playlist settings
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}
		if(null != message && message.length() > 0) {
			showToast(message);
			}
		}

	/**
	 * The pause button shows only when something is playing and the service holds this playlist;
	 * otherwise play shows. Buttons are looked up lazily because onStop and other paths may run
	 * before the views are cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPause = isPlaying && isPlayingThisPlaylist();
		
		if(null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if(null != playButton) {
			if(showingPause) {
				playButton.setVisibility(View.GONE);
				}
			else {
				playButton.setVisibility(View.VISIBLE);
				}
			}
		
		if(null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if(null != pauseButton) {
			if(showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
				}
			else {
				pauseButton.setVisibility(View.GONE);
				}
			}
		}
	
	/**
	 * Created during construction, so it posts to the thread that built the activity. Task
	 * callbacks use it to reach dialogs and views.
	 */
	private final Handler handler = new Handler();

	// Blinks the elapsed time while playback is paused.
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		// Each run flips blinkVisible, so the time text alternates between visible and invisible.
		// The Paused state starts the timer, and other states stop it and force the view VISIBLE.
		@Override
		public void run() {
			if(timeCurrentView != null) {
				if(blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
					}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
					}
				blinkVisible = ! blinkVisible;
				}
			}
		});

	/**
	 * Reads the service position, where -1 means there is none and is shown as "0:00". It reposts
	 * itself after 1000 ms only while the service reports playing, so the loop ends on its own
	 * when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
						}
					else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
						}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				else {
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
						}
					else {
						setTimeText("0:00");
						}
					if(audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

	/**
	 * False for a null URL or for the URL recorded as the last failure. For example, once lookup
	 * on station X fails, X returns false until lastBadHtml changes.
	 */
	private boolean hasNewTrackInfoHtml(String html) {
		return html != null && ! html.equals(lastBadHtml);
		}

	private int lastRotation = -1;

	/**
	 * Stores the pending request first, because the rationale dialog and the system prompt both
	 * answer later through callbacks. If storage permission is already granted, the ringtone kind
	 * is mapped to its RingtoneManager type and applied at once, and the pending state is cleared.
	 */
	private void requestStoragePermission(final int ringtoneType, final int menuItemId) {
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = menuItemId;
		
		int granted = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(granted != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The same listener serves OK and Cancel, so which tells them apart:
							// only the positive button asks the system, and any other button drops
							// the request.
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio184079.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;

								default:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							}
						});
				}
			else {
				ActivityCompat.requestPermissions(
					Radio184079.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
				}
			}
		else {
			switch(ringtoneType) {
				case TYPE_PERMISSION_RINGTONE:
					setRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case TYPE_PERMISSION_NOTIFICATION:
					setRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case TYPE_PERMISSION_ALARM:
					setRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
				}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
			}
		}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults){
		switch (requestCode) {
			case TYPE_PERMISSION_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
					}
				break;
			case TYPE_PERMISSION_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
			case TYPE_PERMISSION_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
					}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}
	
	/**
	 * Opens the system screen where the user allows this package to change system settings. The
	 * answer arrives in onActivityResult under REQUEST_SYSTEM_SETTINGS, which then goes on to the
	 * storage step.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int menuItemId) {
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = menuItemId;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev628627.app649760"));
							startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
							break;

						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					}
				});
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_SYSTEM_SETTINGS) {
			if(canWriteSettings()) {
				// Continue with the pending ringtone, notification or alarm request.
				if(pendingPermissionType != -1 && pendingPermissionItem != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionItem);
					}
				}
			else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
				}
			}
		
		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		}

	/**
	 * OK and Cancel share one listener, and back or outside touches go to onCancelListener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create()
			.show();
		}
	
	/**
	 * One Toast is reused, so quick taps replace the visible text instead of queueing a new toast
	 * each time.
	 */
	private void showToast(String message) {
		boolean display = null != message && message.length() > 0;
		if(display) {
			if(null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			if(null != toast){
				toast.setText(message);
				toast.show();
				}
			}
		}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
			serviceBound = true;     
			updatePlaybackUi();
			if(audioService != null) {
				if(isPlayingThisPlaylist()) {
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinkTimer != null) {
							blinkTimer.start();
							}
						}
					}
				}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter audioAdapter =	(AudioListAdapter)recyclerView.getAdapter();
						if(null != audioAdapter) {
							audioAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					}
				if(needsRefresh) {
					playTrack(0);
					needsRefresh = false;
					}
				}
			}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			}
		};

	private AudioCacheService cacheService;
	
	/**
	 * Once connected, the cache service is told to load this activity's cache file. Disconnection
	 * clears the bound flag and the client.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("Radio184079_cache.dat");
			}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheClient = null;
			}
		};

	/**
	 * Does nothing unless the service is playing this playlist. The title is set only when
	 * trackTitleView is null, which happens after onStop or playTrack, so a live title is not
	 * overwritten. While playing, it starts the progress loop one second later.
	 */
	private void updatePlaybackUi() {
		if(audioService != null && isPlayingThisPlaylist()) {
			boolean playing = audioService.hasTrack();
			if(playing) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
					}
				int currentPosition = audioService.getPosition();
				if(currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
					}
				else {
					setTimeText("0:00");
					}
				if(audioService.isPlaying()) {
					if(timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			else {
				setTimeText("0:00");
				}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			}
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Radio184079_activity_title);

		// Inflate the radio controls into the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(null != stub) {
			// The controls layout replaces the stub. NO_ID leaves the inflated root's own id in
			// place. If inflation gives no view, the stub is hidden.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if(null == inflatedView) {
				stub.setVisibility(View.GONE);
				}
			}
	    
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if(null != playButton) {
			playButton.setOnClickListener(this);
			}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if(null != pauseButton) {
			pauseButton.setOnClickListener(this);
			}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
			}
		if(null != stopButton) {
			stopButton.setOnClickListener(this);
			}
		
	    
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance; the share actions use it for fallback text.
		if(defaultStation == -1) {
			defaultStation = NowPlayingDefaults.getDefaultStation(this);
			}
		
		boolean displayingTrackInfo = false;

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingTrack means a lookup was cut off by recreation;
			// displayingTrackInfo then makes the load below ask for age 0 instead of 24 hours.
			if(pendingTrack != null) {
				displayingTrackInfo = true;
				}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last status line is shown again at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if(null != statusText) {
				setTrackTitle(statusText);
				}

			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		needsRefresh = false;
		
		// While the manager is loading or expanding, this activity builds nothing and waits for
		// the manager's broadcast. On a fresh start the expandable flag is recomputed so the
		// refresh item appears, and the spinner is shown if expansion is under way.
		boolean busy = Radio184079_PlaylistManager.isLoadingOrExpanding(this);
		if(! busy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio184079_track_types, R.array.Radio184079_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				long freshness = MAX_PLAYLIST_AGE_MILLISECONDS;
				if(displayingTrackInfo || showingTrackInfo) {
					freshness = 0;
					}
				loadPlaylist(freshness);
				}
			else {
				// For a plain playlist the list is built straight from the four resource arrays,
				// with the saved shuffle mode and repeat OFF, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = PLAYLIST_ID;
				builder = builder.withResources(
					this,
					R.array.Radio184079_track_files,
					R.array.Radio184079_track_titles,
					R.array.Radio184079_track_descriptions,
					R.array.Radio184079_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
				}
			}
		else {
			if(savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio184079_track_types, R.array.Radio184079_track_files);
				needRefreshAction = playlistExpandable;
				}
			if(Radio184079_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
				}
			}
	    
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Records the display rotation at creation.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(null != display) {
			lastRotation = display.getRotation();
			}
		
		// -1 makes applyToolbarColor take the text colour from the toolbar theme.
		applyToolbarColor(-1);
		}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != runningTask) {
			runningTask.cancel(true);
			runningTask = null;
			}
		pendingTrack = null;
		audioService = null;
		}
	
	/**
	 * Stores the first fully visible row; -1 (no row fully visible) becomes 0. Along with it go
	 * the playlist's playback state name and current index, in this activity's private
	 * preferences. refreshPlaylistView reads listIndex back to restore scrolling.
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
				}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if(null != editor) {
					editor.putInt("listIndex", index);
					if(null != playlist) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
					editor.commit();
					}
				}
			}
		}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		}

	/**
	 * A stored mode wins. Without one, the local playlist, then the service, then SEQUENTIAL
	 * supply it. Enum valueOf throws IllegalArgumentException for a stored name that matches no
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getSharedPreferences("com.mivorio.dev628627.app649760.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(null == mode) {
			if(null != playlist) {
				mode = playlist.shuffleMode;
				}
			else if(null != audioService) {
				mode = audioService.getShuffleMode();
				}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		return mode;
		}

	@Override
	protected void onResume() {
		super.onResume();
		}

	/**
	 * The adapter is created once and later only given the new playlist, which keeps the list's
	 * adapter object. The scroll position comes back from listIndex. With needsRefresh set, track
	 * 0 starts when the service is stopped, or paused on another playlist, because && binds
	 * tighter than ||.
	 */
	private void refreshPlaylistView() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio184079));
				}
			else {
				AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
				if(null != audioAdapter) {
					audioAdapter.setPlaylist(playlist);
					}
				}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(null != prefs) {
				int index = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(index);
					}
				}

			if(needsRefresh && null != playlist && null != audioService) {
				boolean samePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
					playTrack(0);
					}
				needsRefresh = false;
				}
			}
		}
	
	/**
	 * False when the service or the playlist is missing; otherwise isSamePlaylist against the
	 * service's playlist decides.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result;
		if(null == audioService || null == playlist) {
			result = false;
			}
		else {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSamePlaylist(servicePlaylist);
			}
		return result;
		}

	/**
	 * Before API 23 (M) there is no per-app write-settings grant to check, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
		}
	
	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts, and takes no
	 * action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
				}
			else if("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
				}
			}
		}
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * playlist, reset repeat to OFF with the saved shuffle mode, sync it into the service and
	 * redraw. NOT_LOADED falls back to expansion, and ERROR clears the spinner only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service counts as waiting for this playlist when it has none or has this
				// one. When true, audioService is non-null, so the setPlaylist call below can rely
				// on it.
				boolean playlistWasLoading = false;
				if(audioService != null) {
					if(audioService.getPlaylist() == null) {
						playlistWasLoading = true;
						}
					else {
						if(audioService.getPlaylist().isSamePlaylist(playlist)) {
							playlistWasLoading = true;
							}
						}
					}
				Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffle = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio184079_PlaylistManager.getCurrentPlaylist();
				if(null != loadedPlaylist) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = playlistRepeat;
					playlist.shuffleMode = playlistShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Only the LOADED branch saves here; an expansion was already asked to save
					// through SAVE_AFTER_EXPANDING.
					savePlaylist();
					
					if(playlistWasLoading) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					updatePlaybackUi();
					if(audioService != null) {
						if(isPlayingThisPlaylist()) {
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if(blinkTimer != null) {
									blinkTimer.start();
									}
								}
							}
						}
					}
				}
			else if("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				}
			else if("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistWasLoading = false;
				if(audioService != null) {
					if(audioService.getPlaylist() == null) {
						playlistWasLoading = true;
						}
					else {
						if(audioService.getPlaylist().isSamePlaylist(playlist)) {
							playlistWasLoading = true;
							}
						}
					}
				Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffle = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio184079_PlaylistManager.getCurrentPlaylist();
				if(null != loadedPlaylist) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = playlistRepeat;
					playlist.shuffleMode = playlistShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					
					if(playlistWasLoading) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					}
				// Hidden even when the manager returned no playlist, so the spinner cannot stay
				// after expansion ends.
				hideRefreshProgress();
				}
			else if("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
				}
			else if("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS");
				if(null != statusName) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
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

	// Hands the newly loaded playlist to the audio service, keeping the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a playlist that differs from the current one and has another
		// identity, the service is left untouched. Otherwise the index is kept when the service
		// cursor still points at the playing item, or else found in the new list by item and then
		// by URL. For example, cursor 3 holding another item while X plays, with X at 5 in the new
		// list, gives 5. An index of -1 leaves the new list's cursor as it was.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				if(! servicePlaylist.isEqualTo(playlist)) {
					if(! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
						}
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
								}
							}
						else {
							index = -1;
							}
						}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
						}
					}
				// The playback state is copied so the new object reports what the service is
				// doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
				}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
			}
		}

	/**
	 * Puts the spinner on the refresh item. If the menu has not been built yet, the flag makes
	 * onCreateOptionsMenu show it later.
	 */
	private void showRefreshProgress() {
		if(null != refreshMenuItem) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActionPending = false;
			}
		else {
			progressActionPending = true;
			}
		}
	
	/**
	 * Package-private, unlike showRefreshProgress. It is called from the receiver and from onStop.
	 */
	void hideRefreshProgress() {
		if(null != refreshMenuItem) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
			}
		progressActionPending = false;
		}
	
	/**
	 * Seeds the manager with an empty playlist that has this activity's id and modes, then sends
	 * the resource ids, the file name and a request to save after expanding. The result arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent(
			"com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio184079_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio184079_PlaylistManager.setCurrentPlaylist(builder.build());
		
		managerIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio184079_track_files);
		managerIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio184079_track_titles);
		managerIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio184079_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio184079_track_types);
		managerIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		managerIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		showRefreshProgress();
		}

	/**
	 * The parameter is sent as the maximum age. The answer arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long minimumMilliseconds) { 
		Intent intent = new Intent(
			"com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.action.LOAD",
			null,
			this,
			Radio184079_PlaylistManager.class
			);
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumMilliseconds);
		startService(intent);
		}
	
	/**
	 * The playlist is placed in the manager's current slot before the SAVE intent, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.action.SAVE",
			null,
			this,
			Radio184079_PlaylistManager.class
			);
		intent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio184079_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set to true when the framework retains state across a configuration change; onPause
		// resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
			}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(null != scrollView) {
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
	 * Reconciles cache entries with the playlist off the UI thread. Downloaded entries are
	 * unpinned unless auto caching keeps an existing file, queued downloads start, stale playing
	 * or streaming marks are set to STOPPED, and the current track's state follows the service.
	 * activity must be set before execute, because doInBackground dereferences it.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		Radio184079 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean refresh = false;
			if(null != activity.playlist && null != activity.cacheService) {
				boolean autoCache = CachePreferences.isCachingEnabled();
				boolean queueDownload = CachePreferences.isAutoDownloadEnabled();
				if(null != activity.audioService) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The empty item serves as a marker: when another playlist is playing, no item
					// matches it, so none counts as current.
					AudioItem currentTrackItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();  
					int count = activity.playlist.size();
					for(int i = 0; i < count; i++) {
						if(isCancelled()) {
							break;
							}
						final AudioItem audioItem = activity.playlist.getItem(i);
						if(null != audioItem) {
							String uri = audioItem.url;
							boolean isCurrentTrack = audioItem.isSameItem(currentTrackItem); 
							if(activity.cacheService.containsItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								// For example, a downloaded entry with auto caching on and its
								// file present stays pinned. With auto caching off, or with the
								// file gone, it is unpinned and the list is flagged for a redraw.
								if(item.downloaded && ! (autoCache && activity.hasCachedFile(uri))) {
									// Un-pin it unless auto caching keeps an existing file.
									activity.cacheService.setDownloaded(uri, false);
									refresh = true;
									}
								CacheItem.CacheState state = item.state;
								// Only queued entries whose item is downloadable and not a live
								// stream are started.
								if(queueDownload && state == CacheItem.CacheState.QUEUED) {
									// Attempt to start the next download
									if(audioItem.isDownloadable() && ! audioItem.type.isLive()) {
										activity.cacheService.download(audioItem.url, false, false);
										}
									}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if(! playingPlaylist || ! isCurrentTrack){
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										refresh = true;
										}
									}
								}
								
							if(playingPlaylist && isCurrentTrack) {
								// Update the cache state of whichever track
								// is now paused/playing/streaming.
								if(activity.audioService.isPlaying()) {
	    							if(activity.audioService.isStreaming()) {
	    								activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
	    								refresh = true;
	    								}
	    							else {
	    								activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
	    								refresh = true;
	    								}
	    							}
	    						else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									refresh = true;
	    							}
								}
							}
						}
					}
				else {
					// Without a service there is no current track, so only the unpinning pass
					// runs.
					int count = activity.playlist.size();
					for(int i = 0; i < count; i++) {
						if(isCancelled()) {
							break;
							}
						final AudioItem audioItem = activity.playlist.getItem(i);
						if(null != audioItem) {
							String uri = audioItem.url;
							if(activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded
								&& ! (autoCache && activity.hasCachedFile(uri))) {
								// Un-pin it unless auto caching keeps an existing file.
								activity.cacheService.setDownloaded(uri, false);
								refresh = true;
								}
							}
						}
					}
				}
			return new Boolean(refresh);
			}
		
		@Override
		protected final void onPostExecute(final Boolean shouldRefresh) {
			// A cancelled task, or one with nothing changed, leaves the list alone.
			if(! isCancelled() && shouldRefresh && null != activity.recyclerView) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(null != adapter) {
					adapter.notifyDataSetChanged();
					}
				}
			}
		
		@Override
		protected final void onCancelled() {
			// Nothing to do.
			}
		}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio184079_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECONDS);
				}
			}
		}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		
		if(! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev628627.app649760.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}

		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app649760.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
				}
			}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628627.app649760.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
				}
			}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
				}
			}

		updatePlaybackUi();
		}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(playlistExpandable && ! Radio184079_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
			}
		
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
			}
		// bindRequested is included so that a bind requested but not yet connected is also
		// unbound.
		if(serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			}
		if(blinkTimer != null) {
			blinkTimer.stop();
			}
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
			}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		else {
			menu.removeItem(R.id.share);
			}
		
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressActionPending) {
				showRefreshProgress();
				}
			}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
		}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.share: {
				String message = "";
				if(audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if(null != trackTitle && trackTitle.length() > 0) {
						if(! trackTitle.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, trackTitle);
							}
						}
					AudioItem audioItem = audioService.getCurrentItem();
					boolean addLink = audioItem != null && audioItem.hasShareableUri();
					if(addLink) {
						if(message.length() > 0) {
							message += " ";
							}
						message += audioItem.url;
						}
					}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
					}
				if(message.length() == 0) {
					message = getString(R.string.listening_to,
						NowPlayingDefaults.getDefaultText(this, defaultStation));
					}
				Intent templateIntent = new Intent(Intent.ACTION_SEND);
				templateIntent.setType("text/plain");
				templateIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(templateIntent);
				handled = true;
				break;
				}

			case R.id.stop:
				if(null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				
				handled = true;
				break;

			// The scroll position is saved before the list is replaced by the expansion.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				Analytics.logEvent("Radio", "Refresh", "Radio184079");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
				
			// These two cases leave handled false, so the base class also receives the item.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if(null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					}
				break;

			case R.id.repeat_mode_single:
				if(null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					}
				break;

			case R.id.repeat_mode_off:
				if(null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					}
				break;

			// This screen reports that there is no current track to jump to.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
			}
		
		return handled || super.onOptionsItemSelected(item);
		}

	/**
	 * Declared receiver whose onReceive takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do.
			}

		}
	
	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
	 * title, buttons, blink and progress for the new state and then redraws the list.
	 * POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED updates the title,
	 * and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean isThisActivity = isPlayingThisPlaylist();
			
			if(! isThisActivity) {
				return;
				}
			
			if("com.mivorio.dev628627.app649760.broadcast.STATE_CHANGED".equals(action)) {
				String stateVal = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.STATE");
				intent.getIntExtra("com.mivorio.dev628627.app649760.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateVal);
				switch(state) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
							}
						updatePlayPauseButtons(true);
						
						if(blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
							}

						if(seekBar != null) {
							seekBar.setProgress(0);
							}
						setTimeText("0:00");
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						
						if(blinkTimer != null) {
							blinkTimer.start();
							}
						break;
						
					// updatePlaybackUi restarts the one-second progress loop, which stopped itself
					// while paused.
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						if(blinkTimer != null) {
							if(timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
						break;
					
					case Stopped:
						// The seek bar is looked up here because onStop cleared the field.
						if(seekBar == null) {
							seekBar =
								(SeekBar)findViewById(R.id.seekbar);
							}
						if(seekBar != null) {
							seekBar.setProgress(0);
							}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if(blinkTimer != null) {
							if(timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
						
						// The title is cleared only when it shows a real status, not the no_track
						// placeholder.
						if(null != statusText && ! statusText.equals(getString(R.string.no_track))) {
							// Clear the last status when playback stops.
							setTrackTitle("");
							}
						break;

					default:
						break;
						
					}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(null != adapter) {
					adapter.notifyDataSetChanged();
					}
				}
			else if("com.mivorio.dev628627.app649760.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
				}
			else if("com.mivorio.dev628627.app649760.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					}
				else {
					int position = intent.getIntExtra("com.mivorio.dev628627.app649760.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
					}
				}
			else if("com.mivorio.dev628627.app649760.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. A real text that arrives after playback stopped,
				// while a real status is shown, becomes empty instead.
				String message = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.NOW_PLAYING_TEXT");
				if(null == message || message.length() == 0) {
					message = getString(R.string.no_track);
					}
				else {
					// Clear the text once playback has stopped.
					if(audioService != null) {
						boolean stopped = audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
						if(stopped) {
							if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								message = "";
								}
							}
						}
					}
				setTrackTitle(message);
				}
			else if("com.mivorio.dev628627.app649760.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev628627.app649760.extra.ERROR_MESSAGE");
				if(null != message) {
					setTrackTitle(message);
					}
				}
			}
		}
	
	/**
	 * -1 resolves the colour from the toolbar theme's text colour; any other value is used as it
	 * is. toolbarTint takes the theme's text colour when the theme attribute exists, or falls back
	 * to themeColor. SRC_IN tints the play, pause and stop icons in a single colour while keeping
	 * their shapes.
	 */
	private void applyToolbarColor(int overrideThemeColor) {
		if(overrideThemeColor == -1) {
			int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeAttr != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
				}
			}
		else {
			this.themeColor = overrideThemeColor;
			}
		this.toolbarTint = this.themeColor;
		int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(themeAttr != 0) {
			this.toolbarTint = ThemeUtils.getTextColorOrDefault(ThemeUtils.getThemedContext(this, themeAttr), this.themeColor);
			}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(null != playIcon) {
			playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
			}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(null != pauseIcon) {
			pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
			}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(null != titleView) {
			titleView.setTextColor(this.themeColor);
			}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(null != timeView) {
			timeView.setTextColor(this.themeColor);
			}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if(null != stopIcon) {
			stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * Looked up lazily, so it works before and after onStop, and does nothing if the layout has no
	 * time view.
	 */
	private void setTimeText(String time) {
		if(null == timeCurrentView) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
			}
		if(null != timeCurrentView) {
			timeCurrentView.setText(time);
			}
		}
	
	/**
	 * statusText is saved in the instance state and read by the Stopped and now-playing handlers,
	 * so it must change together with the visible text.
	 */
	private void setTrackTitle(String title) {
		// Keep a copy of the status text.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
			}
		
		if(trackTitleView != null) {
			trackTitleView.setText(title);
			}
		}

	/**
	 * Moves the local cursor, then proceeds only if the adapter has an item at that position.
	 * trackTitleView is cleared so updatePlaybackUi fetches the new title. If the service is not
	 * bound yet, it is bound with the same play intent; otherwise the UI is refreshed at once.
	 * recyclerView must already be set.
	 */
	private void playTrack(int position) {
		if(null != playlist) {
			playlist.setCurrentIndex(position);
			}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev628627.app649760.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if(! serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
					}
				else {
					updatePlaybackUi();
					}
				}
			}
		}

	@Override
	public final void onTrackClick(int position) {
		
		if(position >= 0) {
			playTrack(position);
			Analytics.logEvent("Radio", "Play", "Radio184079");
			}
		
		}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if(null != audioItem) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			if(notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
			if(alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
			if(shareAllowed) {
				menu.add(
					4,
					position,
					0,
					R.string.audio_context_menu_share);
				}
			}
		}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means there
	 * is no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return null == manager || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the service's
	 * path.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
		}

	/**
	 * Needs mounted external storage, a valid position and a non-live item. A ringtone also needs
	 * telephony; notification and alarm sounds do not. The item, the playlist folder and the type
	 * go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
		boolean externalStorageAvailable =
			Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(externalStorageAvailable) {
			AudioItem audioItem = null;
			if(null != playlist) {
				if(playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
					}
				if(null != audioItem) {
					if(audioItem.type.isLive()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, typeName),
							Toast.LENGTH_LONG
							).show();
						}
					else if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent dialogIntent =
							new Intent(this, SetRingtoneService.class);
							dialogIntent.putExtra(
								"com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_ITEM",
								audioItem);
							dialogIntent.putExtra(
								"com.mivorio.dev628627.app649760.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							dialogIntent.putExtra(
								"com.mivorio.dev628627.app649760.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(dialogIntent);
						}
					else {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
							).show();
						}
					}
				else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
						).show();
					}
				}
			else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
					).show();
				}
			}
		else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, typeName),
				Toast.LENGTH_LONG
				).show();
			}
		}

	/**
	 * Joins the attribution fields present, in the order artist, album, year. For example, "Song"
	 * with artist "A" and year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song
	 * (B)". A shareable URL is added after a space. Without a title only the URL is used.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String message = "";
		if(audioItem != null) {
			String itemTitle = audioItem.title;
			if(null != itemTitle && itemTitle.length() > 0 )  {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAttribution = hasArtist || hasAlbum || hasYear;  
				message = itemTitle;
				if(hasAttribution) {
					message += " (";
					if(hasArtist) {
						message += artist;
						if(hasAlbum) {
							message += ", " + album;
							}
						if(hasYear) {
							message += ", " + year;
							}
						}
					else if(hasAlbum) {
						message += album;
						if(hasYear)
							message += ", " + year;
						}
					else if(hasYear) {
						message += year;
						}
					message += ")";
					}
				if(audioItem.hasShareableUri()) {
					if(message.length() > 0) {
						message += " ";
						}
					message += audioItem.url;
					}
				}
			else {
				String itemUri = audioItem.url;
				if(null != itemUri && itemUri.length() > 0 )  {
					message = audioItem.url;
					}
				}
			}
		// Wrapped in the listening-to text; empty for a null item or one with neither field.
		if (message.length() > 0) {
			message = getString(R.string.listening_to, message);
			}
		return message;
		}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
	
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
	
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
	
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			
			}
		return typeName;
		}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = false;
		final int itemOffset = item.getItemId();
		if(itemOffset != -1) {
			switch(item.getGroupId()) {
				case 1: // ringtone
					if(ringtoneAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(TYPE_PERMISSION_RINGTONE, itemOffset);
							}
						else {
							requestWriteSettingsPermission(TYPE_PERMISSION_RINGTONE, itemOffset);
							}
						}
					break;
					
				case 2: // notification sound
					if(notificationAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(TYPE_PERMISSION_NOTIFICATION, itemOffset);
							}
						else {
							requestWriteSettingsPermission(TYPE_PERMISSION_NOTIFICATION, itemOffset);
							}
						}
					break;
					
				case 3: // alarm sound
					if(alarmAllowed) {
						if(canWriteSettings()) {
							requestStoragePermission(TYPE_PERMISSION_ALARM, itemOffset);
							}
						else {
							requestWriteSettingsPermission(TYPE_PERMISSION_ALARM, itemOffset);
							}
						}
					break;
						
				case 4: // share
					if(shareAllowed) {
						Intent templateIntent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(itemOffset);
							if(null != audioItem) {
								String message = buildNowPlayingText(audioItem);
								if(message.length() == 0) {
									message = getString(R.string.listening_to,
										NowPlayingDefaults.getDefaultText(this, defaultStation));
									}
								templateIntent = new Intent(Intent.ACTION_SEND);
								templateIntent.setType("text/plain");
								templateIntent.putExtra(Intent.EXTRA_TEXT, message);
								}
							else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
									).show();
								}
							}
						else {
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
								).show();
							}
						if(null != templateIntent) {
							startActivity(templateIntent);
							}
						}
					break;
					
				case 6: // track info
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(itemOffset);
						if(item2 != null) {
							boolean isLiveStream = item2.type.isLive();
							// pendingTrack is set before showDialog because onPrepareDialog reads
							// it to start the lookup.
							pendingTrack = item2;
							showDialog(TYPE_DIALOG_GETTING_TRACK_INFO);
							}
						}
					break;
					
				case 11: // download and play
					if(null != playlist) {
						AudioItem audioItem = playlist.getItem(itemOffset);
						if(null != audioItem) {
							if(audioItem.isDownloadable() && ! audioItem.type.isLive()) {
								// With the cache service bound the download starts directly.
								// Otherwise a DOWNLOAD intent starts the service with the same
								// autoplay flag.
								if(cacheService != null) {
									cacheService.download(audioItem.url, false, true);
									}
								else {
									Intent intent = new Intent(
										"com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", true);
									startService(intent);
									}
								Analytics.logEvent("Radio", "Play", "Radio184079");
								}
							}
						}
					break;

				case 12: // download
					if(null != playlist) {
						AudioItem audioItem = playlist.getItem(itemOffset);
						if(null != audioItem) {
							if(audioItem.isDownloadable() && ! audioItem.type.isLive()) {
								if(cacheService != null) {
									cacheService.download(audioItem.url, false, false);
									}
								else {
									Intent intent = new Intent(
										"com.mivorio.dev628627.app649760.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivorio.dev628627.app649760.extra.AUTOPLAY", false);
									startService(intent);
									}
								}
							}
						}
					break;

				case 13: // cancel download
					if(null != playlist) {
						if(null != cacheService) {
							AudioItem audioItem = playlist.getItem(itemOffset);
							if(null != audioItem) {
								cacheService.cancelDownload(audioItem.url);
								}
							}
						}
					break;

				case 14:
				case 15: // play
					// Groups 14 and 15 both play the selected position.
					playTrack(itemOffset);
					Analytics.logEvent("Radio", "Play", "Radio184079");
					break;

				case 16: // pause
					if(audioService != null) {
						boolean isLoaded = playlist != null;
						boolean isThisPlaylist =
							isLoaded && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isTrackValid =
							isThisPlaylist && playlist.isCurrentIndex(itemOffset);  
						// Pause and stop act only when the service holds this playlist and the
						// selected row is its current track.
						boolean isPlayingTrack = isTrackValid;
						if(isPlayingTrack) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							}
						}
					break;
				
				case 17: // stop
					if(audioService != null) {
						boolean isLoaded = playlist != null;
						boolean isThisPlaylist = isLoaded && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isPlayingTrack = isThisPlaylist && playlist.isCurrentIndex(itemOffset);
						if(isPlayingTrack) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							}
						}
					break;
				
				case 18: // restart
					// On the current track, the player is released and its saved progress reset.
					// On another track only the cache progress is reset, which needs a bound cache
					// service. The list is redrawn only when something changed.
					if(audioService != null && playlist != null) {
						boolean isThisPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isTrackValid =
							isThisPlaylist && playlist.isCurrentIndex(itemOffset); 
						boolean cacheUpdated = false;
						if(isTrackValid) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.release();
							if(cacheService != null){
								String uri = playlist.getTrackUri(itemOffset);
								cacheService.setProgress(uri, 0);
								}
							cacheUpdated = true;
							}
						else {
							if(cacheService != null) {
								String uri = playlist.getTrackUri(itemOffset);
								cacheService.setProgress(uri, 0);
								cacheUpdated = true;
								}
							}
						if(cacheUpdated){
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(null != adapter) {
								adapter.notifyDataSetChanged();
								}
							}
						}
					break;
					
				case 19: // remove from cache
					if(null != playlist) {
						AudioItem audioItem = playlist.getItem(itemOffset);
						if(null != audioItem) {
							// With no bound cache service, a DELETE intent starts the service with
							// the URI.
							if(cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
								}
							else {
								// Remove it from cache when the cache service starts
								Intent intent = new Intent(
									"com.mivorio.dev628627.app649760.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev628627.app649760.extra.FROM_URI", audioItem.url);
								startService(intent);
								}
							}
						}
					break;

				default:
					return super.onContextItemSelected(item);
				}
			handled = true;
			}
		else {
			return super.onContextItemSelected(item);
			}
		return handled;
		}
	}
