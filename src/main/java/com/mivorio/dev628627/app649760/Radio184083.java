/*
 * Asks Radio184083_PlaylistManager, a started service, to load the saved list file, and listens
 * for its broadcasts while the screen is started. A loaded or expanded list fills the
 * RecyclerView, while a not-loaded reply has the service expand the list from the station's four
 * resource arrays. On stop, the screen hands its playlist back to the manager and asks it to save,
 * unless the manager is already saving or expanding. A row's context menu starts a track-info
 * lookup: the wait dialog opens first, then a background task reads stream statistics or file tags
 * and passes the result to helper classes built with this screen. The trackInfo fields,
 * prepareTrackInfoViews and showTrackInfo supply what dialog 2 displays.
 */
package com.mivorio.dev628627.app649760;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The station screen that Radio184083's track-info helpers report to: it shows the station's
 * playlist, kept by Radio184083_PlaylistManager, and gives a row's track info through those
 * helpers in the audio_track_info dialog (2) after its wait dialog (3). It plays nothing.
 */
public class Radio184083 extends MivorioActivity
        implements AudioListAdapter.TrackClickListener, AudioListAdapter.OnTrackMenuListener {

    /**
     * Prefix of the manager's action and broadcast names; action.LOAD, action.EXPAND, action.SAVE
     * and the broadcast.* names are appended to it.
     */
    private static final String MANAGER = "com.mivorio.dev628627.app649760.Radio184083.PlaylistManager.";
    /**
     * Prefix of every extra key sent to the manager.
     */
    private static final String EXTRA = "com.mivorio.dev628627.app649760.PlaylistManager.extra.";
    /**
     * Private file named by the LOAD, EXPAND and SAVE requests alike, so all three work on the
     * same saved list.
     */
    private static final String FILENAME = "Radio184083_playlist.json";

    /**
     * Static, so the parent class lookup under the key "material" runs once per process and is
     * shared by every instance of this screen.
     */
    private static MivorioActivity.ParentReachabilityChecker parentHelper = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Texts of the track-info dialog's sections; prepareTrackInfoViews hides any section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when a result is shown in dialog 2 and cleared by that dialog's OK button.
     */
    boolean showingTrackInfo;
    /** The statistics page that last failed; it is not asked again. */
    volatile String lastBadPageUrl;
    /**
     * Inflated once, in onCreateDialog(2); it stays null until then, which is why
     * prepareTrackInfoViews and setTrackInfoVisible check it.
     */
    private View trackInfoView;
    private RecyclerView recyclerView;
    /**
     * Null until the manager reports a loaded or expanded list; the context menu and onStop do
     * nothing with it while it is null.
     */
    Playlist playlist;

    /** Shows the list that the playlist manager loaded or expanded, and expands one not loaded. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The broadcast only signals that the list is ready; the list itself is read
                // through the manager's static getter.
                playlist = Radio184083_PlaylistManager.getCurrentPlaylist();
                // A new adapter is set for each report, with this screen as both its click
                // listener and its menu listener.
                recyclerView.setAdapter(new AudioListAdapter(Radio184083.this, Radio184083.this, Radio184083.this,
                        playlist, R.layout.audio_list_row_radio184083));
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls setContentView, so the recycler exists before findViewById below.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio184083_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A saved list up to a day old is used; an older or missing one is expanded anew.
        startService(new Intent(MANAGER + "action.LOAD", null, this, Radio184083_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
    }

    /** Has the manager build the station's list from its resources and save it. */
    private void expandPlaylist() {
        // A builder given no tracks builds an empty playlist that carries only the station id; it
        // is registered as current before the expand request is sent.
        Radio184083_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("Radio184083/radio_playlist_649760_628627_184083", null).build());
        // The four arrays are parallel, indexed by track. FILENAME is the same file that
        // action.LOAD reads.
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Radio184083_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio184083_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio184083_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio184083_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio184083_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so a broadcast sent while
        // the screen is stopped is not seen.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Unregistered first, so no broadcast replaces the list while it is being handed back.
        unregisterReceiver(playlistReceiver);
        // Skipped while the manager is saving or expanding, so this request does not run over a
        // job still in progress.
        if (playlist != null && !Radio184083_PlaylistManager.isSavingOrExpanding(this)) {
            Radio184083_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(MANAGER + "action.SAVE", null, this, Radio184083_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", FILENAME));
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // true adds the app-wide Preferences item.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /** This screen plays nothing, so a tap on a row does nothing. */
    @Override
    public void onTrackClick(int position) {
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // The row position doubles as the menu item id, and group 6 marks the item for
        // onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items of other groups, and positions that are no longer valid because the list changed
        // since the menu opened, go to the superclass.
        if (menuItem.getGroupId() != 6 || playlist == null || !playlist.isValidIndex(menuItem.getItemId())) {
            return super.onContextItemSelected(menuItem);
        }
        // The wait dialog opens before the lookup starts; showTrackInfo removes it with
        // removeDialog(3).
        showDialog(3);
        getTrackInfo(playlist.getItem(menuItem.getItemId()));
        return true;
    }

    /**
     * A live item's statistics page is read, unless it failed before; an asset's or a remote
     * file's tags are read. Each result ends in one of the track-info helpers.
     */
    private void getTrackInfo(final AudioItem item) {
        // Only live items go the statistics route; every other item has its tags read.
        if (item.type.isLive()) {
            // A null page means no statistics url could be made from item.url.
            final String page = ShoutcastInfoTask.statisticsPage(item.url);
            // A page equal to lastBadPageUrl gets the unable message at once, without a request.
            if (page == null || page.equals(lastBadPageUrl)) {
                new UnableInfoRunnable(this).run();
                return;
            }
            final ResolvedSourceListener listener = new ResolvedSourceListener(this, item);
            // A null info counts as a failure: the page is reported to the listener with -1 and
            // the unable message runs.
            new ShoutcastInfoTask(new ShoutcastInfoCallback() {
                @Override
                public void handleShoutcastInfo(ShoutcastInfo info) {
                    if (info != null) {
                        // Copies the statistics into a MediaSource, the type the listener takes.
                        listener.onMediaSource(new MediaSource(info));
                    } else {
                        listener.onError(page, -1);
                        new UnableInfoRunnable(Radio184083.this).run();
                    }
                }
            }).execute(item.url);
            return;
        }
        // An asset whose tags cannot be read still shows what the item says; a remote file does not.
        RemoteAssetCallback callback = new RemoteAssetCallback() {
            @Override
            public void handleAssetData(Cancellable task, int resultType, Object data) {
                // Result type 0 passes the data on as tags. An asset's result is passed on
                // whatever its type, so its metadata may be null and the item's own fields are
                // shown instead.
                if (resultType == 0 || item.isAsset()) {
                    new MetadataInfoCallback(Radio184083.this, item).onInfoLoaded((TrackMetadata) data);
                } else {
                    new UnableInfoRunnable(Radio184083.this).run();
                }
            }
        };
        // A remote file is looked up by its url.
        if (!item.isAsset()) {
            new RemoteTrackInfoTask(callback).execute(item.url);
            return;
        }
        try {
            // openFd fails with an IOException for an asset that is missing or stored compressed;
            // that case ends in the error helper instead.
            new AssetInfoTask(callback).execute(getAssets().openFd(item.assetPath(playlist.folder)));
        } catch (IOException e) {
            new ErrorInfoRunnable(this, item).run();
        }
    }

    /** Shows the item's info with the statistics of its resolved stream. */
    void showTrackInfo(AudioItem item, MediaSource source) {
        // The wait dialog is removed before the result dialog opens.
        removeDialog(3);
        String newLine = System.getProperty("line.separator");
        // With a song title, such as item "Radio" and song "X", the title reads "Radio", a blank
        // line, then "X"; with an empty song title it is just the item title.
        trackInfoTitle = source.getSongTitle().length() > 0 ? item.title + newLine + newLine + source.getSongTitle() : item.title;
        // Five lines: online or offline status, current and unique listeners, peak, maximum and
        // bitrate.
        trackInfoShoutcast = getString(source.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newLine + getString(R.string.metadata_current_listeners, source.currentListeners, source.uniqueListeners)
                + newLine + getString(R.string.metadata_peak_listeners, source.peakListeners)
                + newLine + getString(R.string.metadata_max_listeners, source.maxListeners)
                + newLine + getString(R.string.metadata_bitrate, source.bitrate);
        // Cleared so that tags from an earlier file are not shown for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // Fills the views now if the dialog already exists; showDialog(2) fills them again through
        // onPrepareDialog.
        prepareTrackInfoViews();
        showingTrackInfo = true;
        setTrackInfoVisible();
        showDialog(2);
    }

    /** This screen has no refresh action, so no spinner is left to hide. */
    void hideRefreshProgress() {
    }

    /** A new result opens at the top of the dialog. */
    void setTrackInfoVisible() {
        if (trackInfoView != null) {
            // The dialog's view is reused between shows and would otherwise keep its last scroll
            // position.
            trackInfoView.scrollTo(0, 0);
        }
    }

    /** Puts the track info into the dialog's views; a section without text is hidden. */
    void prepareTrackInfoViews() {
        // There are no views before dialog 2 is first created; onPrepareDialog fills them once it
        // exists.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                ? getString(R.string.track_has_no_title) : trackInfoTitle);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showSection(int heading, int line, int text, String value) {
        // Null and empty text both hide the section's heading, its line and its text view.
        int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Inflated without a parent, because the AlertDialog supplies the container.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the OK button clears the flag.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed).create();
        } else if (id == 3) {
            // Indeterminate, because the lookups report no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is created once and then reused, so its views are refreshed from the fields
            // on every show.
            prepareTrackInfoViews();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names; MivorioActivity.parentClass uses the first one that loads.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The answer is cached in the static checker under "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
