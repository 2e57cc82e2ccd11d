package com.mivorio.dev628627.app649760;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets up the content and its Toolbar, hands the toolbar's colours to
 * the screen once it is built, adds the app-wide Preferences item, goes Up to a reachable parent
 * screen and keeps the analytics session.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Class names of the parent screens, used for Up navigation. */
    public abstract String[] getParentClassNamesArray();

    /** Whether a parent screen exists to go Up to. */
    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /** Whether the screen's layout has a Toolbar (R.id.toolbar) to use as its action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the screen is built, with the toolbar's colour and its text colour; -1 for either
     * means none is known and the screen takes its colours from its theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Finds out once per key whether one of the screen's parent classes exists.
     */
    public static class ParentReachabilityChecker {
        private final Map<String, Boolean> reachable = new HashMap<>();

        public boolean isReachable(MivorioActivity activity, String key) {
            Boolean known = reachable.get(key);
            if (known == null) {
                known = parentClass(activity) != null;
                reachable.put(key, known);
            }
            return known;
        }
    }

    static Class<?> parentClass(MivorioActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        boolean known = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        onToolbarSwatchReady(known ? primary.data : -1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this, getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
        Analytics.endSession(this);
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** Inflation ends here; with addAppItems the app-wide Preferences item is added. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        if (addAppItems) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, parentClass(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
