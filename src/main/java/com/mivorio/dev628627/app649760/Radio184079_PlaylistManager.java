/*
 * Runs playlist load, save and expand requests as an IntentService, handling one queued intent at
 * a time and reporting each outcome with a broadcast. The playlist being worked on lives in a
 * static field shared with callers through getCurrentPlaylist and setCurrentPlaylist. LOAD
 * replaces it with a file's contents, EXPAND replaces it with a rebuilt copy, and SAVE writes it
 * out. Every status change is kept in a volatile field and also committed to a private
 * SharedPreferences file, so the static status helpers can read it from any Context. CANCEL is
 * acted on in onStartCommand, before it is queued: it sets a flag, cancels the live loader and
 * builder, and stops the service.
 */
package com.mivorio.dev628627.app649760;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628627.app649760.Playlist.PlaylistBuilder;
import com.mivorio.dev628627.app649760.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184079_PlaylistManager extends IntentService {


	// Action codes for processing Intents.
	public static final String ACTION_LOAD   = "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.action.CANCEL";


	// Extra keys for retrieving data from outgoing broadcast Intents.
	public static final String EXTRA_STATUS          = "com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME        = "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID     = "com.mivorio.dev628627.app649760.PlaylistManager.extra.PLAYLIST_ID";

	// Extra keys for retrieving data from incoming Intents.
	private static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A LOAD intent without this extra uses one day. A value of zero or less turns off the age
	 * check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only honoured when a filename extra is also supplied and is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Outgoing broadcast Intent info
	public static final String BROADCAST_PLAYLIST_LOADED    = "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED     = "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR              = "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager.broadcast.ERROR";

	// Values used to store PlaylistManager state in a SharedPreferences file.
	private static final String PREFS_NAME = "com.mivorio.dev628627.app649760.Radio184079.PlaylistManager";
	/**
	 * The status is stored under this key by enum name and read back with valueOf, so stored
	 * values must match PlaylistStatus constant names.
	 */
	private static final String STATUS = "STATUS";

	// The current (loaded or expanded) Playlist.
	private static Playlist currentPlaylist = null;

	// Errors or status from doing stuff with playlists.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Object responsible for loading and saving Playlist files.
	private volatile PlaylistLoader loader;
	
	// Object responsible for expanding the Playlist.
	private volatile PlaylistBuilder builder;
	
	// Set once a cancel request arrives, so that later commands report that they were cancelled.
	private volatile boolean cancelRequested;
	

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio184079_PlaylistManager() {
		super("Radio184079_PlaylistManager");
	}


	/**
	 * Returns null until a load or expand succeeds, or until setCurrentPlaylist supplies one.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns the file's playlist only when it opened cleanly and is fresh enough; in every other
	 * case it returns null. If the loader reports cancelled or failed, the status is left as the
	 * caller set it (LOADING). The loader is stored in the field so onDestroy and onStartCommand
	 * can cancel it while it runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the age is measured against the moment the
				// request started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed loading.
				}
				else {
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp two days old, age is 172,800,000,
					// which is over the limit, so the result is STALE and null. A negative age,
					// meaning a timestamp in the future, is also treated as stale.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
						// It's stale anyway...
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Reads the persisted status, so any component can ask without a reference to the running
	 * service. Returns UNKNOWN if nothing has been written yet. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	/**
	 * Sets the current Playlist to the one supplied.
	 * @param playlist The new current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED on success. A null playlist, a null or
	 * empty filename, or an IOException each set ERROR_SAVING and end in an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify the currently active Activity (if any) about the update.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error broadcast at the end, which is reached only
					// by the failure paths.
					return;
				} 
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}					
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		broadcastError(filename, null);
	}


	/**
	 * commit writes synchronously, so getStatus called from elsewhere sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}


	/**
	 * The broadcast carries the current status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify the currently active Activity (if any) about the error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}


	/**
	 * Each of these helpers reads the persisted status, not the instance field, because they are
	 * static.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * The loader is not cancelled while the status is SAVING, so a save that is under way is
	 * allowed to finish. A running or pending builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning()) || (loader.isPending())){
					loader.cancelState = (PlaylistLoader.CancelState.CANCELLED);
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * IntentService calls this on its worker thread, one intent at a time, and dispatches on the
	 * action string.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAgeMilliseconds;

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, which is one day.
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, (24 * 60 * 60 * 1000L));
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The cancelRequested flag is set from onStartCommand. The check also covers a
					// loader or a builder that was cancelled directly.
					if ((cancelRequested) || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
						// Cancelled loading the playlist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a successful, uncancelled
							// load, and before the broadcast, so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
						else {
							// Notify the currently active Activity (if any) that the Playlist is not loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains why nothing was loaded: for example STALE or
							// NOT_FOUND, or still LOADING when the loader was cancelled or failed.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				String filename;

				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist currently is. If there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// The id is kept so that every error broadcast below can name the playlist.
					playlistId = playlist.id;
					// Get the resource IDs for the various StringArray resources required for expanding the Playlist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Any resource ID extra that is missing defaults to 0.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so with the flag set a save is still
					// attempted, and savePlaylist then reports ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before building, so a cancel that arrived earlier skips the expand
					// entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						expandedPlaylist = null;
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder is stored in the field so a CANCEL or onDestroy can
								// stop it while addTracks and build run.
								builder = new PlaylistBuilder(playlist.id, playlist.name);
								if (builder != null) {
									// Access the Resources required for expanding the Playlist.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Configure the PlaylistBuilder from the existing Playlist.
									builder.description = playlist.description;
									builder.imageUrl = playlist.imageUrl;
									builder.author = playlist.author;
									builder.link = playlist.link;
									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// When no builder was created, expandedPlaylist is still null, so this path
					// reports ERROR_EXPANDING.
					if ((builder == null) || (!builder.isCancelled())) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is swapped before the broadcast, so receivers
							// can read the expanded version through getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
							if (saveExpandedPlaylist) {
								// The optional save runs after the EXPANDED broadcast and moves
								// the status on to SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						// Cancelled expanding the playlist so no other stuff must happen.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist, so playlistId is null and the error broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// The PlaylistManager has nothing to do as a result of this Intent.
			}
		}
	}


	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy. stopSelf leads to onDestroy, and super still queues the CANCEL intent,
	 * which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				// Cancel any loading, saving or expanding that is in progress.
				if (loader != null) {
					loader.cancelState = (PlaylistLoader.CancelState.CANCELLED);
				}
				if (builder != null) {
					builder.cancel();					
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

}
