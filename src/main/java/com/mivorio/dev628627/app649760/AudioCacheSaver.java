/*
 * Runs on the IntentService worker thread: it takes the parcelled index and the filename from the
 * intent, writes the index with AudioCacheMap.write, and broadcasts SAVED or ERROR with the
 * filename.
 */
package com.mivorio.dev628627.app649760;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index of extra AUDIO_CACHE to a file in the app's files; broadcasts SAVED, or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = "com.mivorio.dev628627.app649760.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces any old file, so a write that fails midway leaves a partial file
        // behind.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException | RuntimeException e) {
            action = "com.mivorio.dev628627.app649760.AudioCacheSaver.broadcast.ERROR";
        }
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
