/*
 * IntentService that loads a playlist file, expands the current playlist from string-array
 * resources and saves it, each requested by an action intent handled on the worker thread.
 * Progress goes through setStatus, which keeps a volatile field and a SharedPreferences copy, so
 * the static helpers let other components query the stage with just a Context. The loaded or
 * expanded playlist lives in a static field, so EXPAND and SAVE need a prior successful LOAD or a
 * setCurrentPlaylist call. Every outcome is reported by broadcast, and CANCEL is intercepted in
 * onStartCommand so it can act while other work is still running.
 */
package com.mivorio.dev628627.app649760;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev628627.app649760.Playlist.PlaylistBuilder;
import com.mivorio.dev628627.app649760.Playlist.PlaylistLoader;
import com.mivorio.dev628627.app649760.Playlist.PlaylistLoader.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio184082_PlaylistManager extends IntentService {
	
	/**
	 * Replaced by successful LOAD and EXPAND, read by EXPAND, SAVE and getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for both reading and saving, which is why onDestroy checks for SAVING
	 * before cancelling it.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander; 
	/**
	 * Set by CANCEL; LOAD checks it after reading and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	
	public Radio184082_PlaylistManager() {
		super("Radio184082_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field; with nothing stored the
	 * result is UNKNOWN and every check is false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Radio184082_PlaylistManager.getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio184082_PlaylistManager.getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio184082_PlaylistManager.getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio184082_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}	
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only if still pending or running and no save is in progress,
		// because a save reuses this same field.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending()||playlistLoader.isRunning())) {
			playlistLoader.cancelState = CancelState.CANCELLED;
		}
		if (playlistExpander!=null && (playlistExpander.isRunning()||playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would queue it behind the work it is meant to stop.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.cancelState = CancelState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();

				stopSelf();
			}
		}

		// Every intent is still queued, CANCEL included, but onHandleIntent matches no branch for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed; in the last
	 * two cases status stays as the caller set it, LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new PlaylistLoader();
		if (playlistLoader==null) return null;

		try {
			// Captured before open so age is measured from when loading began, not after the file
			// is read.
			long currentTime = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				// is the file fresh enough to use?
				long age = currentTime - playlistLoader.timestamp;
				// A maxAge of zero or less skips the check. With one day (86,400,000 ms) and a
				// timestamp 90,000,000 ms old, age exceeds maxAge and the result is STALE; a
				// future timestamp gives negative age and is also stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// file is too old
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		
		return playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; a caller passes 0 to accept any
				// age.
				final long maxAge = intent.getLongExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
						
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Checked before the result so a cancel during loading reports
					// CANCELLED_LOADING even if a playlist was read; a builder left cancelled by
					// an earlier EXPAND also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						final Intent mIntent = new Intent();
						mIntent.setAction("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						mIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS", status.name());
						mIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(mIntent);
					}
					else {
						// save the current playlist
						if (playlist != null) {
							final Intent mIntent = new Intent();
							mIntent.setAction("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_LOADED");
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// set in a global variable
							setCurrentPlaylist(playlist);
							mIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(mIntent);
						}
					}
				}
				else  {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if ("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getCurrentPlaylist();
				
				String playlistId = null;
				
				if (playlist != null) {
					// what playlist resource files do we need to load?
					playlistId = playlist.id;
					// Resource ids of four string arrays that supply track files, titles,
					// descriptions and types.
					int filesResId = intent.getIntExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);

					// where are we saving it?
					String filename = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, so the flag is read and savePlaylist
					// later reports ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					}
					
					Playlist expandedPlaylist = null;
					
					// Checked before building so a cancel that arrived while this intent waited
					// skips the resource work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] pPlaylistFiles = resources.getStringArray(filesResId);
								String[] pPlaylistTitles = resources.getStringArray(titlesResId);
								String[] pPlaylistDescriptions = resources.getStringArray(descriptionsResId);
								String[] pPlaylistTrackTypes = resources.getStringArray(trackTypesResId);
								
								// The id and name went to the constructor; these copies keep the
								// rest of the current playlist's metadata on the expanded one.
								playlistExpander.source = playlist.source;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;

								// create the playlist tracks
								expandedPlaylist = playlistExpander.addTracks(pPlaylistFiles, pPlaylistTitles, pPlaylistDescriptions, pPlaylistTrackTypes)
																	.build();
							}
						}
					}
					
					// A cancelled builder takes priority, so a partly built result is neither
					// stored nor broadcast.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
						
						// save the current playlist
						if (expandedPlaylist != null) {
							final Intent mIntent = new Intent();
							mIntent.setAction("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// set in a global variable
							setCurrentPlaylist(expandedPlaylist);
							mIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(mIntent);
						}
						
						// Runs after the EXPANDED broadcast; savePlaylist then moves status to
						// SAVING and to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						// unable to expand playlist!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// unable to expand playlist!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist here, so playlistId is null and the error broadcast
					// carries only the status.
					broadcastError(null,playlistId);
				}
			}
			else if ("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// get the new filename if we passed it
				String filename = intent.getStringExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; a null playlist or missing filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}
	
	/**
	 * The field feeds broadcast extras and onDestroy; the stored copy feeds the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		storeStatus(status);
	}

	private void storeStatus(PlaylistStatus status) {
		final SharedPreferences prefs = Radio184082_PlaylistManager.this.getSharedPreferences("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is readable through
				// getStoredStatus as soon as this returns; blocking is tolerable on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * storeStatus writes the constant's name(), which valueOf maps back to the same constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Assigned to the shared field while status is SAVING, so onDestroy leaves this save
			// running.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader==null) return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent mIntent = new Intent();
				mIntent.setAction("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.PLAYLIST_SAVED");
				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
				mIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(mIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only when save throws; success returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Carries the current status so receivers can tell which stage failed; load and save errors
	 * pass a filename, expand errors a playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent mIntent = new Intent();
		mIntent.setAction("com.mivorio.dev628627.app649760.Radio184082.PlaylistManager.broadcast.ERROR");
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) mIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) mIntent.putExtra("com.mivorio.dev628627.app649760.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(mIntent);
	}

}
