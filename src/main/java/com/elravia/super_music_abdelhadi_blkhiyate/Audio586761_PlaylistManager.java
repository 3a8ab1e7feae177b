/*
 * Runs playlist load, expand and save requests one at a time on a background thread, reports each
 * outcome as a local broadcast, and stores progress as a status name in shared preferences. A load
 * reads a saved playlist file and rejects it if it is older than a maximum age. A good load goes
 * both to AudioService and to the shared current playlist. An expand builds a new playlist from
 * the current one plus track arrays from string-array resources and may then save it, and a save
 * writes the current playlist to a file. Expand and save read the static current playlist, which
 * load, expand or setCurrentPlaylist last set. A cancel request is handled on the main thread: it
 * marks the active file store and builder cancelled and stops the service.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio586761_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.";
    /**
     * The action prefix with its trailing dot removed. readStatus and saveStatus both open this
     * preferences file, so the static helpers can read a status written by the service from any
     * context.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Key under which the status name is stored in the preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Shared across instances. The loaded and expanded broadcasts and setCurrentPlaylist write it;
     * EXPAND uses it as its source and SAVE writes it to a file.
     */
    private static Playlist currentPlaylist;
    // True while a manager lives in this process: a busy status without one was left by a process
    // that died.
    private static boolean running;

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
     * by onStartCommand and onDestroy. It is volatile so those threads see the current file store
     * when they cancel it.
     */
    private volatile Playlist.PlaylistFile fileStore;

    /**
     * Volatile for the same reason as fileStore: onHandleIntent creates it on the worker thread
     * and cancel requests reach it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true only by a cancel request in onStartCommand, and checked by the load and expand
     * paths on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status from setStatus. Error broadcasts send it as EXTRA_STATUS,
     * and onDestroy checks it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio586761_PlaylistManager() {
        super("Audio586761_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. Without the max-age extra, onHandleIntent
     * would apply its 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Let us try to load the playlist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio586761_PlaylistManager.class);

        // Set the playlist filename.
        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist only when the file opened, was neither cancelled nor failed, and
     * passed the age check; otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.fileStore = new Playlist.PlaylistFile();

        if (this.fileStore != null) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                // Throws FileNotFoundException when there is no saved file, which maps to
                // NOT_FOUND; any other IOException maps to ERROR_LOADING.
                this.fileStore.load(this, fileName);

                // A cancelled open leaves the status as LOADING and a failed one sets
                // ERROR_LOADING, both with playlist null; the caller then reports cancellation or
                // sends NOT_LOADED.
                if (!this.fileStore.isCancelled() && !this.fileStore.hasFailed()) {
                    // Attempt to load the playlist.
                    long playlistAgeMilliSecs = currentTime - this.fileStore.timestamp;

                    // A limit of zero or less accepts any age. Otherwise the age must be between
                    // zero and the limit inclusive. With a limit of 86,400,000 and a file saved
                    // 1,000 ms ago, the age is 1,000 and the file is accepted. A timestamp ahead
                    // of the current time gives a negative age, which is marked STALE.
                    if (maxAgeMillisecs <= 0 || playlistAgeMilliSecs >= 0 && playlistAgeMilliSecs <= maxAgeMillisecs) {
                        playlist = this.fileStore.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist reaches AudioService here; a stale one is dropped
                        // and null is returned.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The loaded playlist is too old.
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.fileStore.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            // In the case of any exception assume there is no loadable
            // saved version of the list.
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The static helpers below use it, so they
     * work without the service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                // Read the current status.
                String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string always comes from name() in saveStatus, so valueOf maps it
                // back to the same constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        // Only the returned value changes; the stored status stays as it was until the next
        // setStatus.
        if (!running && status.isBusy()) {
            status = PlaylistStatus.UNKNOWN;
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio586761_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, ends at once with ERROR_SAVING and an error
     * broadcast. broadcastError leaves out the file-name extra when the name is null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Are the parameters valid?
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Needed on the expand-then-save path, where the status is still EXPANDED. onDestroy reads
        // SAVING and leaves the write running.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the load-time file store, so a cancel request now reaches this save's file
        // store.
        this.fileStore = new Playlist.PlaylistFile(playlist);

        if (this.fileStore != null) {
            try {
                this.fileStore.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);

                // Send a status-update broadcast message that the playlist
                // has been saved.
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);

                // Send a status-update broadcast message that the playlist
                // has not been saved.
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the stored copy, so the instance and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist gets this playlist. The playlist must be non-null because its id is
        // read.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name, which after a load here is NOT_FOUND, STALE or ERROR_LOADING,
        // so the failed load can be told apart.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in the loaded broadcast, the static playlist is set first so receivers can fetch the
        // expanded playlist by calling getCurrentPlaylist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        // A null file name or playlist id is left out, so receivers see the extra as absent.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the status from readStatus, with its replacement of busy statuses left by a dead
     * process.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);

        loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(context);

        savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marks a live manager in this process; readStatus trusts busy statuses only while this is
        // true.
        running = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // If saving, just let it be. Otherwise, stop loading.
        if (status != PlaylistStatus.SAVING) {
            // When the status is SAVING, the file store is left alone so a write in progress can
            // finish.
            boolean causeCancellationOnFileStore = this.fileStore != null
                    && (this.fileStore.isPending() || this.fileStore.isRunning());

            if (causeCancellationOnFileStore) {
                // Cancels by setting the load state directly; the worker sees it through the
                // isCancelled checks.
                this.fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;

            }
        }

        // Stop expanding, if in progress.
        boolean causeCancellationOnExpander = this.expander != null
                && (this.expander.isPending() || this.expander.isRunning());

        // The expander is cancelled whatever the status, including during a save.
        if (causeCancellationOnExpander) {
            this.expander.cancel();
        }
        // Cleared before super.onDestroy, so busy statuses stored after this point read as
        // UNKNOWN.
        running = false;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            boolean saveAfterExpanding = false;
            // Resource ids missing from an EXPAND intent fall back to 0.
            int defaultId = 0;
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                // Let us try to load the playlist.
                this.setStatus(PlaylistStatus.LOADING);

                // Get the playlist filename.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Get an optional maximum age for the playlist. The default is 24
                // hours.
                long defaultMaxAgeInMilliSecs = (long) 24 * 60 * 60 * 1000;
                // The 24-hour default is 86,400,000 ms and applies only when the extra is absent;
                // createLoadIntent passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeInMilliSecs);

                playlist = null;
                // A null or empty name fails at once, without creating a file store.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Is the loading task cancelled?
                if (cancelled || this.fileStore != null && this.fileStore.isCancelled()
                        || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, fileName);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }

                return;
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local, so a later change to the static field does not affect this
                // expand.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String currentPlaylistId = sourcePlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultId);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultId);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultId);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultId);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test. With the save flag true,
                    // savePlaylist then gets null, sets ERROR_SAVING and sends an error broadcast.
                    saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the source's id and title, so the expanded
                            // playlist has the source's id.
                            this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                this.expander.description = sourcePlaylist.description;
                                this.expander.category = sourcePlaylist.category;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.coverArt = sourcePlaylist.coverArt;
                                this.expander.shuffleMode = sourcePlaylist.shuffleMode;
                                this.expander.repeatMode = sourcePlaylist.repeatMode;
                                // Tracks come from four string arrays read from the requested
                                // resource ids.
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks or build is reported as
                    // CANCELLED_EXPANDING, not as a result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the expanded playlist, as the broadcast
                        // is.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving comes last, so its SAVING and then SAVED or ERROR_SAVING statuses
                        // replace EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }

                    return;
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist ends in ERROR_SAVING through savePlaylist's check.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }

        }
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel therefore takes effect while
     * an earlier request is still running on the worker, not after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Make sure to cancel loading or expanding, if in progress.
                if (this.fileStore != null) {
                    this.fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }


                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stop the service.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
