package com.mivorio.dev628627.app649760;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Starts the app the way a user does, with Robolectric as its host (tools/start.sh runs it): each
 * launcher entry is started, its first track played for two seconds where the screen plays, and
 * what the screen shows is printed; where Robolectric can draw, a PNG of each screen goes to
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        boolean draws = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;
        for (String name : host.launcherActivities()) {
            MivorioActivity screen = host.launch(Class.forName(name).asSubclass(MivorioActivity.class)).get();
            View root = screen.getWindow().getDecorView();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // A screen without player controls plays nothing, so its rows are only shown.
            boolean plays = screen.findViewById(R.id.play) != null;
            if (plays) {
                list.getChildAt(0).performClick();
                host.play(2000);
            }
            System.out.println("== " + name + ": " + screen.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println((row.isSelected() ? " > " : "   ") + text(row, android.R.id.text1) + " - " + text(row, android.R.id.text2));
            }
            if (plays) {
                System.out.println("   now playing: " + text(root, R.id.track_title) + " at " + text(root, R.id.time_current)
                        + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : " [play]"));
            }
            if (draws) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File("target/screens/" + name.substring(name.lastIndexOf('.') + 1) + ".png");
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("   picture: " + png);
            } else {
                System.out.println("   (no picture: Robolectric draws only in its native graphics mode, which this machine lacks)");
            }
            host.audio.release();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
