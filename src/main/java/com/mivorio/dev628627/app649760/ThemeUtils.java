package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from a theme that an attribute of the current theme names, such as toolbar_theme.
 */
public final class ThemeUtils {
    /** The style resource that attr names in context's theme; 0 when it names none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getTextColorOrDefault(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getTextColorOrDefault(Context themed, int fallback) {
        return getTextColorOrDefault(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColorOrDefault(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
