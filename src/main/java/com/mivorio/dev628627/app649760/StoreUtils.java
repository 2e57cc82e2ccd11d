package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links: which store this build is for, and opening a store uri with a web fallback.
 */
public final class StoreUtils {
    /** This build is for Google Play: neither the Amazon nor the Samsung flavour. */
    static boolean amazonBuild = false;
    static boolean samsungBuild = false;

    public static boolean isAmazonBuild() {
        return amazonBuild;
    }

    public static boolean isSamsungBuild() {
        return samsungBuild;
    }

    /** The package named by a "details?id=..." sublink; "" when it names none. */
    public static String extractPackageName(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** The Samsung Apps uri of the sublink's package; "" when it names none. */
    public static String getSamsungAppsUri(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : "";
    }

    /** Opens uri, or fallback when no installed app handles uri. */
    public static void openUri(Context context, String uri, String fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
