/*
 * Runs on the IntentService worker thread: it opens the named file, parses it with
 * AudioCacheMap.read and broadcasts the result. The filename goes back in the reply so that
 * receivers can match it to their request.
 */
package com.mivorio.dev628627.app649760;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files and broadcasts the map as LOADED, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            result.setAction("com.mivorio.dev628627.app649760.AudioCacheLoader.broadcast.LOADED")
                    .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
        } catch (IOException | RuntimeException e) {
            result.setAction("com.mivorio.dev628627.app649760.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
