package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Radio184083's track-info helpers, each handed the running screen and a track. */
@RunWith(RobolectricTestRunner.class)
public class Radio184083Test {

    private final Radio184083 screen = Robolectric.buildActivity(Radio184083.class).setup().get();
    private final AudioItem item = new AudioItem("radio/tone_a.wav", "Granite Tone", "A second of A4", AudioItem.MediaType.ASSET);

    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void metadataFillsTheInfoDialog() {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = "Mivorio Tones";
        metadata.album = "Sines";
        metadata.year = "2026";
        new MetadataInfoCallback(screen, item).onInfoLoaded(metadata);
        assertEquals("Granite Tone", text(R.id.title_text));
        assertEquals("Mivorio Tones", text(R.id.artist_text));
        assertEquals("Sines", text(R.id.album_text));
        assertEquals("2026", text(R.id.year_text));
        assertEquals(null, text(R.id.shoutcast_text));
    }

    @Test
    public void withoutMetadataTheDialogShowsTitleAndDescriptionOnly() {
        new ErrorInfoRunnable(screen, item).run();
        assertEquals("Granite Tone", text(R.id.title_text));
        assertEquals("A second of A4", text(R.id.description_text));
        assertEquals(null, text(R.id.artist_text));
    }

    @Test
    public void withNoInfoTheUserIsTold() {
        new UnableInfoRunnable(screen).run();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResolvedSourceShowsItsStatisticsAndABadPageIsKept() {
        ResolvedSourceListener listener = new ResolvedSourceListener(screen, item);
        listener.onError("http://127.0.0.1:8631/7.html", 404);
        assertEquals(null, screen.lastBadPageUrl);
        listener.onError("http://127.0.0.1:8631/7.html", -1);
        assertEquals("http://127.0.0.1:8631/7.html", screen.lastBadPageUrl);
        listener.onError("http://127.0.0.1:8632/7.html", -3);
        assertEquals("http://127.0.0.1:8632/7.html", screen.lastBadPageUrl);

        MediaSource source = new MediaSource();
        source.online = 1;
        source.bitrate = 64;
        listener.onMediaSource(source);
        assertTrue(text(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        assertEquals("Granite Tone", text(R.id.title_text));
    }
}
