package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index. The rows keep their order; shuffling only changes the
 * play order that next() and previous() follow in SHUFFLE mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user skips. AUTOMATIC: a track ended, so ONE_TRACK plays it again. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The only mode: build() fetches the remote playlists among the entries. */
    public enum PlaylistFetchMode { AUTOMATIC }

    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Shared by all playlists and null until ensureInitialized() runs, which shuffle() calls
     * first.
     */
    private static Random random;

    public String id;
    public String title;
    public String author;
    public String category;
    public String description;
    public String coverArt;
    /** The assets folder of the asset tracks: uri "a.mp3" is opened as folder + "/a.mp3". */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode (order[position] is an item index), drawn on first use. */
    private int[] order;
    private int currentIndex;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = items;
        // -1 marks an empty list; getCurrentItem() then returns null.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Sets up the shared random source that shuffle() uses. */
    public static synchronized void ensureInitialized() {
        // Synchronized so threads arriving at once end up sharing one source.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when one of the entries is a remote playlist that building the playlist expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array; an entry beyond either array's end is not looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A remote playlist entry with no file does not count.
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST
                    && !TextUtils.isEmpty(files[i])) {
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

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked: an index out of range makes getCurrentItem() null; next() then goes to the
        // first position, and previous() wraps to the last only under ALL_TRACKS.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first entry that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first entry with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True for this very object. */
    public boolean matches(Object other) {
        // Identity only; isSamePlaylist() compares ids.
        return this == other;
    }

    /** True when other stands for the same playlist (the same id), whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when other holds the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Play orders are compared too, so a shuffled list and an unshuffled copy of it differ.
        // Two never-shuffled lists both have a null order, which compares equal.
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order that starts with the current track, which stays current. */
    public void shuffle() {
        ensureInitialized();
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out here and put back first below; with no valid current
            // index every index is shuffled.
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
            // Example: four items with current 2 give an order such as [2, 3, 0, 1].
            shuffled.add(0, currentIndex);
        }
        order = new int[shuffled.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end it wraps only under ALL_TRACKS; an
     * AUTOMATIC advance under ONE_TRACK stays on the current track. Returns false when there is no
     * track to move to (the index is then unchanged).
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // The index stays, and true tells the caller there is still a track to play.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: SEQUENTIAL with 3 items and current 2 gives position 3, which wraps to index 0
        // under ALL_TRACKS and returns false otherwise.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; at the start it wraps only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example: the current track at position 0 gives -1, which wraps to the last position
        // under ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Position of an item index in the play order; -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // In SHUFFLE mode an order is drawn on first use, starting with the current track.
        int[] playOrder = playOrder();
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        // An index missing from a loaded order gives -1, so next() goes on from the first
        // position.
        return -1;
    }

    private int indexAt(int position) {
        // position must lie within the play order; next() and previous() keep it in 0..size-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        if (order == null) {
            shuffle();
        }
        return order;
    }

    /** The state of a build or a file load that another thread may cancel. */
    abstract static class Task {
        /** Set to CANCELLED from another thread to stop the work. */
        public volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        /** Moves to the given state unless the work was cancelled. */
        void moveTo(PlaylistFile.LoadState next) {
            // Cancellation sticks: once CANCELLED, no later step overrides it, so work that
            // finishes after cancel() still reads as cancelled.
            if (state != PlaylistFile.LoadState.CANCELLED) {
                state = next;
            }
        }

        public boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     * build() replaces each remote playlist entry by the entries its M3U file lists.
     */
    public static class PlaylistBuilder extends Task {
        /** The playlist's id, and the assets folder its asset tracks are read from. */
        public String name;
        public String title;
        public String author;
        public String category;
        public String description;
        public String coverArt;
        public String ownerClassName;
        public PlaylistFetchMode fetchMode = PlaylistFetchMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Entries in the order they were added; build() keeps that order.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        /** The context is not kept: fromResources takes the one it reads from. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            // The id also becomes the built playlist's assets folder.
            this.name = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The other three arrays are indexed by the files array, so each must be at least as
            // long.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(AudioItem.TrackType.parse(types[i]), files[i], titles[i],
                        descriptions[i]));
            }
            return this;
        }

        /**
         * The playlist, or null when building was cancelled or a remote playlist could not be
         * fetched. Fetching goes over the network, so a list with remote playlists is built off
         * the main thread.
         */
        public Playlist build() {
            // Stays CANCELLED if cancel() came first.
            moveTo(PlaylistFile.LoadState.RUNNING);
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem track : tracks) {
                    // Checked once per entry, so a cancel during a fetch takes effect only when
                    // that fetch ends.
                    if (isCancelled()) {
                        return null;
                    }
                    if (track.type == AudioItem.TrackType.REMOTE_PLAYLIST) {
                        // The entries the M3U lists take the remote entry's place; an empty file
                        // adds none.
                        items.addAll(fetchEntries(track));
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One failed fetch fails the whole build; nothing partial is returned.
                moveTo(PlaylistFile.LoadState.FAILED);
                return null;
            }
            Playlist playlist = new Playlist(name, items);
            playlist.title = title;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.coverArt = coverArt;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            moveTo(PlaylistFile.LoadState.DONE);
            // A cancel after the last check still discards the result.
            return isCancelled() ? null : playlist;
        }

        /** Cancels a build, also from another thread. */
        public void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
        }

        /**
         * Fetches the M3U file of a remote playlist entry and returns the tracks it lists: a
         * "#EXTINF:length,title" line names the next one (a negative length is a live stream),
         * and other '#' lines are skipped. Relative locations are resolved against the file's URL.
         */
        private static List<AudioItem> fetchEntries(AudioItem entry) throws IOException {
            // entry.uri must be an absolute http or https URL: a malformed one fails the build,
            // and another scheme fails the cast below.
            URL base = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // 15 s for connecting and for each wait on data.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            List<AudioItem> entries = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                boolean live = false;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Trimmed first, so indented tags and locations are still recognised.
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:-1,Radio" gives a live stream titled "Radio";
                        // "#EXTINF:215" gives a file with no title, which then takes the entry's
                        // title.
                        live = line.substring("#EXTINF:".length(), comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A relative location is resolved against the M3U's own URL, so "b.mp3"
                        // names a file in the same folder.
                        entries.add(new AudioItem(live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE,
                                new URL(base, line).toString(), TextUtils.isEmpty(title) ? entry.title : title,
                                entry.description));
                        // An #EXTINF line applies only to the location right after it.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }
    }

    /**
     * A playlist saved as JSON in the app's files dir, with the time it was written so a reader
     * can tell its age.
     */
    public static class PlaylistFile extends Task {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: FileNotFoundException when it is missing, another IOException (and state
         * FAILED) when it cannot be read or its content is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            moveTo(LoadState.RUNNING);
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Stops reading once cancelled; the method then returns with playlist and
                // timestamp left as they were.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // Also taken for a missing file, so that too leaves the state FAILED.
                moveTo(LoadState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp, tracks, currentIndex, shuffleMode and repeatMode are required, and
                // each track needs type and uri; a missing one fails the load.
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // An unknown type name throws IllegalArgumentException, caught below like bad
                    // JSON.
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(track.getString("type")),
                            track.getString("uri"), track.optString("title", null),
                            track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(json.optString("id", null), items);
                playlist.title = json.optString("title", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.description = json.optString("description", null);
                playlist.coverArt = json.optString("coverArt", null);
                // Overrides the folder the constructor took from the id; without the key it
                // becomes null, not the id.
                playlist.folder = json.optString("folder", null);
                // Not checked against the number of tracks.
                playlist.currentIndex = json.getInt("currentIndex");
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Without a saved order, SHUFFLE mode draws a new one on first use.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    playlist.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        playlist.order[i] = order.getInt(i);
                    }
                }
                moveTo(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /** The playlist read by load(), or the one given to be written. */
        public Playlist toPlaylist(Context context) {
            // Null for a file made with the no-argument constructor until load() succeeds.
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void write(Context context, String filename) throws IOException {
            moveTo(LoadState.RUNNING);
            // Set before writing, so it holds the new time even when the write fails.
            timestamp = System.currentTimeMillis();
            JSONObject json;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put() with a null value leaves the key out, and load() reads a missing
                    // optional field back as null.
                    tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("category", playlist.category).put("description", playlist.description)
                        .put("coverArt", playlist.coverArt).put("folder", playlist.folder)
                        .put("currentIndex", playlist.currentIndex).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    json.put("order", order);
                }
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
            moveTo(LoadState.DONE);
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
