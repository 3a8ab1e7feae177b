package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.PendingIntent;

/** What a bound screen may ask of the audio cache; every call is keyed by the track uri. */
public interface CacheHandle {
    CacheItem getCacheItem(String uri);

    boolean containsUri(String uri);

    boolean isDownloaded(String uri);

    String getLocalPath(String uri);

    String getCachedFileName(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    /**
     * The position to resume from, as CacheItem.progress holds it, in milliseconds.
     */
    void setItemProgress(String uri, int progress);

    void setItemProgressState(String uri, int progress, CacheItem.CacheState state);

    void setItemState(String uri, CacheItem.CacheState state);

    void setItemCached(String uri, boolean cached);

    boolean deleteCachedFile(String uri);
}
