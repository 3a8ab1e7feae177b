/*
 * Keeps the audio cache map for one named cache file in memory and drives the separate loader,
 * saver, updater, downloader and deleter services around it: it starts them with intents and
 * listens for their local broadcasts. Requests arrive as onStartCommand actions or through the
 * bound CacheHandle methods. Each started download raises activeDownloads through showForeground,
 * and the receiver branches for finished, cancelled or failed downloads lower it; at zero the
 * service saves, leaves the foreground and stops. Status changes stamp lastChangeTime, a
 * successful save copies savingStartTime into lastSaveTime, and a static filename-keyed registry
 * lets maps be found again across file switches.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elravia.super_music_abdelhadi_blkhiyate.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHandle by handing item queries and updates to currentCache, and returns empty
 * defaults once onDestroy has set that map to null.
 */
public class AudioCacheService extends Service implements CacheHandle {
    /**
     * Ticker text given to the shared notification builder in getNotificationBuilder.
     */
    private static final String notificationTicker = "";

    /**
     * Handles results from AudioCacheUpdater, the service that stores downloads belonging to a
     * cache file other than the current one. On SAVED, a key that is not pending still gets a
     * DOWNLOADED broadcast but leaves activeDownloads alone. On CANCELLED or ERROR, a key that is
     * not pending is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.KEY");

                // An intent without a key cannot be matched to a download, so it is dropped before
                // any autoplay or counting happens.
                if (null==key || 0==key.length()) {
                    return;
                }

                String path = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PATH");

                // The autoplay pending intent is fired before the bookkeeping, so playback starts
                // even for a key this service no longer tracks; a pending intent that was
                // cancelled meanwhile is skipped without an error.
                if (intent.getBooleanExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY_INTENT");

                    if (null!=pendingIntent) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                            // the pending intent has been canceled
                        }
                    }
                }

                // Dropping the set once it is empty lets isPendingDownload return false on the
                // null check alone, and addPendingDownload creates a new set for the next
                // download.
                if (isPendingDownload(key)) {
                    if (null!=pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // Each pending key stands for one counted download. With two downloads
                    // running, the first result leaves 1 and the second reaches 0, which saves any
                    // changes, removes the foreground notification and stops the service.
                    activeDownloads--;

                    // Clamping at zero keeps the count from going negative, so the next
                    // showForeground starts again from 1.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        // stopSelf only ends the started state; the service keeps running while a
                        // client is still bound to it.
                        stopSelf();
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.KEY");

                if (null==key || 0==key.length()) {
                    return;
                }

                if (isPendingDownload(key)) {
                    if (null!=pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.KEY");

                if (null==key || 0==key.length()) {
                    return;
                }

                if (isPendingDownload(key)) {
                    if (null!=pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader for two kinds of load: a plain load of a file started
     * by loadFile, and a merge-and-delete load that mergeFile starts for another file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME");

                if (null!=filename && filename.length()>0) {

                    // The merge path takes the map registered under the loaded name, merges the
                    // current map into it, and makes it current under currentFilename. It then
                    // deletes the loaded file, marks its name and drops its registry entry.
                    if (intent.getBooleanExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        if (null!=filename && filename.length()>0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);

                            // A null map means nothing is registered under the loaded name, so no
                            // merge happens, nothing is deleted and no LOADED broadcast goes out.
                            if (null!=cache) {
                                if (null!=cache) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusCallback = cacheStatusCallback;

                                    // Skipping the merge when both references are the same object
                                    // avoids merging a map into itself.
                                    if (cache!=currentCache) {
                                        if (null!=currentCache) {
                                            cache.mergeFrom(currentCache);
                                        }
                                    }

                                    currentCache = cache;
                                    // Registering under currentFilename, not under the loaded
                                    // name, makes later getCache calls for the current file return
                                    // the merged map.
                                    registerCache(currentFilename, currentCache);
                                }

                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();

                                // The delete runs through FileDeleter and is not waited for, and
                                // its outcome is discarded; the marking and registry removal below
                                // run whether or not the file existed.
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    });
                                    deleter.execute(filePath);
                                }

                                // Once marked, mergeFile turns away this name, because
                                // isMarkedNotFound reads the same preference key.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length()>0 && null!=cacheRegistry) {
                                    cacheRegistry.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // A merge changes the current map, so the new stamp makes
                            // hasUnsavedChanges true until a save that starts after it succeeds.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                    } else {
                        // A plain load result is used only if its name is still currentFilename; a
                        // load that finishes after setCurrentFile has moved on is dropped, apart
                        // from clearing loadingFilename below.
                        if (filename.equals(currentFilename)) {
                            // switchCache looks the name up in the registry. When a map is
                            // registered there, the present current map is merged into it unless
                            // it is the same object, and it becomes current. When none is, a fresh
                            // map is registered and another load starts.
                            switchCache(filename, true);

                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }

                            // Stamping lastChangeTime marks the loaded state as unsaved, so the
                            // next saveIfChanged writes it back.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                        // Clearing loadingFilename lets a later loadFile of the same name start
                        // again, since loadFile skips a name equal to it.
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load this service is waiting on is passed on to listeners;
                // a cancel for any other name is ignored.
                String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME");

                if (null != filename) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME");
                // When a merge finds no file, its name is marked so mergeFile does not try it
                // again. When the awaited plain load finds no file, listeners get the no-argument
                // error broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    if (null != filename) {
                        markNotFound(AudioCacheService.this, filename);
                    }
                } else {
                    if (null != filename) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }

            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.MERGE_AND_DELETE", false);

                // Errors during a merge load are dropped without marking the file, so mergeFile
                // may try the same name again.
                if (!mergeAndDelete) {
                    if (null!=filename) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. All three outcomes free savingFilename and start any
     * queued load, but only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME");

                // Results for any name other than savingFilename are ignored, because startSaving
                // replaces that name when a save for a different file begins.
                if (null!=filename && filename.equals(savingFilename)) {
                    // lastSaveTime becomes the time the save started, which clears
                    // hasUnsavedChanges unless a status changed or a load ended since.
                    lastSaveTime = savingStartTime;

                    broadcastSaved(filename);

                    // Clearing savingFilename before the queued load lets startSaving accept the
                    // same name again.
                    savingFilename = "";

                    // loadFile clears queuedLoadFilename itself when the names match. The reset
                    // afterwards also covers the case where loadFile returned early because the
                    // same name was already loading.
                    if (null!=queuedLoadFilename && queuedLoadFilename.length()>0) {
                        loadFile(queuedLoadFilename);

                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME");

                // A cancelled save leaves lastSaveTime unchanged, so any unsaved changes stay
                // pending and the next saveIfChanged tries again.
                if (null!=filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (null!=queuedLoadFilename && queuedLoadFilename.length()>0) {
                        loadFile(queuedLoadFilename);

                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME");

                // A failed save likewise leaves lastSaveTime and the unsaved state as they were.
                if (null!=filename && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (null!=queuedLoadFilename && queuedLoadFilename.length()>0) {
                        loadFile(queuedLoadFilename);

                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An item is handled when the intent names the current
     * cache file or when the current map holds its uri. A DOWNLOADED result for another file is
     * also passed on to AudioCacheUpdater so it is stored in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUDIO_CACHE_FILENAME");

            // startDownload stamps each download with the cache filename current at that time, so
            // this tells whether the result belongs to the map that is current now.
            final boolean isCurrentFilename = null!=filename && filename.equals(currentFilename);

            if ("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI");

                if (null==fromUri || 0==fromUri.length()) {
                    return;
                }

                // The uri test also catches downloads started under another file name whose uri
                // the current map still holds.
                if (isCurrentFilename || currentCache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TO_PATH");

                    currentCache.setState(fromUri, CacheState.DOWNLOADING);

                    // A DOWNLOADING event adds the uri to pendingDownloads but leaves
                    // activeDownloads alone; only showForeground raises that count.
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI");

                if (null==fromUri || 0==fromUri.length()) {
                    return;
                }

                if (isCurrentFilename || currentCache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TO_PATH");

                    currentCache.setCached(fromUri, true);
                    currentCache.setState(fromUri, CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY_INTENT");

                        if (null != pendingIntent) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // the pending intent has been canceled
                            }
                        }
                    }

                    // active must be computed before the uri leaves pendingDownloads below; after
                    // the removal isPendingDownload would return false and the count would never
                    // drop for this download.
                    boolean active = isCurrentFilename || isPendingDownload(fromUri);

                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // The DOWNLOADED broadcast goes out before a possible stopSelf, so listeners
                    // hear about the last download too.
                    broadcastDownloaded(fromUri, toPath);

                    if (active) {
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }

                // the download belongs to another cache file, so let the updater store it there
                if (!isCurrentFilename) {
                    String path = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TO_PATH");

                    // All three values must be non-empty; otherwise the updater is not started and
                    // the result is not recorded in the other file.
                    if (null!=filename && !filename.isEmpty() && null!=fromUri && !fromUri.isEmpty() && null!=path && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (null != intent) {
                            // The original extras, including any autoplay flag and pending intent,
                            // are copied first, and the three puts after it then override those
                            // keys with the checked values.
                            updaterIntent.putExtras(intent.getExtras());
                        }

                        updaterIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PATH", path);

                        // ContextCompat.startForegroundService calls startForegroundService on
                        // Android 8.0 and later and plain startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI");

                if (null!=fromUri && 0!=fromUri.length()) {
                    if (isCurrentFilename || currentCache.contains(fromUri)) {

                        // Both counts default to 0 when their extras are missing.
                        long downloadedBytes = intent.getLongExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PROGRESS_BYTES", 0L), totalBytes = intent.getLongExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TOTAL_BYTES", 0L);

                        String path = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TO_PATH");

                        // shorten path to just filename
                        String filenameOnly = "";
                        // Example: a path ending in /music/song.mp3 gives song.mp3. The last
                        // backslash is used only when no forward slash is present, and a path with
                        // neither separator is shown whole.
                        if (null != path) {
                            filenameOnly = path;
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filenameOnly = path.substring(index + 1);
                            }
                        }

                        // The shared builder keeps its title and settings, and only the text and
                        // progress change on each update. The byte counts are cast to int for
                        // setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameOnly)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();

                        // The same id that showForeground passes to startForeground is used, so
                        // progress updates replace the foreground notification instead of adding a
                        // second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI");

                if (null!=fromUri && 0!=fromUri.length()) {
                    if (isCurrentFilename || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheState.CANCELLED);

                        // The count drops when the intent names the current file or the uri is
                        // pending; the pending test runs before the removal inside this block.
                        if (isCurrentFilename || isPendingDownload(fromUri)) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI");

                if (null!=fromUri && 0!=fromUri.length()) {
                    if (isCurrentFilename || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheState.ERROR);

                        // A message from the downloader is forwarded as the FILE extra of an ERROR
                        // broadcast; without one, the no-argument broadcastError is sent.
                        String errorMessage = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.ERROR_MESSAGE");

                        if (null != errorMessage && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILE", errorMessage);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFilename || isPendingDownload(fromUri)) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starting capacity for each AudioCacheMap this service creates.
     */
    static final int defaultCapacity = 1024;

