/*
 * Keeps, per track uri, a record of its download: state, whether it is cached, progress and file
 * name, with files placed under the shared music directory. Every write goes through change(),
 * which creates a missing record, evicts the oldest one past capacity, deletes an evicted cached
 * file outside the lock, and then reports the new state to statusCallback. Getters return copies
 * or defaults, never the stored records themselves.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one cache file, uri to item, oldest first. Safe to use from any thread; callers
 * get copies of the items. Past its capacity the oldest record is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onFileDelete(String uri, String path, boolean success);
    }

    private interface Change {
        void apply(CacheItem item);
    }

    /**
     * With capacity 0, any record a change creates is evicted at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public StatusListener statusCallback;

    private final int capacity;
    /**
     * Insertion order: a record keeps its place when it is changed, so the first entry is the one
     * added longest ago, not the least recently used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Never null: an unknown uri gets CacheItem.empty(), and a known one gets a copy, so
        // callers cannot alter the stored record.
        return null!=item ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return null!=item && item.cached;
    }

    public String getPath(String uri) {
        String fileName = getFileName(uri);
        // Only the file name is stored, and the path is rebuilt under getDirectory(); an unknown
        // uri or an empty name gives "".
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getAbsolutePath();
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return null!=item ? item.fileName : "";
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /** The file is named after the uri's hash and last path segment, so uris that end alike keep files of their own. */
    public String createPathFromUri(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For example, a uri ending in /song.mp3 gives <hex hash>_song.mp3, and one with no last
        // segment gives only the hex hash; toHexString prints a negative hash unsigned, so no
        // minus sign appears.
        name = Integer.toHexString(uri.hashCode()) + ((null==name || name.isEmpty()) ? "" : "_" + name);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return null!=item ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Like every setter, this creates the record if the uri has none, which can evict the oldest
     * record.
     */
    public void setPath(String uri, final String path) {
        change(uri, new Change() {
            @Override
            public void apply(CacheItem item) {
                // The directory part is dropped; getPath later puts the name under getDirectory().
                item.fileName = new File(path).getName();
            }
        });
    }

    public void setState(String uri, final CacheItem.CacheState state) {
        change(uri, new Change() {
            @Override
            public void apply(CacheItem item) {
                item.state = state;
            }
        });
    }

    public void setCached(String uri, final boolean cached) {
        change(uri, new Change() {
            @Override
            public void apply(CacheItem item) {
                item.cached = cached;
            }
        });
    }

    public void setProgress(String uri, final int progress) {
        change(uri, new Change() {
            @Override
            public void apply(CacheItem item) {
                item.progress = progress;
            }
        });
    }

    public void setProgress(String uri, final int progress, final CacheItem.CacheState state) {
        change(uri, new Change() {
            @Override
            public void apply(CacheItem item) {
                item.progress = progress;
                item.state = state;
            }
        });
    }

    /** Copies the other map's records into this one, replacing records for the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock first, and the records are then put
        // one at a time, so each put may evict and each fires statusCallback.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /** Copies of all records, oldest first. */
    synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> result = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            result.put(entry.getKey(), entry.getValue().copy());
        }
        return result;
    }

    void put(String uri, final CacheItem item) {
        change(uri, new Change() {
            @Override
            public void apply(CacheItem stored) {
                // Fields are copied into the stored record, so the caller's item is never kept by
                // the map.
                stored.state = item.state;
                stored.fileName = item.fileName;
                stored.cached = item.cached;
                stored.progress = item.progress;
            }
        });
    }

    private void change(String uri, Change change) {
        CacheItem.CacheState state;
        Map.Entry<String, CacheItem> evicted = null;

        synchronized (this) {
            CacheItem item = items.get(uri);
            if (null==item) {
                item = new CacheItem();
                items.put(uri, item);

                // For example, with capacity 2 holding a and b, a change for c adds it, the size
                // of 3 exceeds 2, and a, the first entry, is removed.
                if (items.size() > capacity) {
                    Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                    evicted = oldest.next();
                    oldest.remove();
                }
            }
            change.apply(item);
            state = item.state;
        }

        // Deletion and the listener call run outside the lock, so no callback runs while this map
        // is locked; a record that was never cached has no file to delete.
        if (null!=evicted && evicted.getValue().cached) {
            deleteFile(evicted.getKey(), new File(getDirectory(), evicted.getValue().fileName).getAbsolutePath());
        }

        // Read once into a local, so a concurrent clear cannot null it between the check and the
        // call.
        StatusListener listener = statusCallback;
        if (null!=listener) {
            listener.onStatusChanged(uri, state);
        }
    }

    private void deleteFile(final String uri, final String path) {
        new FileDeleter(new FileDeleter.Callback() {
            @Override
            public void onComplete(boolean success) {
                // Looked up when the deletion completes, so the callback set at that moment is the
                // one told.
                DeleteCallback callback = deleteCallback;
                if (null!=callback) {
                    callback.onFileDelete(uri, path, success);
                }
            }
        }).execute(path);
    }
}
