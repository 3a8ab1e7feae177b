package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME from the app's files into a new map and registers it under that
 * name, then broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 */
public class AudioCacheLoader extends BackgroundService {
    private static final String BROADCAST = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super(false);
    }

    @Override
    Intent work(Intent job) {
        String filename = job.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(filename);

        // A missing file gets a broadcast of its own. A caller can then tell a file never written
        // from one that could not be read.
        if (!file.exists()) {
            return broadcast(job, BROADCAST + "FILE_NOT_FOUND");
        }
        try {
            AudioCacheService.registerCache(filename, read(file));
            return broadcast(job, BROADCAST + "LOADED");
        } catch (IOException | RuntimeException e) {
            return broadcast(job, BROADCAST + "ERROR");
        }
    }

    /** One line per record: state, cached, progress, file name and uri, tab-separated (see AudioCacheSaver.write). */
    static AudioCacheMap read(File file) throws IOException {
        // With more lines than the capacity, the earliest records are dropped while reading. Files
        // of those marked cached are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; null!=(line = reader.readLine()); ) {
                String[] fields = line.split("\t", 5);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(fields[0]);
                item.cached = Boolean.parseBoolean(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
                item.fileName = fields[3];
                // A later line for the same uri overwrites the earlier record's fields but keeps
                // its place in the order.
                map.put(fields[4], item);
            }
        }
        return map;
    }
}