    /**
     * Compared with lastSaveTime in hasUnsavedChanges; a status change or a completed load or
     * merge moves it forward.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the file the current map belongs to. Only switchCache changes it. SAVE_CACHE and
     * LOAD_CACHE fall back to it, and startDownload stamps it onto every download.
     */
    private String currentFilename = "";
    /**
     * Name of the load in flight, cleared when its result arrives; loadFile skips a request equal
     * to it.
     */
    private String loadingFilename;
    /**
     * A load to run once the running save ends; the saver receiver starts it, and loadFile and a
     * finished load clear it.
     */
    private String queuedLoadFilename = "";
    /**
     * Name of the save in flight; startSaving turns away a second request for the same name, and
     * the saver receiver accepts results only for it.
     */
    private String savingFilename;
    /**
     * Time the running save began. On success it becomes lastSaveTime, so changes made while the
     * save ran still count as unsaved.
     */
    private long savingStartTime;
    /**
     * Uris or updater keys awaiting a result; the set is created on first use and set back to null
     * when it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Never below zero, because the receivers clamp it when it reaches zero.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast from this service goes through it, so they stay within the
     * app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Attached to each map when it becomes current. Every status change stamps lastChangeTime,
     * goes out as a STATUS_CHANGE broadcast, and is then passed to statusListener if one is set.
     */
    private StatusListener cacheStatusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatus(uri, status);

