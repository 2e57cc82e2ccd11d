/*
 * Builds SetRingtoneService with an intent that carries an audio item and a sound type, runs its
 * handling through AppHost.handle, and takes the outcome from the last broadcast action. An asset
 * must end in RINGTONE_SET, with the default notification sound pointing at a full copy. A track
 * that can't be fetched must end in ERROR, with its store entry removed and the alarm sound left
 * unset.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting a track as a sound, as the screens would start it if their flags offered it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The extra keys and the broadcast actions share this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev628627.app649760.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String run(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service is only created here; handle then runs the intent on it directly.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        AppHost.handle(service, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts; if no broadcast was sent, get(-1) throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void anAssetBecomesTheNotificationSound() throws Exception {
        AudioItem tone = new AudioItem("radio/tone_b.wav", "Evening Tone", "", AudioItem.MediaType.ASSET);
        assertEquals(PREFIX + "RINGTONE_SET", run(tone, RingtoneManager.TYPE_NOTIFICATION));
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        try (java.io.InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertEquals(8044, readAll(copy)); // the whole tone
        }
    }

    private static int readAll(java.io.InputStream in) throws java.io.IOException {
        int total = 0;
        // A fresh buffer is used on each pass and only the counts are kept; the loop ends once
        // read returns -1 at the end of the stream.
        for (int n; (n = in.read(new byte[4096])) > 0; ) {
            total += n;
        }
        return total;
    }

    @Test
    public void aTrackThatCannotBeFetchedEndsInError() throws Exception {
        // Nothing answers on port 1 here, so the fetch fails.
        AudioItem gone = new AudioItem("http://127.0.0.1:1/gone.wav", "Gone", "", AudioItem.MediaType.FILE);
        assertEquals(PREFIX + "ERROR", run(gone, RingtoneManager.TYPE_ALARM));
        // The entry made for the copy is gone again, and the alarm sound is unchanged.
        org.robolectric.shadows.ShadowContentResolver store = shadowOf(app.getContentResolver());
        // Exactly one entry was inserted for the copy, and exactly one was deleted again.
        assertEquals(1, store.getInsertStatements().size());
        assertEquals(1, store.getDeletedUris().size());
        org.junit.Assert.assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
