/*
 * Keeps one CacheItem per source url, in insertion order, and answers the CacheClient queries over
 * it. Getters never add entries and answer an unknown url with defaults; every setter creates the
 * entry first. write and read share one binary layout, which serves both the index file (through
 * AudioCacheSaver and AudioCacheLoader) and the Parcel, so a change to one side must be made to
 * the other.
 */
package com.mivorio.dev628627.app649760;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem per source url, with the files in the app's cache directory (which
 * Android gives the app as java.io.tmpdir). Tells its StatusListener of every change of state.
 */
public class AudioCacheMap implements CacheClient, Parcelable {
    /**
     * One shared instance; its setters change it for every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps insertion order, so write emits entries in the order they were added
     * and read rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * This is not carried by write or by the Parcel, so a map that is read or unparcelled has no
     * listener until one is set.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        return containsItem(url) && items.get(url).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String url) {
        return containsItem(url) ? items.get(url).state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getFilePath(String url) {
        return containsItem(url) ? items.get(url).path : "";
    }

    @Override
    public String getTempPath(String url) {
        // With no entry, getFilePath gives "" and this gives just ".part".
        return getFilePath(url) + ".part";
    }

    /** A new file name in the cache directory for url; the file itself is not created. */
    @Override
    public String createFilePath(String url) {
        // Example: a url whose hashCode is 6969 gives "1b39", and a negative hash gives eight hex
        // digits. If "1b39" exists, the loop tries "1b39-1", then "1b39-2", and so on. Nothing is
        // created, so two calls made before either file is written can return the same path.
        String name = Integer.toHexString(url.hashCode());
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), name + "-" + i);
        }
        return file.getAbsolutePath();
    }

    @Override
    public CacheItem getItem(String url) {
        return containsItem(url) ? items.get(url) : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        File directory = new File(System.getProperty("java.io.tmpdir"), "audio");
        // The result of mkdirs is not checked; the path is returned even if the directory could
        // not be made.
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheItem.CacheState status) {
        CacheItem item = item(url);
        // The listener hears only real changes: setting the same state twice calls it once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    @Override
    public void setPath(String url, String path) {
        item(url).path = path;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    /** Writes the index to a cache file. */
    void write(DataOutputStream out) throws IOException {
        // The layout is the entry count, then for each entry the url, state name, path, downloaded
        // flag and progress. writeUTF and name() need a non-null path and state.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    /** Reads an index that write wrote. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map. A url seen twice reuses its entry, so the
        // later values win.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            // valueOf throws IllegalArgumentException for a name that matches no CacheState.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the index as write puts it in a file. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // An IOException here, such as one from a string too long for writeUTF, becomes
            // unchecked because writeToParcel cannot throw it.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
