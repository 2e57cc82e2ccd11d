package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The flag is static, so it is reset after every test to keep test order from mattering.
     */
    @After
    public void googlePlayBuild() {
        StoreUtils.amazonBuild = false;
    }

    /**
     * The two helper types are handled separately by instanceof, since the test uses no type they
     * share.
     */
    private void run(Object market) {
        if (market instanceof Market123848) {
            ((Market123848) market).runIntent(screen);
        } else {
            ((Market123850) market).runIntent(screen);
        }
    }

    private Uri opened() {
        return shadowOf(screen).getNextStartedActivity().getData();
    }

    @Test
    public void theStorePageOpensInTheStoreAppOrElseOnTheWeb() {
        for (Object market : new Object[] {new Market123848(), new Market123850()}) {
            run(market);
            assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev628627.app649760", opened().toString());
        }
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Main";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivorio.dev628627.app649760")), store);
        for (Object market : new Object[] {new Market123848(), new Market123850()}) {
            run(market);
            assertEquals("market://details?id=com.mivorio.dev628627.app649760", opened().toString());
        }
    }

    @Test
    public void anAmazonBuildOpensTheAmazonPage() {
        StoreUtils.amazonBuild = true;
        run(new Market123848());
        assertEquals("http://www.amazon.com/gp/mas/dl/com.mivorio.dev628627.app649760", opened().toString());
        // A path with no package id gives an empty package name.
        assertEquals("", StoreUtils.extractPackageName("collection/editors_choice"));
    }
}
