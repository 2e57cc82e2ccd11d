/*
 * Opens the store page for the link stored in resources, choosing one of three stores by build
 * type through StoreUtils, passing an app URI and a web fallback to StoreUtils.openUri, and
 * logging the choice to Analytics.
 */
package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.widget.Toast;

public class Market123848 {
    
        public void runIntent(Context context) {
    String sublink = context.getApplicationContext().getResources().getString(R.string.Market123848_sublink);
    if (StoreUtils.isAmazonBuild()) {
        String pkgName = StoreUtils.extractPackageName(sublink);
        // An empty package name shows a toast and opens nothing, though the generic Market event
        // below is still logged.
        if (pkgName.length() > 0) {
            String amznUri = "amzn://apps/" + pkgName;
            String webUri = "http://www.amazon.com/gp/mas/dl/" + pkgName;
            StoreUtils.openUri(context, amznUri, webUri);

            Analytics.logEvent("Market", amznUri, null);
            Analytics.logEvent("Market", "Amazon", null);

            Analytics.dispatch();
        } else {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    } else if (StoreUtils.isSamsungBuild()) {
        String pkgName = StoreUtils.getSamsungAppsUri(context, sublink);
        // A null or empty store URI skips opening silently, with no toast.
        if (pkgName!=null && !pkgName.equals("")) {
            StoreUtils.openUri(context, pkgName, pkgName);

            Analytics.logEvent("Market", pkgName, null);
            Analytics.logEvent("Market", "Samsung Apps", null);

            Analytics.dispatch();
        }
    } else {
        String gpUri = "market://"+sublink;
        String webUri;
        // details? and developer? links get the apps path segment; e.g. details?id=x gives a web
        // path ending in store/apps/details?id=x.
        if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
            webUri = "http://play.google.com/store/apps/"+sublink;
        } else {
            webUri = "http://play.google.com/store/"+sublink;
        }
        StoreUtils.openUri(context, gpUri, webUri);

        Analytics.logEvent("Market", gpUri, null);
        Analytics.logEvent("Market", "Google Play", null);

        Analytics.dispatch();
    }
    // Runs after every branch, including those that opened nothing.
    Analytics.logEvent("Market");
    Analytics.dispatch();
    }
    }
