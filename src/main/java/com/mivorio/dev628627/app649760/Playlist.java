package com.mivorio.dev628627.app649760;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A station's list of tracks with a current position, repeat and shuffle modes, and the metadata
 * that its playlist file keeps.
 */
public class Playlist {

    public enum PlaylistSource { AUTOMATIC, USER }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: a user's skip, or the end of the track that was playing. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** Asset subfolder of the asset tracks; null or empty when their urls are full asset paths. */
    public String folder;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The audio service's state for this playlist, as a screen last saw it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public static void ensureInitialized() {
        // Playlists hold no shared state that needs setting up before they are compared.
    }

    /**
     * A station's playlist is expandable when one of its tracks is a remote list that must be
     * fetched before its tracks are known; such playlists are built by the playlist manager.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        int files = res.getStringArray(filesArrayRes).length;
        for (int i = 0; i < types.length && i < files; i++) {
            if (AudioItem.MediaType.fromName(types[i]) == AudioItem.MediaType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (Equality.equal(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Equal as equals says: the same playlist object. */
    public boolean isEqualTo(Object other) {
        return equals(other);
    }

    /** The same playlist: the same id, whatever its position or modes. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && Equality.equal(id, other.id);
    }

    /**
     * Moves to the next track: a random other one when shuffling; past the end it wraps only when
     * repeating all tracks, and at the end of a track repeating one track stays on it. Returns
     * false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            next = (currentIndex + 1 + (int) (Math.random() * (items.size() - 1))) % items.size();
        } else {
            next = currentIndex + 1;
        }
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track, wrapping to the last one only when repeating all tracks. */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel string arrays of a station (track files, titles,
     * descriptions and types). Tracks of type playlist are remote m3u lists: addTracks fetches each
     * and adds the tracks that it names, so it must run off the main thread.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String folder;
        /** Class name of the screen that owns the playlist. */
        public String className;
        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.MediaType type = AudioItem.MediaType.fromName(trackTypes[i]);
                if (type == AudioItem.MediaType.PLAYLIST) {
                    expandList(files[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            running = false;
            finished = true;
            return this;
        }

        /** Adds each entry of the m3u list at url; an #EXTINF line gives the title of the next entry. */
        private void expandList(String url, String description) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
                String title = null;
                for (String line; (line = in.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(new URL(url), line).toString(),
                                title != null ? title : line, description, AudioItem.MediaType.FILE));
                        title = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        /** The playlist, or null when a list could not be fetched or the build was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.folder = folder;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes one playlist as JSON in the app's private files, with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum CancelState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile CancelState cancelState = CancelState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            if (cancelState == CancelState.CANCELLED) {
                return;
            }
            cancelState = CancelState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.append(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
                cancelState = CancelState.FAILED;
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                cancelState = CancelState.FAILED;
                throw new IOException(e);
            }
            finish();
        }

        /** The playlist that open read. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (playlist == null && json != null) {
                try {
                    Playlist p = new Playlist();
                    p.id = json.optString("id", null);
                    p.name = json.optString("name", null);
                    p.description = json.optString("description", null);
                    p.author = json.optString("author", null);
                    p.imageUrl = json.optString("imageUrl", null);
                    p.link = json.optString("link", null);
                    p.folder = json.optString("folder", null);
                    if (json.has("source")) {
                        p.source = PlaylistSource.valueOf(json.getString("source"));
                    }
                    p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    JSONArray array = json.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                                o.optString("description", null), AudioItem.MediaType.valueOf(o.getString("type")));
                        item.artist = o.optString("artist", null);
                        item.album = o.optString("album", null);
                        item.year = o.optString("year", null);
                        p.items.add(item);
                    }
                    p.currentIndex = json.optInt("currentIndex", -1);
                    playlist = p;
                } catch (IllegalArgumentException | JSONException e) {
                    cancelState = CancelState.FAILED;
                    throw new IOException(e);
                }
            }
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            cancelState = CancelState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                o.put("folder", playlist.folder);
                if (playlist.source != null) {
                    o.put("source", playlist.source.name());
                }
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", array);
                try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                    out.write(o.toString());
                }
            } catch (JSONException e) {
                cancelState = CancelState.FAILED;
                throw new IOException(e);
            }
            finish();
        }

        private void finish() {
            if (cancelState == CancelState.RUNNING) {
                cancelState = CancelState.DONE;
            }
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean isFailed() {
            return cancelState == CancelState.FAILED;
        }

        public boolean isPending() {
            return cancelState == CancelState.PENDING;
        }

        public boolean isRunning() {
            return cancelState == CancelState.RUNNING;
        }
    }
}
