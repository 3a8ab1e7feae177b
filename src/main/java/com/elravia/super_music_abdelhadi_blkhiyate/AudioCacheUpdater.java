package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, then broadcasts SAVED; ERROR otherwise.
 */
public class AudioCacheUpdater extends BackgroundService {
    private static final String BROADCAST = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheUpdater.broadcast.";

    /** Started with startForegroundService, so it shows a notification while it works. */
    public AudioCacheUpdater() {
        super(true);
    }

    @Override
    Intent work(Intent job) {
        String filename = job.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = job.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(filename);

        try {
            // A map still registered under the name is kept up to date as well, so a later save of
            // it does not undo this.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (null==map) {
                // With no map registered, the file is read, or an empty map is used when there is
                // none. An unreadable file throws, so nothing is written.
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // Each call creates the record if needed. State goes last, so a status listener's
            // final call carries DOWNLOADED.
            map.setPath(key, job.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, whether it is the registered one or one just read.
            AudioCacheSaver.write(map, file);
            return broadcast(job, BROADCAST + "SAVED");
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a malformed cache line and a missing PATH extra.
            return broadcast(job, BROADCAST + "ERROR");
        }
    }
}
