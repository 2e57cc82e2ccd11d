package com.mivorio.dev628627.app649760;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The station screen that Radio184083's track-info helpers report to: it fills and shows the
 * audio_track_info dialog (2) and its wait dialog (3).
 */
public class Radio184083 extends MivorioActivity {

    private static MivorioActivity.ParentReachabilityChecker parentHelper = new MivorioActivity.ParentReachabilityChecker();

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** The statistics page that last failed; it is not asked again. */
    volatile String lastBadPageUrl;
    private View trackInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio184083_activity_title);
    }

    /** Shows the item's info with the statistics of its resolved stream. */
    void showTrackInfo(AudioItem item, MediaSource source) {
        removeDialog(3);
        String newLine = System.getProperty("line.separator");
        trackInfoTitle = source.getSongTitle().length() > 0 ? item.title + newLine + newLine + source.getSongTitle() : item.title;
        trackInfoShoutcast = getString(source.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newLine + getString(R.string.metadata_current_listeners, source.currentListeners, source.uniqueListeners)
                + newLine + getString(R.string.metadata_peak_listeners, source.peakListeners)
                + newLine + getString(R.string.metadata_max_listeners, source.maxListeners)
                + newLine + getString(R.string.metadata_bitrate, source.bitrate);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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
            trackInfoView.scrollTo(0, 0);
        }
    }

    /** Puts the track info into the dialog's views; a section without text is hidden. */
    void prepareTrackInfoViews() {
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
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed).create();
        } else if (id == 3) {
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
            prepareTrackInfoViews();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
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
