/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. LOAD reads a saved playlist file, EXPAND rebuilds
 * the shared current playlist with tracks from four string-array resources, and SAVE writes the
 * current playlist to a named file. A loaded or expanded playlist is kept in the static
 * currentPlaylist and passed to AudioService. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so the static isLoading, isSaving and isExpanding checks can read
 * progress from other components. A CANCEL intent is handled in onStartCommand on the main thread,
 * where it can reach a request that is still running.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586758_PlaylistManager
extends IntentService {
    /**
     * Broadcast actions sent through LocalBroadcastManager, so they reach only receivers
     * registered with it in this process.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Request actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL".
     */
    private static final String ID_PREFIX = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.";
    public static final String PREFERENCES_NAME = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; it is
     * replaced by a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist = null;
    // True while a manager lives in this process: a busy status without one was left by a process
    // that died.
    private static boolean running;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can mark the in-flight
     * builder or file as cancelled from another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Mirrors the value written to preferences by setStatus; broadcasts read their EXTRA_STATUS
     * from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio586758_PlaylistManager() {
        super("Audio586758_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved copy of any age, whereas a LOAD intent
     * with no age extra gets a limit of one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio586758_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio586758_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Returns null on cancel, on failure, on a stale copy or when the file is missing. Each case
     * except cancel also sets a status, which the caller reports in the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Assigned before loading so a concurrent cancel can set this file's state and stop the
        // load.
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile == null) return null;
        try {
            // The time is taken before the load, so time spent reading the file does not count
            // toward the copy's age.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            if (this.playlistFile.isCancelled()) return null;
            if (this.playlistFile.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with the one-day default of 86,400,000 ms, a copy stamped two days ago has
            // age 172,800,000, which is over the limit, so STALE is set; a timestamp later than
            // now gives a negative age and is also STALE.
            long age = now - this.playlistFile.timestamp;
            // A non-positive maximum age accepts a saved copy of any age.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.playlistFile.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // A missing file gets NOT_FOUND, not ERROR_LOADING, so receivers of NOT_LOADED can
            // tell it apart from a read failure.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the last status written by any instance, which lets callers with only a Context check
     * progress.
     */
    static PlaylistStatus readSavedStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null) return status;
        if (!preferences.contains(STATUS_PREFERENCE)) return status;
        // The stored string must match a PlaylistStatus constant name, as saveStatus writes it
        // with name().
        status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        if (!running && status.isBusy()) return PlaylistStatus.UNKNOWN;
        return status;
    }

    public static String getActionPrefix() {
        return ID_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio586758_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Checks input before setting SAVING; a null playlist or a null or empty filename ends with
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        if (filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Stored in the field like a load, but onDestroy leaves it alone while the status is
        // SAVING, so a write in progress is not marked cancelled.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) return;
        try {
            this.playlistFile.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    /**
     * Must run before any broadcastError or NOT_LOADED broadcast, because those copy the status
     * field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS_PREFERENCE, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so a status check from another component right after this
        // call sees the new value.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Receivers learn why the request failed from this status name, e.g. ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio586758_PlaylistManager.readSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so either check reports a busy
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio586758_PlaylistManager.readSavedStatus(context);
        if (status == PlaylistStatus.LOADING) return true;
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio586758_PlaylistManager.readSavedStatus(context);
        if (status == PlaylistStatus.SAVING) return true;
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so readSavedStatus stops reporting busy statuses as
        // UNKNOWN while this instance lives.
        running = true;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled on shutdown, but a save is let finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        if (intent == null) {
            return;
        }
        // Every request sets a busy status first, so status checks report work as soon as the
        // worker picks up the intent.
        if ((Audio586758_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action = intent.getAction())) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to one day; createLoadIntent passes 0 to accept any age.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // A CANCEL seen during the load wins over the load's own result and reports
            // CANCELLED_LOADING.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // A file or builder marked cancelled also ends as CANCELLED_LOADING, covering a load
            // that returned null because its file state was set to CANCELLED.
            if ((this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                if (playlist != null) {
                    if (playlist == null) return;
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The loaded playlist replaces the shared one only on success; failures leave
                    // currentPlaylist as it was.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        if ((Audio586758_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Reads the shared playlist once, so a concurrent setCurrentPlaylist cannot swap it
            // midway through the expand.
            Playlist original = currentPlaylist;
            if (original == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = original.id;
            // Each extra names a string-array resource; the four arrays are passed together to
            // addTracks.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename still passes this test, and
            // savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist completePlaylist = null;
            Resources res = null;
            if (!this.cancelled) {
                if (original == null) {
                    completePlaylist = null;
                } else if ((res = this.getResources()) == null) {
                    completePlaylist = null;
                } else {
                    // The rebuilt playlist keeps the original's id and title, and the next lines
                    // copy its description, category, shuffle and repeat modes.
                    this.playlistBuilder = new Playlist.PlaylistBuilder(original.id, original.title);
                    if (this.playlistBuilder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        this.playlistBuilder.description = original.description;
                        this.playlistBuilder.category = original.category;
                        this.playlistBuilder.shuffleMode = original.shuffleMode;
                        this.playlistBuilder.repeatMode = original.repeatMode;
                        completePlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        completePlaylist = null;
                    }
                }
            } else {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, original.id);
                return;
            }
            // A builder cancelled from onStartCommand while tracks were being added ends as
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (completePlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // The service is told about the expanded playlist, which then replaces
                // currentPlaylist.
                AudioService.onPlaylistExpanded(completePlaylist);
                if (completePlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = completePlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, completePlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // Saving runs only after the EXPANDED broadcast, so receivers learn of the expanded
            // playlist before any save result.
            if (!saveAfterExpanding) return;
            this.savePlaylist(completePlaylist, filename);
            return;
        }
        if ((Audio586758_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
            // SAVE writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if
            // nothing has been loaded or set.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist current = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(current, filename);
            return;
        }
        // Cancelling is handled in onStartCommand.
        if (!(Audio586758_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
        // here even while onHandleIntent is busy with an earlier request.
        if (intent != null && (Audio586758_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            // Stopping the service runs onDestroy, which also cancels any builder that is still
            // pending or running.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
