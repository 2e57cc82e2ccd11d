/*
 * A started and bound Service that owns at most one AudioPlayer at a time. Intents come in through
 * onStartCommand and are matched against the action getters, and play requests pick an index in
 * the Playlist. playCurrentItem releases any old player, takes audio focus, sets the source and
 * prepares it asynchronously, and onPrepared then starts playback. When a track completes, the
 * service advances the playlist or stops; errors release the player and broadcast a message. Every
 * state change, every title change and, once a second while playing, the position are broadcast to
 * receivers.
 */
package com.mivorio.dev628627.app649760;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: assets through their file descriptor, other
 * items by url. Bound clients hand it the playlist; started intents play, pause, stop and skip;
 * broadcasts tell the screens its state, position, title, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocus { NoFocus, Focused }

    public static final String ACTION_START = "com.mivorio.dev628627.app649760.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev628627.app649760.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev628627.app649760.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev628627.app649760.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev628627.app649760.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev628627.app649760.audio.action.PREVIOUS";
    static final String EXTRA = "com.mivorio.dev628627.app649760.extra.";
    static final String BROADCAST = "com.mivorio.dev628627.app649760.broadcast.";
    private static final int POSITION_PERIOD_MILLIS = 1000;

    /** The kind of client that plays through the service; 3 is a screen's playlist. */
    public int playerType;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer audioPlayer;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    private String displayTitle = "";
    private boolean autoStart;
    private boolean pausedByUser;
    private Handler handler;
    /**
     * Reposts itself every second. startPlayer, the pause path and releasePlayer remove it, so at
     * most one copy is pending.
     */
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            onProgress(displayTitle, getPosition());
            handler.postDelayed(this, POSITION_PERIOD_MILLIS);
        }
    };

    /** Asks the system for audio focus. */
    class AudioFocusHelper {
        boolean requestFocus(int durationHint) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // With a null listener, later losses of focus are not reported to the service.
            return audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so the handler runs positionTask on the main thread.
        handler = new Handler();
        audioFocusHelper = new AudioFocusHelper();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent comes from the system restarting a sticky service, and nothing is done
            // with it.
            return getStartMode();
        }
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        // Matching goes through the getters, so a subclass that overrides them changes which
        // actions are accepted. An action that matches none is ignored.
        if (getPlayAction().equals(action)) {
            handlePlayRequest(intent);
        } else if (getPauseAction().equals(action)) {
            handlePauseRequest(true);
        } else if (getStopAction().equals(action)) {
            handleStopRequest();
            return getStopMode();
        } else if (getSkipAction().equals(action)) {
            handleSkipRequest();
        } else if (getRewindAction().equals(action)) {
            handleRewindRequest();
        }
        return getStartMode();
    }

    /** What onStartCommand returns while the service plays. */
    int getStartMode() {
        return START_STICKY;
    }

    /** What onStartCommand returns after a stop. */
    int getStopMode() {
        return START_NOT_STICKY;
    }

    /**
     * Plays the item at extra TRACK_INDEX (the current one when absent, the first when invalid);
     * the item already loaded resumes instead of starting again, and one that has ended starts again.
     */
    void handlePlayRequest(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            // An empty or missing playlist only broadcasts an error; the playback state is left as
            // it is.
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: with three tracks and TRACK_INDEX 5, the index is invalid and track 0 plays.
        // With no extra, the playlist's current index is used.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // For the same item (same url and title) with a live player: a paused track resumes, and a
        // Playing track whose player is idle gets start again. While Preparing, nothing is done,
        // because onPrepared will start it.
        if (audioPlayer != null && playbackState != PlaybackState.Stopped
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (playbackState == PlaybackState.Paused
                    || playbackState == PlaybackState.Playing && !audioPlayer.isPlaying()) {
                setState(PlaybackState.Playing);
                startPlayer();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    /** Pauses a playing track; fromUser tells a user's pause from one that playIfPaused may undo. */
    void handlePauseRequest(boolean fromUser) {
        // Only a Playing track pauses; a request while Preparing or Stopped does nothing.
        if (playbackState == PlaybackState.Playing) {
            audioPlayer.pause();
            // Stops the position broadcasts; onPauseState sends the final one.
            handler.removeCallbacks(positionTask);
            pausedByUser = fromUser;
            setState(PlaybackState.Paused);
            onPauseState();
        }
    }

    void handleStopRequest() {
        // currentItem is kept, so hasTrack stays true after a stop.
        releasePlayer();
        setState(PlaybackState.Stopped);
        onStopState();
    }

    void handleSkipRequest() {
        // When next returns false, the playlist has nowhere to go and the current track keeps
        // playing.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrentItem();
        }
    }

    void handleRewindRequest() {
        if (playlist != null && playlist.previous()) {
            playCurrentItem();
        }
    }

    /** Plays the single url of extra FROM_URI. */
    void handleUrlRequest(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (url != null) {
            // Builds a one-track playlist named after the url, with type string "file", titled
            // with the url's last path segment (null when the url has no path).
            setPlaylist(new Playlist.PlaylistBuilder(url, url).addTracks(new String[] {url},
                    new String[] {Uri.parse(url).getLastPathSegment()}, new String[] {""}, new String[] {"file"}).build());
            playlist.setCurrentIndex(0);
            playCurrentItem();
        }
    }

    void pauseIfPlaying() {
        handlePauseRequest(false);
    }

    /** Resumes only a pause that the user did not ask for. */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused && !pausedByUser) {
            // Goes through handlePlayRequest, so the intent's TRACK_INDEX can still pick another
            // track.
            handlePlayRequest(intent);
        }
    }

    private void playCurrentItem() {
        // Releasing first keeps at most one player. It also abandons focus, which onResetState
        // then asks for again.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        onResetState();
        // Live streams get a player that reports it cannot seek.
        audioPlayer = new AudioPlayer(!currentItem.type.isLive());
        audioPlayer.setOnPreparedListener(this);
        audioPlayer.setOnCompletionListener(this);
        audioPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(currentItem.assetPath(playlist.folder));
                audioPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                audioPlayer.setDataSource(currentItem.url);
            }
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Title, source and Preparing state are broadcast before prepareAsync, so screens show
            // the new track while it loads.
            setDisplayTitle(getCurrentTitle());
            onSourceChanged(currentItem.url);
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows through the player's callbacks.
            audioPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers an asset that cannot be opened and a source the player rejects alike.
            failPlayback();
        }
    }

    private void failPlayback() {
        String title = getCurrentTitle();
        releasePlayer();
        // Unlike handleStopRequest, this does not call stopSelf, so the service keeps running.
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    /** At the end of a track: the next one as the playlist's repeat and shuffle modes say, or stop. */
    protected void onCompletion() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrentItem();
        } else {
            handleStopRequest();
        }
    }

    void startPlayer() {
        audioPlayer.start();
        // Removing first keeps a single position loop when start is called on a player that is
        // already running.
        handler.removeCallbacks(positionTask);
        handler.post(positionTask);
    }

    /** Called before a new track is loaded: takes audio focus. */
    void onResetState() {
        // Asks only when focus is not held. A refusal leaves NoFocus, and playback still goes
        // ahead.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    protected void onSourceChanged(String newSource) {
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
    }

    protected void onProgress(String description, long position) {
        sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "SEEK_POSITION", (int) position));
    }

    /** After the player is released: gives up audio focus. */
    protected void onRelease() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(null);
        audioFocus = AudioFocus.NoFocus;
    }

    /** After a pause: reports where the track stopped. */
    protected void onPauseState() {
        onProgress(displayTitle, getPosition());
    }

    /** After a stop: the service is not needed until a client starts it again. */
    protected void onStopState() {
        // stopSelf ends the service only once no client is bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (handler != null) {
            handler.removeCallbacks(positionTask);
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
            onRelease();
        }
    }

    void setState(PlaybackState state) {
        playbackState = state;
        // The current item goes with every state change and is null before the first track.
        sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    void setDisplayTitle(String title) {
        displayTitle = title;
        sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
    }

    private void broadcastError(String message) {
        sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public String getNowPlayingText() {
        return displayTitle;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service the playlist to play; with auto start on, its current item starts. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without auto start, a new playlist does not stop or change what is playing.
        if (autoStart && playlist != null && playlist.getCurrentItem() != null) {
            playCurrentItem();
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Position in the current track, in milliseconds; 0 when nothing is loaded. */
    public int getPosition() {
        // Preparing and Stopped give 0, so the player's position is asked for only once it has
        // started.
        return audioPlayer != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                ? audioPlayer.getCurrentPosition() : 0;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLive();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored while there is no playlist.
            playlist.repeatMode = mode;
        }
    }

    /** Stops and releases the current track. */
    public void release() {
        handleStopRequest();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_NEXT;
    }

    public String getRewindAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        // Delegates to the skip getter, so overriding getSkipAction changes both.
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }
}
