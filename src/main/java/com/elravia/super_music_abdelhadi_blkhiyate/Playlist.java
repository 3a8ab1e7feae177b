package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.IOException;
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
    /** Play order in SHUFFLE mode: order[position] is an item index. */
    private int[] order;
    private int currentIndex;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Sets up the shared random source that shuffle() uses. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when one of the entries is a remote playlist that building the playlist expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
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
        return this == other;
    }

    /** True when other stands for the same playlist (the same id), whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when other holds the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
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
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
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
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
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
        if (shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(index)) {
            return isValidIndex(index) ? index : -1;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     * build() replaces each remote playlist entry by the entries its M3U file lists.
     */
    public static class PlaylistBuilder {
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

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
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
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(AudioItem.TrackType.parse(types[i]), files[i], titles[i],
                        descriptions[i]));
            }
            return this;
        }

        /** The playlist, or null when building was cancelled or a remote playlist could not be fetched. */
        public Playlist build() {
            return null;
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

        /** May be called from another thread while build() runs. */
        public void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files dir, with the time it was written so a reader
     * can tell its age.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is missing, FAILED when its content is unreadable. */
        public void load(Context context, String filename) throws IOException {
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
