package com.elravia.super_music_abdelhadi_blkhiyate;

/** One track's record in the audio cache: a copy handed out by {@link AudioCacheMap}. */
public class CacheItem {
    /** Broadcast by name, so the names are part of the protocol. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Name of the downloaded file inside the cache directory, "" before a download was queued. */
    public String fileName = "";
    /** True while the downloaded file is kept in the cache. */
    public boolean cached;
    /** Play position to resume from, in milliseconds. */
    public int progress;

    /**
     * A new object on every call, so a caller may change it without affecting anyone else's.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field; a field added to the class must be copied here too, or copies lose it.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.cached = cached;
        item.progress = progress;
        return item;
    }
}
