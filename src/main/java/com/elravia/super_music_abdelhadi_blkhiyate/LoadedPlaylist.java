package com.elravia.super_music_abdelhadi_blkhiyate;

/** What the status page of a live stream's server tells of the stream. */
final class LoadedPlaylist {
    /**
     * Holds the same values as a real status of all zeros with an empty title, so only identity
     * tells them apart.
     */
    private static final LoadedPlaylist EMPTY = new LoadedPlaylist(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // Non-zero while the stream is on the air.
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    LoadedPlaylist(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one instance that stands for "no status could be had"; compare it by identity. */
    static LoadedPlaylist empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return this.streamTitle;
    }
}
