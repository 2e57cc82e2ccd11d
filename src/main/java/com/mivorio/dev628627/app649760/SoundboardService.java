/*
 * Audio service that plays short sounds in response to intent actions, built on AudioService.
 * onStartCommand sends each known action to a request handler. A play request for a sound that is
 * already playing first seeks back to the start. Once a sound is prepared, it starts at once and a
 * playing label is added to its title. Most AudioService hooks are left empty here.
 */
package com.mivorio.dev628627.app649760;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final void handlePlayRequest(Intent intent) {
        // Restart the current sound from the beginning when it is already playing
        if (playbackState == AudioService.PlaybackState.Playing && audioPlayer != null && audioPlayer.supports(AudioPlayer.Capability.SEEK_TO)) {
            audioPlayer.seekTo(0);
        }
        super.handlePlayRequest(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marks the state Playing before starting the player, and adds the localized playing text
        // after the current title.
        setState(AudioService.PlaybackState.Playing);
        setDisplayTitle(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void onSourceChanged(String newSource) {
        // No action
    }

    @Override
    protected final void onProgress(String description, long position) {
        // No action
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing and unknown actions are ignored. START_NOT_STICKY is returned
        // for every call, so the system does not recreate the service after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                handlePauseRequest(true);
            } else if (ACTION_SKIP.equals(action)) {
                handleSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                handleStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                handleRewindRequest();
            } else if ("com.mivorio.dev628627.app649760.soundboard.action.URL".equals(action)) {
                handleUrlRequest(intent);
            } else if ("com.mivorio.dev628627.app649760.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev628627.app649760.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    final int getStartMode() {
        return START_STICKY;
    }

    @Override
    final int getStopMode() {
        return START_NOT_STICKY;
    }

    @Override
    final void onResetState() {
        // Asks for transient focus that lets other audio duck, but only when focus is not already
        // held and a helper exists; audioFocus becomes Focused only if the request is granted.
        if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            audioFocus = AudioService.AudioFocus.Focused;
        }
    }

    @Override
    protected final void onRelease() {
        // No action
    }

    @Override
    protected final void onPauseState() {
        // No action
    }

    @Override
    protected final void onStopState() {
        // No action
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    protected final void onCompletion() {

    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    /**
     * Action strings for intents sent to this service; the matching get...Action methods return
     * them.
     */
    public static final String ACTION_PLAY = "com.mivorio.dev628627.app649760.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev628627.app649760.soundboard.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev628627.app649760.soundboard.action.STOP";
    public static final String ACTION_SKIP = "com.mivorio.dev628627.app649760.soundboard.action.SKIP";
    public static final String ACTION_REWIND = "com.mivorio.dev628627.app649760.soundboard.action.REWIND";
}
