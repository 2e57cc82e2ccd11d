/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work in onHandleIntent by the intent action. Each step records a PlaylistStatus
 * both in the volatile status field and in a private SharedPreferences file under the key STATUS,
 * so the static query methods can read progress from any component without a service instance. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND uses as its
 * source and SAVE writes out, so those two actions need an earlier LOAD or setCurrentPlaylist
 * call. Results are announced by broadcasts carrying the filename, playlist id or status name as
 * extras. CANCEL is acted on in onStartCommand on the main thread by setting flags that the worker
 * checks.
 */
package com.mivorio.dev628627.app649760;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through broadcasts.
 */
public class Radio184083_PlaylistManager extends IntentService {

  /**
   * Static, so it is shared by every instance and by the static accessors, and is not tied to one
   * service's lifetime.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns a new loader for each load or save, while
   * onStartCommand and onDestroy read it on the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Only a CANCEL intent sets this, and nothing here clears it, so later intents handled by the
   * same instance still see it as true.
   */
  private volatile boolean cancelled;
  /**
   * Kept in step with the persisted value by setStatus; broadcastError reads it for the STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio184083_PlaylistManager() {
      super("Radio184083_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
      return currentPlaylist;
  }  

  /**
   * Returns null when the loader is cancelled or failed, or the file is stale, missing or
   * unreadable, leaving the reason in status. Example: with maxAge one day (86,400,000 ms) and a
   * file stamped 90,000,000 ms ago, age exceeds maxAge, so STALE is set and null returned. A
   * maxAge of zero or less turns the age check off.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
      Playlist playlist = null;
      // This local shadows the cancelled field; it only gates the read below, and the caller
      // checks the field and the loader itself.
      boolean cancelled = false;
      playlistStore = new Playlist.PlaylistLoader();
      if (playlistStore != null) {
          try {
              long timestamp = System.currentTimeMillis();
              playlistStore.open(this, filename);
              // When the loader reports failure without throwing, status is left at LOADING, so
              // the caller's not-loaded broadcast carries LOADING as its status.
              cancelled = playlistStore.isCancelled() || playlistStore.isFailed();
              if (!cancelled) {
                  // A negative age, from a stamp later than now, fails the range test and counts
                  // as STALE unless the age check is off.
                  long ageMillisec = (timestamp - playlistStore.timestamp);
                  if ((maxAgeMillisec <= 0) || ((ageMillisec >= 0) && (ageMillisec <=
                      maxAgeMillisec))) {
                      playlist = playlistStore.readPlaylist(this);
                      setStatus(PlaylistStatus.FRESH);
                  }
                  else {
                      // Playlist exists, but it is too old.
                      setStatus(PlaylistStatus.STALE);
                  }
              }
          }
          catch (FileNotFoundException e) {
              // FileNotFoundException is a subclass of IOException, so it has to be caught first
              // to report NOT_FOUND instead of ERROR_LOADING.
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
   * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
   * for a string that names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // This file name must match the one used in setStatus, or the status written there is never
      // read back.
      SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev628627.app649760."
          .concat("Radio184083.PlaylistManager"), MODE_PRIVATE);
      if ((preferences != null) && preferences.contains("STATUS")) {
          String st = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
          status = PlaylistStatus.valueOf(st);
      }
      return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast;
   * otherwise the playlist is written through a new loader and PLAYLIST_SAVED is broadcast with
   * the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist == null) || (filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
      }
      else {
          setStatus(PlaylistStatus.SAVING);
          // Storing the loader in the field makes it visible to onDestroy, which skips cancelling
          // while status is SAVING so a save in progress is not cut off.
          playlistStore = new Playlist.PlaylistLoader(playlist);
          if (playlistStore != null) {
              try {
                  playlistStore.save(this, filename);
                  setStatus(PlaylistStatus.SAVED);
                  
                  // Broadcast an "playlist saved" message.
                  Intent intent = new Intent();
                  intent.setAction("com.mivorio.dev628627.app649760."
                      .concat("Radio184083.PlaylistManager.broadcast.PLAYLIST_SAVED"));
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  intent.putExtra("com.mivorio.dev628627.app649760."
                      .concat("PlaylistManager.extra.FILENAME"), filename);
                  sendBroadcast(intent);
              }
              catch (IOException e) {
                  e.printStackTrace();
                  setStatus(PlaylistStatus.ERROR_SAVING);
                  broadcastError(filename, null);
              }
          }
      }
  }
    
  /**
   * The field is set before the preferences write so a following broadcastError reports the new
   * status; commit writes synchronously, so a readStatus after this call sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app649760."
          .concat("Radio184083.PlaylistManager"), MODE_PRIVATE);
      if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {
              editor.putString("STATUS", status.name());
              editor.commit();
          }
      }
  }
  
  /**
   * Null filename or playlistId extras are left off the intent rather than sent as null.
   */
  private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev628627.app649760.Radio184083"
          .concat(".PlaylistManager.broadcast.ERROR"));
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev628627.app649760."
          .concat("PlaylistManager.extra.STATUS"), status.name());
      if (filename != null) {
          intent.putExtra("com.mivorio.dev628627.app649760."
              .concat("PlaylistManager.extra.FILENAME"), filename);
      }
      if (playlistId != null) {
          intent.putExtra("com.mivorio.dev628627.app649760."
              .concat("PlaylistManager.extra.PLAYLIST_ID"), playlistId);
      }
      sendBroadcast(intent);
  }

  /**
   * These helpers read only the persisted status, so an activity can query progress while the
   * service is busy or after it has stopped.
   */
  static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
      super.onCreate();
  }

  /**
   * A loader is cancelled by setting its cancelState directly, while the builder has its own
   * cancel method.
   */
  @Override
  public void onDestroy() {
      // Cancel any pending operations.
      if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
          if (playlistStore.isPending() || playlistStore.isRunning()) {
              playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
          }
      }
      if ((expander != null) && (expander.isPending() || expander.isRunning())) {
          expander.cancel();
      }
      super.onDestroy();
  }

  @Override
protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          final String action = intent.getAction();
          if ("com.mivorio.dev628627.app649760.Radio184083.PlaylistManager.action.LOAD".equals(action)) {
              setStatus(PlaylistStatus.LOADING);
              final String filename = intent.getStringExtra("com.mivorio.dev628627."
                  .concat("app649760.PlaylistManager.extra.FILENAME"));
              // With no MAX_AGE extra, a saved playlist older than one day is treated as stale.
              final long maxAgeMillisec = intent.getLongExtra("com.mivorio.dev628627."
                  .concat("app649760.PlaylistManager.extra.MAX_AGE_MILLISECS"), 
                  DateUtils.DAY_IN_MILLIS);
              if ((filename == null) || "".equals(filename)) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              }
              else {
                  Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                  // Cancellation is checked before success, and an expander left over from an
                  // earlier EXPAND in this instance also counts if it was cancelled.
                  if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || 
                      ((expander != null) && expander.isCancelled())) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filename, null);
                  }
                  else if (playlist != null) {
                      if (playlist != null) {
                          Intent msg = new Intent();
                          msg.setAction("com.mivorio.dev628627.app649760."
                              .concat("Radio184083.PlaylistManager.broadcast.PLAYLIST_LOADED"));
                          msg.addCategory(Intent.CATEGORY_DEFAULT);
                          // currentPlaylist is set before the broadcast goes out, so receivers
                          // calling getCurrentPlaylist get the new playlist.
                          currentPlaylist = playlist;
                          
                          msg.putExtra("com.mivorio.dev628627.app649760."
                              .concat("PlaylistManager.extra.FILENAME"), filename);
                          sendBroadcast(msg);
                      }
                  }
                  else {
                      // The STATUS extra explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
                      // LOADING when the loader failed without an exception.
                      Intent msg = new Intent();
                      msg.setAction("com.mivorio.dev628627.app649760."
                          .concat("Radio184083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
                      msg.addCategory(Intent.CATEGORY_DEFAULT);
                      msg.putExtra("com.mivorio.dev628627.app649760."
                          .concat("PlaylistManager.extra.STATUS"), status.name());
                      msg.putExtra("com.mivorio.dev628627.app649760."
                          .concat("PlaylistManager.extra.FILENAME"), filename);
                      sendBroadcast(msg);
                  }
              }
          }
          else if ("com.mivorio.dev628627.app649760.Radio184083.PlaylistManager.action.EXPAND".equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              // Copied to a local so a setCurrentPlaylist call during expansion cannot swap the
              // source midway.
              Playlist sourcePlaylist = currentPlaylist;
              if (sourcePlaylist != null) {
                  String playlistId = sourcePlaylist.id;
                  // A missing resource id extra defaults to 0, which getStringArray cannot resolve
                  // (it throws Resources.NotFoundException), so all four ids must be supplied.
                  int filesResId = intent.getIntExtra("com.mivorio.dev628627.app649760."
                      .concat("PlaylistManager.extra.FILES_RES_ID"), 0);
                  int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app649760."
                      .concat("PlaylistManager.extra.TITLES_RES_ID"), 0);
                  int descrResId = intent.getIntExtra("com.mivorio.dev628627.app649760."
                      .concat("PlaylistManager.extra.DESCRIPTIONS_RES_ID"), 0);
                  int trkTypesResId = intent.getIntExtra("com.mivorio.dev628627.app649760."
                      .concat("PlaylistManager.extra.TRACK_TYPES_RES_ID"), 0);
                  String filename = intent.getStringExtra("com.mivorio.dev628627."
                      .concat("app649760.PlaylistManager.extra.FILENAME"));
                  // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
                  // set, savePlaylist is still called and reports ERROR_SAVING.
                  boolean save = ("".equals(filename) ? false : intent.getBooleanExtra("com."
                      .concat("mivorio.dev628627.app649760.PlaylistManager.extra.SAVE_AFTER_EXPANDING"), false));

                  Playlist playlist = null;

                  if (cancelled) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, sourcePlaylist.id);
                      return;
                  }
                  else if (sourcePlaylist != null) {
                      Resources res = getResources();
                      if (res != null) {
                          // The builder starts from the source's id and name, and the metadata
                          // copied below carries over the rest; only the track list comes from the
                          // resource arrays.
                          expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                          if (expander != null) {
                              String[] files = res.getStringArray(filesResId);
                              String[] titles = res.getStringArray(titlesResId);
                              String[] descriptions = res.getStringArray(descrResId);
                              String[] trackTypes = res.getStringArray(trkTypesResId);

                              expander.description = sourcePlaylist.description;
                              expander.imageUrl = sourcePlaylist.imageUrl;
                              expander.link = sourcePlaylist.link;
                              expander.author = sourcePlaylist.author;
                              // The four arrays are passed as parallel lists describing the same
                              // tracks.
                              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                          }
                      }
                  }

                  if ((expander != null) && expander.isCancelled()) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistId);
                  }
                  else if (playlist != null) {
                      setStatus(PlaylistStatus.EXPANDED);
                      
                      if (playlist != null) {
                          Intent broadcast = new Intent();
                          broadcast.setAction("com.mivorio.dev628627."
                              .concat("app649760.Radio184083.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
                          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                          // Replacing currentPlaylist means a later SAVE action writes the
                          // expanded playlist, not the one that was loaded.
                          currentPlaylist = playlist;
                          broadcast.putExtra("com.mivorio.dev628627."
                              .concat("app649760.PlaylistManager.extra.PLAYLIST_ID"), playlist.id);
                          sendBroadcast(broadcast);
                      }
                      
                      // Saving runs after the EXPANDED broadcast, so status then moves to SAVING
                      // and on to SAVED or ERROR_SAVING.
                      if (save) {
                          savePlaylist(playlist, filename);
                      }
                  }
                  else {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistId);
                  }
              }
              else {
                  // Reached when no playlist has been loaded or set, so there is no id to report.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              }
          }
          else if ("com.mivorio.dev628627.app649760.Radio184083.PlaylistManager.action.SAVE".equals(action)) {
              // With no current playlist, savePlaylist turns this into ERROR_SAVING.
              setStatus(PlaylistStatus.SAVING);
              final String filename = intent.getStringExtra("com.mivorio.dev628627."
                  .concat("app649760.PlaylistManager.extra.FILENAME"));
              savePlaylist(currentPlaylist, filename);
          }
          else if ("com.mivorio.dev628627.app649760.Radio184083.PlaylistManager.action.CANCEL".equals(action)) {
              // Cancellation is handled in onStartCommand.
          }
      }
  }

  @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind queued work. The super call still queues the
        // intent, and onHandleIntent does nothing with it.
        final String action = (intent == null ? null : intent.getAction());
        if ((action != null) && "com.mivorio.dev628627.app649760.Radio184083."
            .concat("PlaylistManager.action.CANCEL").equals(action)) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
