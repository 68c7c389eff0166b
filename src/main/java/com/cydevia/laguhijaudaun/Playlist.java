/*
 * Holds AudioItems with the list's metadata and play position, and steps through them in list
 * order or, when shuffled, in shuffleOrder, which maps play positions to list indexes. next and
 * previous turn the current index into a position, step, apply the repeat mode and turn the
 * position back into an index. PlaylistLoader reads the JSON that the Playlist constructor parses
 * and writes it through toJson; PlaylistExpander builds a Playlist from parallel arrays and can be
 * cancelled from another thread.
 */
package com.cydevia.laguhijaudaun;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order (current index, repeat and shuffle modes, shuffle order)
 * and the state saved with it. PlaylistExpander builds one from the track arrays, PlaylistLoader
 * reads and writes one as JSON.
 */
public class Playlist {

    /**
     * OFF stops at the end, ONE_TRACK replays a finished track, ALL_TRACKS wraps in both
     * directions.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RefreshMode { AUTOMATIC }

    enum AdvanceReason { MANUAL, COMPLETED }

    String playlistId;
    String path;
    String folder;
    String root;
    String title;
    String sortOrder;
    String options;
    String source;
    long lastUpdated;
    RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Null and empty both give size 0.
     */
    List<AudioItem> items;
    /**
     * Position p plays items[shuffleOrder[p]]; used only in SHUFFLE mode and when its length
     * equals size().
     */
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** A playlist from a loader that has reached LOADED. */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        // lastUpdated, refreshMode, repeatMode, shuffleMode and playerState are required; a
        // missing one or an unknown enum name becomes an IOException below. Absent text fields
        // become null.
        try {
            JSONObject json = loader.json;
            playlistId = json.optString("playlistId", null);
            path = json.optString("path", null);
            folder = json.optString("folder", null);
            root = json.optString("root", null);
            title = json.optString("title", null);
            sortOrder = json.optString("sortOrder", null);
            options = json.optString("options", null);
            source = json.optString("source", null);
            lastUpdated = json.getLong("lastUpdated");
            refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray jsonItems = json.optJSONArray("items");
            if (jsonItems != null) {
                items = new ArrayList<>(jsonItems.length());
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    // Absent item text fields become "", not null; only uri keeps null.
                    AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title"),
                            jsonItem.optString("description"), AudioItem.TrackType.valueOf(jsonItem.getString("type")));
                    item.artist = jsonItem.optString("artist");
                    item.album = jsonItem.optString("album");
                    item.year = jsonItem.optString("year");
                    items.add(item);
                }
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            // A missing index gives -1; a stored one is taken as it is, without a check against
            // the item count.
            currentIndex = json.optInt("currentIndex", -1);
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf on an unknown enum name.
            throw new IOException("Not a playlist: " + e.getMessage(), e);
        }
    }

    /**
     * JSONObject.put with a null value drops the key, so null fields are absent in the file and
     * read back as null, or as "" for item text.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId).put("path", path).put("folder", folder).put("root", root)
                .put("title", title).put("sortOrder", sortOrder).put("options", options).put("source", source)
                .put("lastUpdated", lastUpdated).put("refreshMode", refreshMode.name())
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("playerState", playerState.name()).put("currentIndex", currentIndex);
        if (items != null) {
            JSONArray jsonItems = new JSONArray();
            for (AudioItem item : items) {
                jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            json.put("items", jsonItems);
        }
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Read from a boolean resource, so it can differ per resource configuration.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /** Playlists keep no shared state, so there is nothing to check before they are compared. */
    static void validate() {
    }

    /** The same list (by id), whatever its contents now. */
    boolean matches(Playlist other) {
        // Compares ids only; lists without an id never match, not even themselves.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // False for -1, so a list with no current track matches no index.
        return isValidIndex(index) && index == currentIndex;
    }

    /** An index outside the list leaves no current track. */
    void setCurrentIndex(int index) {
        // E.g. with 5 items, 7 or -3 clear the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    private boolean isShuffled() {
        // The size check keeps an order from a list of another size from being used; list order
        // applies instead.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /** Where an index stands in the play order; -1 for no index. */
    private int orderPosition(int index) {
        // indexOf is linear in the list size. -1 maps to -1 in both modes, so next then lands on
        // position 0.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Inverse of orderPosition: position p plays shuffleOrder[p] when shuffled, index p otherwise.
     */
    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. A finished track is played again with ONE_TRACK;
     * past the last track the list starts again with ALL_TRACKS. Returns false, leaving the index
     * as it is, at the end of the list otherwise.
     */
    boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK holds the index only after a track finishes; a MANUAL skip moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition(currentIndex) + 1;
        // E.g. shuffleOrder [2,0,1] with current 1: position 2+1=3 passes the end, so ALL_TRACKS
        // wraps to position 0, index 2, and other modes return false.
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; the first track stays unless ALL_TRACKS wraps. */
    void previous() {
        if (size() == 0) {
            return;
        }
        // From no current track (-1) this is -2, which leads to the first track, or the last with
        // ALL_TRACKS.
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            // Without ALL_TRACKS the first track of the play order stays current.
            position = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /** A new random play order that starts with the current track. */
    void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses the default random source, so each call gives a new order.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove(Object) apply, removing by value instead of by
            // position; moving the current track to the front keeps it at position 0.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // The mode is not changed here; the order is used only once shuffleMode is SHUFFLE.
        shuffleOrder = order;
    }

    /** Reads and writes a playlist as JSON in the app's files. */
    static class PlaylistLoader {
        /**
         * LOADING and PARSING while load runs, LOADED when it succeeds; CANCELLED set from outside
         * stops a running load at its next check.
         */
        enum LoadState { LOADING, PARSING, LOADED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen by the loading thread.
         */
        volatile LoadState loadState;
        /** When the list was built (its lastUpdated time), in ms since the epoch. */
        long loadedAt;
        /**
         * Read by the Playlist constructor; null until a load parses successfully.
         */
        private JSONObject json;
        /**
         * The playlist that save writes.
         */
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String filename) throws IOException {
            loadState = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the read within one 8 KiB buffer.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns without parsing, leaving json as it was.
            if (isCancelled()) {
                return;
            }
            loadState = LoadState.PARSING;
            try {
                // Decoded as UTF-8, the encoding save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without lastUpdated is rejected as not a playlist.
                loadedAt = json.getLong("lastUpdated");
            } catch (JSONException e) {
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
            // A cancel that came during parsing keeps the state at CANCELLED even though json is
            // set.
            if (!isCancelled()) {
                loadState = LoadState.LOADED;
            }
        }

        /**
         * The bytes are built before the file is opened, so a JSON error leaves the old file as it
         * was; MODE_PRIVATE replaces an existing file.
         */
        void save(Context context, String filename) throws IOException {
            byte[] bytes;
            try {
                bytes = playlist.toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types), which must
     * be of one length. cancel() may come from another thread.
     */
    static class PlaylistExpander {
        /**
         * EXPANDING while expand runs, EXPANDED on success; CANCELLED makes expand return null at
         * its next check.
         */
        enum State { EXPANDING, EXPANDED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen by expand.
         */
        volatile State state;
        String id;
        String path;
        String folder;
        String root;
        String title;
        String sortOrder;
        String options;
        List<AudioItem> items;
        /**
         * Set by expand to the time of expansion and stored as the playlist's lastUpdated.
         */
        long timestamp;
        RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String folder) {
            this.id = playlistId;
            this.folder = folder;
        }

        /**
         * Keeps the array references; expand reads element i of each array for track i.
         */
        PlaylistExpander configure(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The expanded playlist; null when the arrays differ in length or the expander is cancelled. */
        Playlist expand() {
            // Checked on entry, before each track and at the end.
            if (isCancelled()) {
                return null;
            }
            state = State.EXPANDING;
            // Cleared first so a failed run keeps no items from an earlier one.
            items = null;
            // E.g. 3 files with 2 titles returns null, with state left at EXPANDING.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
                return null;
            }
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                // An unknown type name throws IllegalArgumentException out of expand.
                builder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                items.add(builder.build());
            }
            timestamp = System.currentTimeMillis();
            if (isCancelled()) {
                return null;
            }
            state = State.EXPANDED;
            return build();
        }

        /** The assets of a playlist lie in the folder of its path unless a folder is given. */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.path = path;
            // A given folder wins; otherwise "music/rock/list.json" gives "music/rock", and a path
            // without '/' or no path leaves folder null.
            playlist.folder = folder != null || path == null || path.indexOf('/') < 0 ? folder : path.substring(0, path.lastIndexOf('/'));
            playlist.root = root;
            playlist.title = title;
            playlist.sortOrder = sortOrder;
            playlist.options = options;
            // The list is shared, not copied.
            playlist.items = items;
            playlist.lastUpdated = timestamp;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Callable from any thread.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
