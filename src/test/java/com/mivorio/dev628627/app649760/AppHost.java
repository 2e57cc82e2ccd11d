package com.mivorio.dev628627.app649760;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the Android system's and the device's part for the app under Robolectric: resolves the
 * launcher entries, connects bound services, hands started services their intents, decodes media
 * (every track a second long, the live stream ten minutes; the tones' tags) and lets the main
 * looper run.
 */
final class AppHost {
    static final String STREAM = "http://127.0.0.1:8631/stream";
    static final String UNREADABLE = "http://127.0.0.1:8631/files/bell.wav";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();

    AppHost() throws java.io.IOException {
        LocalRadioServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(source.equals(DataSource.toDataSource(STREAM)) ? 600000 : 1000, 0));
        // The tags that a device reads from the packaged tones, and a remote file it cannot read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String[] tone : new String[][] {{"radio/tone_a.wav", "Morning Tone"}, {"radio/tone_b.wav", "Evening Tone"}}) {
            String key;
            try (android.content.res.AssetFileDescriptor file = app.getAssets().openFd(tone[0])) {
                key = "asset@" + file.getStartOffset();
            }
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, tone[1]);
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        }
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(UNREADABLE), new IllegalArgumentException("unreadable"));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(AudioService.ACTION_START)));
    }

    /** The classes of the launcher entries, as a launcher finds them. */
    List<String> launcherActivities() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /** Starts a screen from its launcher entry and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Hands each started service its intent and runs the main looper until nothing is left. */
    void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
            return;
        }
        try {
            Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type, intent).create().get();
            // CANCEL is taken in onStartCommand; everything else on the service's worker thread,
            // which is run here on this thread so that the order stays the same.
            if (String.valueOf(intent.getAction()).endsWith(".action.CANCEL")) {
                service.onStartCommand(intent, 0, 1);
                return;
            }
            handle(service, intent);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new AssertionError("cannot run " + name, e);
        }
    }

    /** Runs an intent service's work on this thread, as its worker thread would. */
    static void handle(IntentService service, Intent intent) {
        try {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's list, laid out as on a phone's screen. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Long-presses a row and picks the entry of its context menu with that text. */
    void contextMenu(RecyclerView list, int position, String entry) {
        list.getChildAt(position).performLongClick();
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(entries.getChildAt(i), i, i);
            }
        }
    }

    /** The open dialog's view with that id, once the background fetch has delivered. */
    TextView dialogText(int id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog.findViewById(id);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog shows " + app.getResources().getResourceEntryName(id));
    }

    /** Lets time pass for the player, delivering what it sends. */
    void play(int millis) {
        settle();
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }
}