            if (null!=statusListener) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Given to each map created here and to registered maps when they become current; it turns the
     * map's file-delete result into a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDelete(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback is already set when this map is
     * built.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity, deleteCallback);

    private StatusListener statusListener;

    static int getDefaultCapacity() {
        return defaultCapacity;
    }

    /**
     * Saves the current map under currentFilename only when hasUnsavedChanges holds; startSaving
     * still returns early if that name is empty or that save is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Each broadcast helper adds the default category, so the intent matches only filters that
     * list it, as the filters in onCreate do.
     */
    final void broadcastLoaded(String filename) {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.LOADED";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.DOWNLOADING";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", fromUri);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.DOWNLOADED";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", fromUri);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.SAVED";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload instead of starting a download when the entry is downloaded and its
     * file exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.ALREADY_IN_CACHE";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", fromUri);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from deleteCallback and from the FileDeleter callback in deleteCachedFile when a delete
     * succeeds.
     */
    final void broadcastDeleted(String uri, String path) {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.DELETED";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", uri);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message under ERROR_MESSAGE and the uri under FILE, unlike the no-argument variant,
     * which sends only FILE.
     */
    final void broadcastError(String uri, String message) {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.ERROR";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    // marks a cache file so that it is not merged again
    private static void markNotFound(Context context, String filename) {
        // An empty or null name is not recorded, so it can never count as marked.
        if (null==filename || 0==filename.length()) {
            return;
        }

        // Uses the same preferences name and key prefix as isMarkedNotFound; changing one without
        // the other makes the check miss the flag.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null!=prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null!=editor) {
                String notFoundKey = "notfound_" + filename;

                editor.putBoolean(notFoundKey, true);
                // apply commits to memory at once and writes to disk in the background, so
                // isMarkedNotFound in this process sees the flag right away.
                editor.apply();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0. The channel id must match the one
        // getNotificationBuilder passes, or the notification has no valid channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";

            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // A null map or the shared EMPTY_CACHE is replaced by a fresh map, so later updates never
        // go into the shared empty instance.
        if (null==currentCache || currentCache==AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(defaultCapacity, deleteCallback);
        }

        // Attached here so status changes on the starting map stamp lastChangeTime and are
        // broadcast.
        currentCache.statusCallback = cacheStatusCallback;

        // Each receiver is registered at most once per instance; onDestroy unregisters it and
        // nulls the field.
        if (null==downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (null!=downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (null==saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (null!=saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename and loadingFilename start as null and are cleared once their
                // receivers exist.
                savingFilename = "";
            }
        }

        if (null==loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (null!=loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFilename = "";
            }
        }

        if (null==updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (null!=updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering the receivers first means no late result touches the map after it is set
        // to null below.
        if (null!=downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null!=saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (null!=loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (null!=updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A last save is started if anything changed. Its result arrives after the saver receiver
        // has gone, so this instance neither moves lastSaveTime nor sends SAVED for it.
        saveIfChanged();

        // Detaching both callbacks stops the map, which the static registry may still hold, from
        // calling back into this destroyed service.
        if (null!=currentCache) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so each action only updates fields and hands the
        // real work to other services by intent.
        String action = intent.getAction();

        if (action.equals("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.START")) {
            // initialization done in onCreate
        } else if (action.equals("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME");
            // A missing FILENAME falls back to currentFilename; if both are empty, startSaving
            // returns without starting anything.
            if ((null==filename || 0==filename.length()) && null!=currentFilename && currentFilename.length()>0) {
                filename = currentFilename;
            }

            // The current map is always what gets saved, under whichever name was chosen, so
            // naming another file saves this map into it.
            if (intent.getBooleanExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges())
                {
                    saveFile(filename);
                }
            } else {
                saveFile(filename);
            }
        } else if (action.equals("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME");

            if ((null==filename || 0==filename.length()) && null!=currentFilename && currentFilename.length()>0) {
                filename = currentFilename;
            }

            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if (action.equals("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY_INTENT");

            // autoplayIntent may be null, in which case startDownload adds no AUTOPLAY_INTENT
            // extra.
            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI");

            deleteCachedFile(uri);
        }

        // With START_NOT_STICKY the system does not recreate the service after the process is
        // killed, so no null intent is redelivered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /** The path of a file of the given name in the cache directory. */
    public String getCacheFilePath(String fileName) {
        // Resolves the name against getCacheDirectory, which reads the current map's directory.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public String getCacheDirectory() {
        String result = "";

        if (null!=currentCache) {
            result = currentCache.getDirectory();
        }

        return result;
    }

    // loads the given cache file, merges it into the current cache and deletes it
    public void mergeFile(String filename) {
        // Skips an empty name, the current file and any name marked not found; the result comes
        // back to AudioCacheLoaderReceiver with MERGE_AND_DELETE set. loadingFilename is not set,
        // so a merge and a plain load can run at the same time.
        if (filename.length()>0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME", filename);
            loadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.MERGE_AND_DELETE", true);

            startService(loadIntent);
        }
    }

    /**
     * Three cases: the same name returns at once; with no current name yet, the current map is
     * merged into the named one; otherwise the current map is saved under its old name and the new
     * file replaces it without a merge. Example: current a, then setCurrentFile(b) saves a and
     * makes b's registered map current, or loads b into a fresh map.
     */
    public void setCurrentFile(String filename) {
        if (filename.length()>0) {
            if (null!=currentCache) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (null==currentFilename || currentFilename.length()<=0) {
                    switchCache(filename, true);
                    return;
                }

                // saveCurrent registers the old map under its old name before saving, so switching
                // back later finds it in the registry.
                saveCurrent();
            }

            // When currentCache is null, switchCache still runs and either takes the registered
            // map or builds a new one.
            switchCache(filename, false);
        }
    }


    //
    // references to the currently registered caches,
    // based on a filename
    //
    private static Map<String, AudioCacheMap> cacheRegistry;


    /**
     * A null map removes the name's entry and an empty name does nothing; the backing
     * ConcurrentHashMap rejects null keys and values, which is why removal takes its own branch.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (null==filename || 0==filename.length()) {
            return;
        }

        // The registry is static, so it outlives service instances and is shared by all of them.
        if (null==cacheRegistry) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (null!=cacheRegistry) {

            if (null!=cache) {
                cacheRegistry.put(filename, cache);

            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (null==filename || 0==filename.length() || null==cacheRegistry) {
            return null;
        }

        return cacheRegistry.get(filename);
    }

    /**
     * With no registered map, a fresh map with this service's callbacks is made current,
     * registered under the name and filled by loadFile. With one, that map gets the callbacks, may
     * absorb the current map, and becomes current. Both paths set currentFilename last.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap existingCache = getCache(filename);

        if (null==existingCache) {
            currentCache = new AudioCacheMap(defaultCapacity, deleteCallback);

            currentCache.statusCallback = cacheStatusCallback;

            registerCache(filename, currentCache);

            loadFile(filename);

        } else {
            existingCache.deleteCallback = deleteCallback;
            existingCache.statusCallback = cacheStatusCallback;

            // mergeCurrent is false when setCurrentFile has just saved the old map, so that file's
            // entries are not copied into the new one.
            if (mergeCurrent && null!=currentCache && existingCache!=currentCache) {
                existingCache.mergeFrom(currentCache);
            }

            currentCache = existingCache;
        }

        currentFilename = filename;
    }

    /**
     * Returns false for an empty name without reading preferences, and false when no flag was ever
     * stored.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (null==filename || 0==filename.length()) {
            return false;
        }

        boolean result = false;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null!=prefs) {
            String cacheKey = "notfound_" + filename;

            result = prefs.getBoolean(cacheKey, false);
        }

        return result;
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        if (null==filename || 0==filename.length() || null==cache) {
            // error: missing filename or cache object
            return;
        }

        // Only a repeat of the running name is turned away. A different name replaces
        // savingFilename, and a later result for the earlier name is then ignored by the saver
        // receiver.
        if (filename.equals(savingFilename)) {
            // already saving
            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // The intent carries only the filename, so the registry entry made here is what ties that
        // name to this map.
        registerCache(filename, cache);

        saveIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME", filename);

        savingFilename = filename;
        // The start time is taken before the saver starts, so a change stamped while it runs is
        // later than the eventual lastSaveTime and keeps the cache marked unsaved.
        savingStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, saveIntent);
    }

    private void saveFile(String filename) {
        startSaving(filename, currentCache);
    }

    private void saveCurrent() {
        registerCache(currentFilename, currentCache);

        saveFile(currentFilename);
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 and a save started at 1200 that succeeds give lastSaveTime
        // 1200, so this is false; a further change at 1300 makes it true again.
        return lastChangeTime > lastSaveTime;
    }

    final void loadFile(String filename) {
        if (null==filename || 0==filename.length()) {
            return;
        }

        if (filename.equals(loadingFilename)) {
            // already loading
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME", filename);

        // loadingFilename is set before the loader starts, so the loader receiver can match the
        // result against it.
        loadingFilename = filename;

        startService(loadIntent);

        // A direct load of the queued name counts as running the queued load, so the saver
        // receiver does not start it a second time.
        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }

    /**
     * Reports a failure that has no message; the loader, saver and downloader receivers send it
     * when they have nothing more specific.
     */
    final void broadcastError() {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.ERROR";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.CANCELLED";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * status.name() sends the enum constant's name as text, which a receiver can turn back into a
     * CacheState with valueOf.
     */
    private void broadcastStatus(String uri, CacheState status) {
        String action = "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.broadcast.STATUS_CHANGE";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.STATUS", status.name());
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        // Falls back to CacheItem.empty() when the map is gone after onDestroy.
        CacheItem result = CacheItem.empty();

        if (null!=currentCache) {
            result = currentCache.getItem(uri);
        }

        return result;
    }

    @Override
    public boolean containsUri(String uri) {
        boolean result = false;

        if (null!=currentCache) {
            result = currentCache.contains(uri);
        }

        return result;
    }

    @Override
    public boolean isDownloaded(String uri) {
        boolean result = false;

        if (null!=currentCache) {
            result = currentCache.isDownloaded(uri);
        }

        return result;
    }

    @Override
    public String getLocalPath(String uri) {
        String result = "";

        if (null!=currentCache) {
            result = currentCache.getPath(uri);
        }

        return result;
    }

    @Override
    public String getCachedFileName(String uri) {
        String result = "";

        if (null!=currentCache) {
            result = currentCache.getFileName(uri);
        }

        return result;
    }

    /**
     * Returns true when the uri is already pending, its file is already on disk, or a download was
     * handed to FileDownloader. Returns false for a missing uri, a null map, or when NetworkPolicy
     * refuses.
     */
    @Override
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already awaiting a result gets neither a second download nor a second count.
        if (isPendingDownload(uri)) {
            return true;
        }

        if (null!=currentCache && null!=uri && uri.length()>0) {

            // already in cache
            if (!overwrite && currentCache.isDownloaded(uri)) {
                String filePath = currentCache.getPath(uri);

                // A downloaded entry whose file has gone from disk falls through and is downloaded
                // again.
                File file = new File(filePath);
                if (file.exists()) {
                    currentCache.setState(uri, CacheState.READY);

                    broadcastAlreadyInCache(uri, filePath);

                    return true;
                }
            }

            // When the policy refuses, nothing is queued and false is returned.
            if (NetworkPolicy.canDownload()) {
                // Only a download actually started raises activeDownloads and shows the
                // foreground notification, so each completion takes back exactly one.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The service enters the foreground before the downloader starts, so the
                // notification is already showing while the download runs.
                showForeground(notification);

                currentCache.setState(uri, CacheState.QUEUED);

                File dir = new File(currentCache.getDirectory());
                // The result of mkdirs is ignored; it returns false both on failure and when the
                // directory already exists.
                dir.mkdirs();

                // The path is stored on the map first and then read back for TO_PATH, so both
                // agree.
                String path = currentCache.createPathFromUri(uri);
                currentCache.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", uri);
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TO_PATH", currentCache.getPath(uri));
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", autoplay);
                // The current filename travels with the download so the receivers can tell whether
                // a result belongs to the map that is current when it arrives.
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TIMESTAMP", System.currentTimeMillis());
                if (null!=autoplayIntent) {
                    intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // A download asked for through the binding starts this service too, so that it
                // outlives the screens' unbinding until the downloads end.
                startService(new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.START", null, this, AudioCacheService.class));

                // The uri is added last; from then on the check at the top turns away repeat
                // requests until a result removes it.
                addPendingDownload(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Creates the set on first use, after the receivers have set it to null once it emptied.
     */
    private void addPendingDownload(String key) {
        if (null==pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }
    /**
     * A null key or a null set both count as not pending.
     */
    final boolean isPendingDownload(String key) {
        return null!=pendingDownloads && null!=key && pendingDownloads.contains(key);
    }

    @Override
    public boolean downloadFile(String uri) {
        // Same as startDownload with overwrite and autoplay off and no pending intent.
        return startDownload(uri, false, false, null);
    }


    @Override
    public void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items get a cancel request; any CANCELLED broadcast the
        // downloader sends back is handled in FileDownloaderReceiver, which releases the count.
        if (null!=currentCache && null!=uri && uri.length()>0) {

            CacheState cacheState = currentCache.getState(uri);

            if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", uri);
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        if (null!=currentCache) {
            // Each item setter changes nothing once the map has been set to null in onDestroy.
            currentCache.setProgress(uri, progress);
        }
    }

    @Override
    public void setItemProgressState(String uri, int progress, CacheState cacheState) {
        if (null!=currentCache) {
            currentCache.setProgress(uri, progress, cacheState);
        }
    }

    @Override
    public void setItemState(String uri, CacheState cacheState) {
        if (null!=currentCache) {
            currentCache.setState(uri, cacheState);
        }
    }

    @Override
    public void setItemCached(String uri, boolean cached) {
        if (null!=currentCache) {
            currentCache.setCached(uri, cached);
        }
    }

    @Override
    public boolean deleteCachedFile(String uri) {
        // Returns true whenever the entry is marked downloaded, even if its path is empty or the
        // delete later fails. The outcome comes through the callback, or is applied at once when
        // the file is already missing. Returns false when NetworkPolicy.canDownload refuses.
        if (null != currentCache && null != uri && uri.length() > 0) {

            if (!NetworkPolicy.canDownload()) {
                return false;
            }

            if (currentCache.isDownloaded(uri)) {

                final String path = currentCache.getPath(uri);

                if (null != path && path.length()>0) {
                    File file = new File(path);

                    if (file.exists()) {
                        // The callback marks the cache the delete began in, even when another
                        // file is current by then or the service is gone.
                        final AudioCacheMap cache = currentCache;
                        FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // The uri parameter is used in the callback as an effectively
                                    // final variable, and path is declared final for the same
                                    // reason.
                                    cache.setCached(uri, false);
                                    cache.setState(uri, CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleter.execute(path);
                    } else {
                        // A file that is already missing only needs its entry reset; no DELETED
                        // broadcast is sent in this case.
                        currentCache.setCached(uri, false);
                        currentCache.setState(uri, CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Built once and reused, so content text and progress set on it carry into later builds until
     * they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null==notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker(notificationTicker)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void showForeground(Notification notification) {

        // Every download startDownload hands to FileDownloader adds one here. Each
        // finished, cancelled or failed download takes one away in the receivers. When the count
        // reaches zero, the cache is saved, the foreground notification is removed and the service
        // stops once unbound, so the two sides must stay paired.
        activeDownloads++;

        // startForeground with the same id each time updates the one notification instead of
        // stacking new ones.
        startForeground(R.id.audio_download_notification, notification);
    }
}
