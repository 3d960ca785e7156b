/*
 * Holds the tracks, play modes and current position of one list and computes the next or previous
 * track. Play order comes from shuffleOrder when it is a full permutation and from item order
 * otherwise. PlaylistExpander builds a fresh Playlist from resource arrays. PlaylistStore writes a
 * list as JSON with a save time and loads that JSON back, after which the PlaylistStore
 * constructor rebuilds the list. Both the expander and the store keep a volatile state, so another
 * thread can cancel a run in progress.
 */
package com.cyrevik.abuali_anasheeds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its play modes. The id names the list across rebuilds: a list
 * built from an activity's resources takes the activity's class name, and expanding or reloading
 * it keeps that id, so matches() finds the same list again.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationMode { AUTOMATIC }

    /**
     * MANUAL is a user's Next; AUTOMATIC is the end of a track, where ONE_TRACK repeats it.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One Random is shared by every playlist; ensureInitialized creates it lazily and only
     * shuffle() uses it.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String sourceId;
    public String activityClassName;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.PENDING;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes: position i plays items.get(shuffleOrder.get(i)). It is used
     * only in SHUFFLE mode and only while its size equals size().
     */
    public List<Integer> shuffleOrder;
    /**
     * Not written by PlaylistStore.save, so a rebuilt list starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no track has been chosen yet; advance and previous then start from the first
     * position in play order.
     */
    private int currentIndex = -1;

    /**
     * Left with the field defaults for PlaylistExpander.build to fill.
     */
    Playlist() {
    }

    /**
     * Rebuilds the list that a PlaylistStore has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // store.json stays null until load has parsed a file. Missing keys give null for the
        // list's strings, "" for a track's strings and the field default for enums. An enum name
        // that is not a constant makes valueOf throw IllegalArgumentException. Because org.json
        // drops keys put with a null value, a null title comes back as null on the list but as ""
        // on a track.
        JSONObject json = store.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        author = json.optString("author", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        sourceId = json.optString("sourceId", null);
        activityClassName = json.optString("activityClassName", null);
        folder = json.optString("folder", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        creationMode = CreationMode.valueOf(json.optString("creationMode", creationMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        expandState = PlaylistExpander.ExpandState.valueOf(
                json.optString("expandState", expandState.name()));
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = track.optString("title");
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            item.uri = track.optString("uri");
            item.description = track.optString("description");
            item.source = AudioItem.Source.valueOf(track.optString("source", item.source.name()));
            items.add(item);
        }
        // Restored as saved; isShuffled still ignores it if the track count has changed.
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        currentIndex = json.optInt("currentIndex", -1);
    }

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True once the playlist of this activity (context) has been saved by the playlist manager.
     */
    public static boolean hasSavedState(Context context) {
        // The file name is the context's simple class name plus "_playlist.json", so MainActivity
        // looks for "MainActivity_playlist.json".
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json")
                .exists();
    }

    public boolean matches(Playlist other) {
        // Two distinct lists that both have null ids never match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * A new random order of all the tracks.
     */
    public void shuffle() {
        // Rebuilds the order from scratch; three tracks give a permutation such as [2, 0, 1].
        // currentIndex is kept, so the current track stays the same but its position in play order
        // moves.
        ensureInitialized();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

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

    /**
     * Moves to the next track in play order. Past the last one it wraps only under ALL_TRACKS;
     * otherwise it stays and returns -1. At a track's end (AUTOMATIC) ONE_TRACK stays on it.
     */
    public int advance(AdvanceType type) {
        if (size() == 0) {
            return -1;
        }
        // Only an end-of-track advance repeats; a MANUAL Next under ONE_TRACK moves on as usual.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // From currentIndex -1 the position is -1 (indexOf finds nothing when shuffled), so the
        // next position is 0 and play starts at the first track in order. Example: three
        // sequential tracks at index 2 under OFF give position 3, so -1 is returned and
        // currentIndex stays 2; under ALL_TRACKS the position wraps to 0.
        int position = getOrderPosition(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = getOrderedIndex(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order. Before the first one it wraps only under
     * ALL_TRACKS; otherwise it stays on the first.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // Example: with shuffleOrder [2, 0, 1], index 2 is position 0, so the new position is -1.
        // Under ALL_TRACKS it wraps to position 2, which is index 1; otherwise it stays at
        // position 0, index 2. With no current track (-1) it goes to position 0 whatever the
        // repeat mode.
        int position = getOrderPosition(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? size() - 1 : 0;
        }
        currentIndex = getOrderedIndex(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        // An order whose size differs from the items, for example after tracks were added, makes
        // the list play in item order until shuffle() runs again.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null
                && shuffleOrder.size() == size();
    }

    private int getOrderPosition(int index) {
        // In sequential mode the position and the index are the same number.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int getOrderedIndex(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from track arrays: files, titles, descriptions and track types of the
     * same length, as the resource arrays give them.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, NOT_EXPANDABLE, CANCELLED }

        /**
         * The assets folder of the bundled tracks.
         */
        static final String ASSET_FOLDER = "audio";

        public String id;
        public String name;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public String sourceId;
        public String activityClassName;
        /**
         * Defaults to the bundled asset folder.
         */
        public String folder = ASSET_FOLDER;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandState expandState = ExpandState.PENDING;
        /**
         * The expander's own run: RUNNING while tracks are added, CANCELLED once cancelled.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        /**
         * Collects tracks across setTracks and addTracks calls; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A playlist of the given activity, named after its class.
         */
        public PlaylistExpander(Context context) {
            // Both id and name become the simple class name, for example "MainActivity";
            // activityClassName is left null.
            this(context.getClass().getSimpleName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            // Clearing first makes this a replace, unlike addTracks, which appends.
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Stops early once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // Once cancelled, state stays CANCELLED: the loop adds nothing and the final state is
            // not set.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // titles, descriptions and types are indexed by the files loop, so each must be at
            // least as long as files or an ArrayIndexOutOfBoundsException ends the call. Tracks
            // added before a mid-loop cancel stay in the list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
                // expandState moves only from PENDING to EXPANDED; any other value set by the
                // caller is kept.
                if (expandState == ExpandState.PENDING) {
                    expandState = ExpandState.EXPANDED;
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.sourceId = sourceId;
            playlist.activityClassName = activityClassName;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.creationMode = creationMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            // The list is copied, so later addTracks calls don't change a built playlist, though
            // both share the same AudioItem objects.
            playlist.items = new ArrayList<>(items);
            // A SHUFFLE list gets a fresh random order at build time, while currentIndex starts at
            // -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // state is volatile, so a cancel from another thread is seen at the next loop check in
            // addTracks.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistStore {

        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED value set from another thread stops load's read loop.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * The save time in milliseconds, set by save just before writing and read back from the
         * file by load.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException when the file is missing; IOException when it can't be read or
         * parsed (then the state is FAILED).
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // One buffer is always read before a cancel is seen; a cancelled load returns with
                // state CANCELLED and json unchanged.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a numeric "timestamp" key fails here with JSONException, so it is
                // treated as unreadable and its state becomes FAILED.
                timestamp = json.getLong("timestamp");
                state = FileState.FINISHED;
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the JSON as UTF-8 bytes with no length prefix or newline and leaves flushing and
         * closing the stream to the caller; the store must have been built with a playlist.
         */
        public void save(DataOutputStream os) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("artwork", playlist.artwork);
                out.put("sourceId", playlist.sourceId);
                out.put("activityClassName", playlist.activityClassName);
                out.put("folder", playlist.folder);
                // Enums are stored by name() and read back with valueOf, so renaming a constant
                // makes older files fail to load.
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("creationMode", playlist.creationMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("expandState", playlist.expandState.name());
                out.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("uri", item.uri);
                    track.put("description", item.description);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                // Omitted when null, so a reloaded list keeps shuffleOrder null and plays in item
                // order.
                if (playlist.shuffleOrder != null) {
                    out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                os.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
