package com.elravia.super_music_abdelhadi_blkhiyate;

import android.os.Environment;

/** Whether the audio cache may be read or written: its files live on external storage. */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /** Cached files can be read. */
    public static boolean canUseCache() {
        String state = Environment.getExternalStorageState();
        // Read-only storage still allows reading, so this can be true while canDownload() is
        // false.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Files can be written into the cache. */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
