/*
 * An IntentService that loads, expands and saves playlists, handling one request at a time on its
 * worker thread and reporting each outcome through a broadcast. onHandleIntent dispatches on the
 * intent action: loading and saving go through a Playlist.PlaylistLoader, and expanding builds a
 * new playlist from four string-array resources with a Playlist.PlaylistBuilder. Every phase goes
 * through setStatus, which keeps the status both in a field and in shared preferences, so the
 * static helpers can query it from other components. A CANCEL request is handled in onStartCommand
 * on the main thread by marking the cancel flag, the loader and the builder; the worker checks
 * these afterwards. A loaded or expanded playlist is published in a static field that SAVE and
 * EXPAND later read.
 */
package com.mivorio.dev628627.app649760;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184080_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value given to setStatus; broadcast extras read it, so they report the phase
	 * that just ended, and onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recent loader from loadPlaylist or savePlaylist; onStartCommand and onDestroy
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created by an expand and left set afterwards, so a later load in the same instance also
	 * checks whether this builder was cancelled.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL request and not cleared in this class, so every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; it is set by a successful load or expand
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Radio184080_PlaylistManager() {
		super("Radio184080_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Uses the same preferences file as setStatus, so it reflects the last status written even
	 * after the service has stopped; with no stored value it returns UNKNOWN, and valueOf throws
	 * IllegalArgumentException for a stored string that names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation runs here rather than in onHandleIntent because queued intents are handled
		// one after another, so a CANCEL would otherwise reach the worker only after the load or
		// expand it targets had finished.
		if (intent != null && "com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or builder that is still
			// pending or running.
			stopSelf();
		}
		// The super call still queues the CANCEL intent; onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// Cancel any load playlist operation that was in progress when this service
		// was asked to stop
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		// The builder is cancelled whatever the status, unlike the loader, which is left alone
		// while status is SAVING.
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the extras are read, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day; a value of zero or less turns off the
				// staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAge);
					// The load counts as cancelled when the cancel flag was set, the loader
					// was cancelled or a builder left over from an expand was cancelled; in
					// each case a playlist returned by loadPlaylist is dropped.
					if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						broadcastLoadedPlaylist(playlistFileName, playlist);
					} else {
						// No cancellation and no playlist: the status is whatever loadPlaylist
						// left (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
						// failed after open), and that status goes out in the STATUS extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", playlistFileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if ("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taking a local copy of the static field keeps the source fixed even if
				// setCurrentPlaylist is called during the expand.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String currentPlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFileName = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME");
					// Saving needs the extra to be true and the name to be non-empty; a null name
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean shouldSavePlaylist = !"".equals(playlistFileName) && intent.getBooleanExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// The flag is checked only before building; a cancel that arrives during
					// addTracks or build is caught later through builder.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist takes id, name, description, author, image URL and
							// link from the source, and its tracks come from the four resource
							// arrays, passed as files, titles, descriptions and track types.
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								builder.description = sourcePlaylist.description;
								builder.author = sourcePlaylist.author;
								builder.imageUrl = sourcePlaylist.imageUrl;
								builder.link = sourcePlaylist.link;
								playlist = builder.addTracks(files, titles, descriptions, playlistTrackTypes).build();
							}
						}
					}
					// A cancelled builder wins even when build returned a playlist, so the result
					// is dropped and never published.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						// EXPANDED is stored and broadcast before any save, which then moves the
						// status on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpandedPlaylist(playlist);
						if (shouldSavePlaylist) {
							savePlaylist(playlist, playlistFileName);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever the static playlist holds at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			} else if ("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing here. The cancel operation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Validates its inputs, stores SAVING, then writes through a new loader; success stores SAVED
	 * and sends PLAYLIST_SAVED, while an IOException stores ERROR_SAVING and sends the error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {

		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field lets CANCEL or onDestroy reach this save loader, although
		// onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", playlistFileName);
				sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and is young
	 * enough; every other path returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before open, so the file's age is measured from the start of
				// the request.
				long now = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				// A loader that is cancelled or failed after open leaves the result null
				// and the status unchanged.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.timestamp;
					// With maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now, fileAge
					// exceeds maxAge and the result is STALE; a timestamp later than now gives a
					// negative age and is treated as stale too.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void broadcastLoadedPlaylist(String playlistFileName, Playlist playlist) {
		if (playlist != null) {

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist is passed through the static field, not the intent, and is stored
			// before sendBroadcast so receivers can read it through getCurrentPlaylist.
			currentPlaylist = playlist;

			broadcastIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", playlistFileName);

			sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			// Only the id is sent; receivers get the expanded playlist itself from the static
			// field.
			broadcastIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers store the outcome first; the file
	 * name and playlist id are added only when they are not null.
	 */
	private void broadcastError(String playlistFileName, String currentPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (currentPlaylistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the status is stored before any
	 * broadcast that follows and readStatus in a receiver sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app649760.Radio184080.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
}
