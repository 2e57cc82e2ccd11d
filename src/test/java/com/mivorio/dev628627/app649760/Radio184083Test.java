/*
 * Launches Radio184083 through AppHost from its launcher entry and checks four things: its
 * expanded playlist, the playlist broadcasts sent when the list is expanded, saved and loaded, the
 * track-info dialog for asset, live, remote and unreadable rows, and the bad statistics page the
 * screen keeps. Each test gets a new host and screen from launch(), and the helpers read rows,
 * menus, dialogs and toasts from that screen. A test that launches again must reassign screen, or
 * the helpers keep reading the old activity.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Radio184083, started from its launcher entry: its playlist and track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio184083Test {

    /**
     * Broadcast actions are this prefix plus a short name such as PLAYLIST_SAVED, and sent()
     * compares the whole string.
     */
    private static final String MANAGER = "com.mivorio.dev628627.app649760.Radio184083.PlaylistManager.broadcast.";
    private AppHost host;
    private ActivityController<Radio184083> controller;
    private Radio184083 screen;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        // The launcher check runs before the launch, so a screen that no launcher entry names
        // fails here rather than later.
        assertTrue(host.launcherActivities().contains(Radio184083.class.getName()));
        controller = host.launch(Radio184083.class);
        screen = controller.get();
    }

    private String row(int position) {
        // getChildAt counts laid-out child views, not adapter positions, so a position matches its
        // row only while the list is unscrolled and that row is on screen.
        return ((TextView) AppHost.list(screen).getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private void trackInfo(int position) {
        // Opens the row's context menu and picks the entry whose title is the track-info string.
        host.contextMenu(AppHost.list(screen), position, screen.getString(R.string.audio_context_menu_track_info));
    }

    /** The dialog's text with that id, or null while it is hidden. */
    private String dialogText(int id) throws InterruptedException {
        TextView view = host.dialogText(id);
        // A hidden field comes back as null, so tests can assert that a tag is absent with
        // assertEquals(null, ...).
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Waits for the toast that tells the user that no track info could be had. */
    private void assertUnableToast() throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, which is about two seconds, and settles the host
        // on each pass so a late result can post its toast; the loop stops at the first toast of
        // any kind.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            host.settle();
        }
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getDialogById(3)); // the wait dialog is removed
    }

    private boolean sent(String action) {
        // Any matching intent among all broadcasts recorded since the app started, or since the
        // last clearBroadcastIntents, gives true.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((MANAGER + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsTheStationsRowsSavesThemOnStopAndLoadsThemOnTheNextStart() throws Exception {
        assertEquals(screen.getString(R.string.Radio184083_activity_title), screen.getTitle().toString());
        assertEquals(5, AppHost.list(screen).getAdapter().getItemCount()); // the station list expands into two
        assertEquals("Granite Morning Tone", row(0));
        assertEquals("Chime", row(3));
        assertTrue(sent("PLAYLIST_EXPANDED"));

        // Clearing first means PLAYLIST_SAVED can only come from the stop below.
        shadowOf(host.app).clearBroadcastIntents();
        controller.pause().stop();
        // Settling lets work posted during onStop finish before the broadcast is checked.
        host.settle();
        assertTrue(sent("PLAYLIST_SAVED"));

        // A second launch on the same host; the live row showing at position 2 again means the
        // saved list was loaded.
        screen = host.launch(Radio184083.class).get();
        assertTrue(sent("PLAYLIST_LOADED"));
        assertEquals("Granite Live", row(2));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsOrWhatTheItemSays() throws Exception {
        trackInfo(0);
        assertEquals("Granite Morning Tone", dialogText(R.id.title_text));
        assertEquals("Mivorio Tones", dialogText(R.id.artist_text));
        assertEquals("Sines", dialogText(R.id.album_text));
        assertEquals("2026", dialogText(R.id.year_text));

        ShadowDialog.getLatestDialog().dismiss();
        screen.playlist.getItem(1).url = "radio/missing.wav"; // an asset that cannot be opened
        trackInfo(1);
        // The asset can't be read, so the dialog falls back to the item's own title and
        // description and hides the artist field.
        assertEquals("Granite Evening Tone", dialogText(R.id.title_text));
        assertEquals("A second of E5", dialogText(R.id.description_text));
        assertEquals(null, dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheLiveRowShowsItsStatisticsAndAFailedPageIsKept() throws Exception {
        trackInfo(2);
        String stream = dialogText(R.id.shoutcast_text);
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_status_online)));
        // The bitrate string is formatted with 64, so the live stream must report a bitrate of 64.
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 64)));
        assertTrue(dialogText(R.id.title_text).startsWith("Granite Live"));

        ShadowDialog.getLatestDialog().dismiss();
        screen.playlist.getItem(2).url = "http://127.0.0.1:1/stream"; // no server answers there
        trackInfo(2);
        assertUnableToast();
        // The statistics page is /7.html on the stream's own host and port, and the screen keeps
        // that URL after the failure.
        assertEquals("http://127.0.0.1:1/7.html", screen.lastBadPageUrl);
    }

    @Test
    public void trackInfoOfARemoteRowShowsItsTagsOrTellsTheUser() throws Exception {
        trackInfo(3);
        assertEquals("Chime", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The URL is checked first, so the toast that follows is known to come from that row.
        assertEquals(AppHost.UNREADABLE, screen.playlist.getItem(4).url);
        trackInfo(4);
        assertUnableToast();
    }

    @Test
    public void onlyAFailedStatisticsPageIsKept() {
        // The listener is called directly, with no dialog or fetch involved.
        ResolvedSourceListener listener = new ResolvedSourceListener(screen, screen.playlist.getItem(2));
        // A 404 answer leaves nothing stored.
        listener.onError("http://127.0.0.1:8631/7.html", 404);
        assertEquals(null, screen.lastBadPageUrl);
        // The two calls use different ports, so the stored URL shows that only this second error
        // with code -3 was kept.
        listener.onError("http://127.0.0.1:8632/7.html", -3);
        assertEquals("http://127.0.0.1:8632/7.html", screen.lastBadPageUrl);
    }
}
