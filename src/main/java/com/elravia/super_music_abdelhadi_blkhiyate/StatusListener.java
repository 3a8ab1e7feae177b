package com.elravia.super_music_abdelhadi_blkhiyate;

/** Told of each change to a cache item. */
public interface StatusListener {
    /**
     * Gets the track's URI and the new state of its cache item.
     */
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
