package com.mivorio.dev628627.app649760;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Locale;

/**
 * One track of a playlist: where it plays from, what kind of media it is and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of media, named in the station's track types array: a packaged asset, a remote file, a
     * live stream, or a remote m3u list that expands into remote files.
     */
    public enum MediaType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        static MediaType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public MediaType type;

    public AudioItem(String url, String title, String description, MediaType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", MediaType.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    /** The same track: same source and title. */
    public boolean isSameItem(AudioItem other) {
        return other != null && Equality.equal(url, other.url) && Equality.equal(title, other.title);
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    /** The asset path of this item in its playlist's folder; with no folder, its url alone. */
    public String assetPath(String folder) {
        return folder == null || folder.length() == 0 ? url : folder + "/" + url;
    }

    /** A remote file can be downloaded into the cache; assets and live streams cannot. */
    public boolean isDownloadable() {
        return type == MediaType.FILE;
    }

    /** Only a remote item has a url that means something to whom it is shared with. */
    public boolean hasShareableUri() {
        return !isAsset() && url != null && url.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = MediaType.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
