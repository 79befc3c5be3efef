package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its cursor, repeat and shuffle modes.
 *
 * The id is the owning screen's class name, '#', then the asset folder (for example
 * "...Audio325045#Audio325045/playlist_0"), so a playlist rebuilt from only its id and title keeps
 * both.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** END_OF_TRACK stays on the track under ONE_TRACK; MANUAL always moves on. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    private static final String TYPE_PLAYLIST = "playlist";

    /**
     * The application context, kept for the managers' expanders, which are built without one and
     * still read packaged playlist files. A screen's expander or a loader always sets it first.
     */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String audioFolder;
    /** Class name of the screen that owns this playlist; the playback notification opens it. */
    public String ownerClass;
    public String description;
    public String info;
    public String author;
    public String image;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** Play order while shuffled: the track indexes, the current one first. */
    private int[] order;

    private static void keepContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when the arrays hold a playlist file that a playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TYPE_PLAYLIST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Nothing needs preparing before a merge. */
    public static void prepareMerge() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), possibly another copy of it; false for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isSame(Object other) {
        return this == other;
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        Random random = new Random();
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** Where the current track stands in the play order; -1 for none. */
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves the cursor to the next track in play order. Past the last one it wraps under
     * ALL_TRACKS; otherwise it stays and returns false, the end of the list.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves the cursor back in play order; before the first track it wraps under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    /** Builds a playlist from the resource arrays, expanding the packaged playlist files among them. */
    public static class PlaylistExpander {

        private static final int IDLE = 0;
        private static final int STARTED = 1;
        private static final int RUNNING = 2;

        /** The asset folder, for example "Audio325045/playlist_0". */
        public String name;
        /** Class name of the owning screen. */
        public String playlistId;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String info;
        public String author;
        public String image;

        private String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean cancelled;
        private volatile int state = IDLE;

        public PlaylistExpander(Context context) {
            keepContext(context);
        }

        /** Takes the owner and the asset folder back out of the id. */
        public PlaylistExpander(String id, String title) {
            int split = id.indexOf('#');
            this.playlistId = id.substring(0, Math.max(split, 0));
            this.name = id.substring(split + 1);
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            keepContext(context);
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** The four arrays run in parallel, one entry per track or playlist file. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            state = STARTED;
            return this;
        }

        /** Null when cancelled or when a playlist file cannot be read. */
        public Playlist build() {
            state = RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.id = playlistId + "#" + name;
                playlist.ownerClass = playlistId;
                playlist.audioFolder = name;
                playlist.title = title;
                playlist.description = description;
                playlist.info = info;
                playlist.author = author;
                playlist.image = image;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                for (int i = 0; files != null && i < files.length; i++) {
                    if (cancelled) {
                        return null;
                    }
                    if (!TYPE_PLAYLIST.equals(types[i])) {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.Source.fromType(types[i])));
                    } else if (!readPlaylistFile(playlist.items, files[i])) {
                        return null;
                    }
                }
                if (!playlist.items.isEmpty()) {
                    playlist.currentIndex = 0;
                }
                return playlist;
            } finally {
                state = IDLE;
            }
        }

        /** Adds the tracks an M3U file in the asset folder lists, titled by its #EXTINF lines. */
        private boolean readPlaylistFile(List<AudioItem> items, String file) {
            Context context = appContext;
            if (context == null) {
                return false;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(name + "/" + file), "UTF-8"))) {
                String trackTitle = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        trackTitle = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(line, trackTitle != null ? trackTitle : line, null,
                                line.contains("://") ? AudioItem.Source.URL : AudioItem.Source.ASSET));
                        trackTitle = null;
                    }
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /** Safe to call from another thread while build() runs. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Tracks are set and build() has not begun. */
        public boolean isStarted() {
            return state == STARTED;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /** Saves a playlist with its save time as a JSON file in the app's private files, and reads it back. */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCELLED }

        /** Set from the main thread; a read in progress stops and gives no playlist. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was saved, in epoch ms. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject content;
        private boolean error;
        private volatile boolean reading;
        private volatile boolean writing;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /** The file was read but its content is not a saved playlist. */
        public boolean hasError() {
            return error;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        /** Reads the file and its timestamp; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            keepContext(context);
            reading = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                content = new JSONObject(bytes.toString("UTF-8"));
                timestamp = content.getLong("timestamp");
            } catch (JSONException e) {
                error = true;
            } finally {
                reading = false;
            }
        }

        /** The playlist of the opened file; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            reading = true;
            try {
                JSONObject json = content.getJSONObject("playlist");
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.audioFolder = json.optString("audioFolder", null);
                result.ownerClass = json.optString("ownerClass", null);
                result.description = json.optString("description", null);
                result.info = json.optString("info", null);
                result.author = json.optString("author", null);
                result.image = json.optString("image", null);
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                reading = false;
            }
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException {
            keepContext(context);
            writing = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("audioFolder", playlist.audioFolder).put("ownerClass", playlist.ownerClass)
                        .put("description", playlist.description).put("info", playlist.info)
                        .put("author", playlist.author).put("image", playlist.image)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                JSONObject root = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", json);
                out.write(root.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }
    }
}
