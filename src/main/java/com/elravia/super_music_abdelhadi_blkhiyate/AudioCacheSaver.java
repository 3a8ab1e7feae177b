package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to that file in the app's files, then broadcasts SAVED;
 * ERROR otherwise.
 */
public class AudioCacheSaver extends BackgroundService {
    private static final String BROADCAST = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheSaver.broadcast.";

    /** Started with startForegroundService, so it shows a notification while it works. */
    public AudioCacheSaver() {
        super(true);
    }

    @Override
    Intent work(Intent job) {
        String filename = job.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);

        try {
            if (null==map) {
                // A missing map ends in the same ERROR broadcast as a failed write.
                throw new IOException("No cache registered as " + filename);
            }
            write(map, getFileStreamPath(filename));
            return broadcast(job, BROADCAST + "SAVED");
        } catch (IOException e) {
            return broadcast(job, BROADCAST + "ERROR");
        }
    }

    /** The format AudioCacheLoader.read reads. */
    static void write(AudioCacheMap map, File file) throws IOException {
        // The file is rewritten in place. An error partway leaves only the lines written so far.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : map.snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                // The file name must hold no tab or newline, and the uri no newline. Otherwise
                // AudioCacheLoader.read splits the line wrongly.
                writer.write(item.state + "\t" + item.cached + "\t" + item.progress + "\t" + item.fileName + "\t" + entry.getKey() + "\n");
            }
        }
    }
}
