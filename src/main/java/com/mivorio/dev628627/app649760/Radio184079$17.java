package com.mivorio.dev628627.app649760;

/**
 * Fallback when the asset descriptor could not be read: shows only the item's own title and
 * description.
 */
final class Radio184079$17 implements Runnable {
    Radio184079$17(final Radio184079 radio, final AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    private final Radio184079 owner;
    private final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio184079.access$4900(owner);
        Radio184079.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from a previous track never
        // show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio184079.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
