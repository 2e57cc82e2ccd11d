package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.widget.Toast;

public class Market123848 {
    
        public void runIntent(Context context) {
    String sublink = context.getApplicationContext().getResources().getString(R.string.Market123848_sublink);
    if (StoreUtils.isAmazonBuild()) {
        String pkgName = StoreUtils.extractPackageName(sublink);
        // An empty package name shows a toast instead of opening the store.
        if (pkgName.length() > 0) {
            String amznUri = "amzn://apps/" + pkgName;
            String webUri = "http://www.amazon.com/gp/mas/dl/" + pkgName;
            StoreUtils.openUri(context, amznUri, webUri);

            Analytics.trackEvent("Market", amznUri, null);
            Analytics.trackEventDetail("Market", "Amazon", null);

            Analytics.commitEvents();
        } else {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    } else if (StoreUtils.isSamsungBuild()) {
        String pkgName = StoreUtils.getSamsungAppsUri(context, sublink);
        // A null or empty Samsung URI does nothing and shows no message.
        if (pkgName!=null && !pkgName.equals("")) {
            StoreUtils.openUri(context, pkgName, pkgName);

            Analytics.trackEvent("Market", pkgName, null);
            Analytics.trackEventDetail("Market", "Samsung Apps", null);

            Analytics.commitEvents();
        }
    } else {
        String gpUri = "market://"+sublink;
        String webUri;
        // App and developer links use the /store/apps/ web path; other sublinks use /store/.
        if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
            webUri = "http://play.google.com/store/apps/"+sublink;
        } else {
            webUri = "http://play.google.com/store/"+sublink;
        }
        StoreUtils.openUri(context, gpUri, webUri);

        Analytics.trackEvent("Market", gpUri, null);
        Analytics.trackEventDetail("Market", "Google Play", null);

        Analytics.commitEvents();
    }
    // Runs on every branch, including those where nothing was opened or tracked.
    Analytics.endEvent("Market");
    Analytics.dispatch();
    }
    }
