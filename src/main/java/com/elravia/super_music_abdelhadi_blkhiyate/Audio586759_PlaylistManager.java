/*
 * Runs playlist jobs one after another on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist with tracks read from resource string arrays, and saves a
 * playlist to a file. Each step records a PlaylistStatus in a volatile field and also in private
 * SharedPreferences under "STATUS", so other components can read progress through the static
 * getStatus helpers even when no instance exists. Results go out as local broadcasts carrying the
 * status name, file name or playlist id. A successful load or expansion replaces the static
 * currentPlaylist and tells AudioService. A cancel intent is handled on the main thread in
 * onStartCommand; it flags the active loader or expander and stops the service.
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

public class Audio586759_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Status of the job this instance is running. It is volatile because the worker thread writes
	 * it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel intent and read by the worker thread; once set it stays
	 * true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * The latest builder and file objects are kept here so that cancel handling and onDestroy can
	 * reach them from the main thread; savePlaylist also puts its writer into loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;

	private final static String ACTION_LOAD_KEY = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND_KEY = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE_KEY = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL_KEY = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.action.CANCEL";

	private final static String PLAYLIST_MANAGER_KEY_PREFIX = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.";

	private final static String PREFERENCES_NAME = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager";

	/**
	 * Extras use this prefix, which has no Audio586759 segment, while broadcast actions use
	 * PLAYLIST_MANAGER_KEY_PREFIX, the value getKeyPrefix returns.
	 */
	private final static String EXTRA_KEY_PREFIX = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.";
	public final static String EXTRA_FILES_RES_ID_KEY = EXTRA_KEY_PREFIX
			+ "extra.FILES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID_KEY = EXTRA_KEY_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TITLES_RES_ID_KEY = EXTRA_KEY_PREFIX
			+ "extra.TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID_KEY = EXTRA_KEY_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	public final static String EXTRA_STATUS_KEY = EXTRA_KEY_PREFIX
			+ "extra.STATUS";
	public final static String EXTRA_FILENAME_KEY = EXTRA_KEY_PREFIX
			+ "extra.FILENAME";

	public final static String EXTRA_SAVE_AFTER_EXPANDING_KEY = EXTRA_KEY_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID_KEY = EXTRA_KEY_PREFIX
			+ "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS_KEY = EXTRA_KEY_PREFIX
            + "extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED_KEY = PLAYLIST_MANAGER_KEY_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED_KEY = PLAYLIST_MANAGER_KEY_PREFIX
				+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED_KEY = PLAYLIST_MANAGER_KEY_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED_KEY = PLAYLIST_MANAGER_KEY_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR_KEY = PLAYLIST_MANAGER_KEY_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Shared by the whole process. Loads and expansions write it, and the expand and save jobs
	 * read it.
	 */
	private static Playlist currentPlaylist;
	// True while a manager lives in this process: a busy status without one was left by a process
	// that died.
	private static boolean running;


	public Audio586759_PlaylistManager() {
		super("Audio586759_PlaylistManager");
	}

	/**
	 * A stored string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null)
				&& sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		// If the process dies during LOADING, "LOADING" stays stored; in a new process running is
		// false, so callers see UNKNOWN instead of a job that will never finish.
		if (!running && status.isBusy()) {
			status = PlaylistStatus.UNKNOWN;
		}

		return status;
	}

	static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_KEY, null, context,
                Audio586759_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_KEY, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which needs
        // maxAgeMillisecs > 0; an intent without this extra defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
        return intent;
    }

	public static String getKeyPrefix() {
		return PLAYLIST_MANAGER_KEY_PREFIX;
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (Audio586759_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING);
	}

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone, so a write in progress is not marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		running = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_KEY.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent
					.getStringExtra(EXTRA_FILENAME_KEY);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, DateUtils.DAY_IN_MILLIS);

			Playlist playlist;
			// A missing or empty file name ends the job with ERROR_LOADING, and the error
			// broadcast then carries no file name.
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
                return;
            }

            playlist = loadPlaylist(fileName, maxAgeMillisecs);

            // loadPlaylist returns null on cancel and leaves LOADING in place, so the cancelled
            // status is set here. The expander is checked too because an earlier expand job in
            // this instance may have been cancelled.
            if (cancelled
                    || ((loader != null) && (loader.isCancelled()))
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // When nothing was cancelled, a null result means loadPlaylist already set the reason,
            // such as NOT_FOUND or STALE, and that name is sent with the broadcast.
            if (playlist == null) {
                Intent notLoadedMessage = new Intent();
                notLoadedMessage
                        .setAction(BROADCAST_PLAYLIST_NOT_LOADED_KEY);
                notLoadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedMessage.putExtra(EXTRA_STATUS_KEY, status.name());
                notLoadedMessage.putExtra(EXTRA_FILENAME_KEY,
                        fileName);
                broadcastManager.sendBroadcast(notLoadedMessage);

            } else {
                broadcastPlaylistLoaded(playlist, fileName);
            }
            	return;
        }

		// The save job writes this playlist; the expand job replaces it with the built result.
		Playlist playlist = currentPlaylist;
		int resourceIdFiles = 0;
		int resourceIdDescriptions = 0;
		int resourceIdTitles = 0;
		int resourceIdTrackTypes = 0;

		String unsavedPlaylistId = null;
		boolean saveAfterExpanding = false;
		String fileName = null;

		if (ACTION_EXPAND_KEY.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			unsavedPlaylistId = currentPlaylist.id;
			// All four ids are needed, since getStringArray is called on each of them.
			resourceIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY,
					0);
			resourceIdTitles = intent.getIntExtra(
					EXTRA_TITLES_RES_ID_KEY, 0);
			resourceIdDescriptions = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
			resourceIdTrackTypes = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
			fileName = intent.getStringExtra(EXTRA_FILENAME_KEY);
			// A null file name passes this test because "".equals(null) is false; savePlaylist
			// then rejects it with ERROR_SAVING.
			if ((!"".equals(fileName))
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING_KEY, false)) {
				saveAfterExpanding = true;
			}


			// Cleared so that a builder that never runs leads to ERROR_EXPANDING below.
			playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // The builder starts from the current playlist's id, title and settings, so
                    // the expanded playlist keeps the same id that the broadcasts report.
                    this.expander = new Playlist.PlaylistBuilder(
                            currentPlaylist.id, currentPlaylist.title);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(resourceIdFiles);
                        String[] titles = res.getStringArray(resourceIdTitles);
                        String[] descriptions = res
                                .getStringArray(resourceIdDescriptions);
                        String[] trackTypes = res
                                .getStringArray(resourceIdTrackTypes);
                        expander.description = currentPlaylist.description;
                        expander.author = currentPlaylist.author;
                        expander.shuffleMode = currentPlaylist.shuffleMode;
                        expander.repeatMode = currentPlaylist.repeatMode;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
				}
            }
			// A cancel that arrives while tracks are being added shows up on the builder after
			// build returns.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unsavedPlaylistId);
				return;
			}
			if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				// Receives the expanded playlist, which replaces currentPlaylist a few lines
				// further down.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent expandedMessage = new Intent();
					expandedMessage
							.setAction(BROADCAST_PLAYLIST_EXPANDED_KEY);
					expandedMessage.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only after AudioService has received the new
					// playlist.
					currentPlaylist = playlist;
					expandedMessage.putExtra(
							EXTRA_PLAYLIST_ID_KEY,
							playlist.id);
					broadcastManager.sendBroadcast(expandedMessage);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unsavedPlaylistId);
				return;
			}
			if (playlist != null) {
				// Saving here moves the status from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING, and sends a second broadcast after the expanded one.
				if (saveAfterExpanding) {
					savePlaylist(playlist, fileName);
				}
			}
        } else if (ACTION_SAVE_KEY.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent
                    .getStringExtra(EXTRA_FILENAME_KEY));
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag a job that the worker thread is running. The
		// cancel intent is still passed to super, and onHandleIntent matches none of its actions
		// for it.
		if ((intent != null)
				&& (ACTION_CANCEL_KEY.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns null on cancel, failure, stale data or any exception; in those cases the status has
     * already been set to the reason, except on cancel, which leaves LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader == null) {
			return playlist;
		}

        try {
            // The time is taken before load, so age is measured from when the load started.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);

            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long age = now - loader.timestamp;
            // Example: with the default max age of 86,400,000 ms, a file stamped two days ago has
            // an age of 172,800,000 and is STALE. A negative age, from a timestamp in the future,
            // also counts as stale.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist p, String fileName) {
		if ((p == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces the load object in loader, which is why onDestroy checks for SAVING before
		// cancelling it.
		loader = new Playlist.PlaylistFile(p);
		if (loader != null) {
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException ex) {
                ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

    private void setStatus(PlaylistStatus status) {
		this.status = status;
		// putStatus commits synchronously, so getStatus called from another component right after
		// sees the new value.
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		Intent loadedMessage = new Intent();
		loadedMessage.setAction(BROADCAST_PLAYLIST_LOADED_KEY);
		loadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
		// Every successful load goes through here, so currentPlaylist always holds the most
		// recently loaded playlist.
		currentPlaylist = playlist;
		if (fileName != null) {
			loadedMessage.putExtra(EXTRA_FILENAME_KEY,
					fileName);
		}
		loadedMessage.putExtra(EXTRA_PLAYLIST_ID_KEY,
				playlist.id);
		broadcastManager.sendBroadcast(loadedMessage);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedMessage = new Intent();
		savedMessage.setAction(BROADCAST_PLAYLIST_SAVED_KEY);
		savedMessage.addCategory(Intent.CATEGORY_DEFAULT);
		savedMessage
				.putExtra(EXTRA_FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(savedMessage);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent errorMessage = new Intent();
		errorMessage.setAction(BROADCAST_ERROR_KEY);
		errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was set just before the call, for example CANCELLED_LOADING
		// or ERROR_SAVING.
		errorMessage.putExtra(EXTRA_STATUS_KEY, status.name());
		if (fileName != null) {
			errorMessage.putExtra(EXTRA_FILENAME_KEY,
					fileName);
		}
        if (playlistId != null) {
            errorMessage.putExtra(EXTRA_PLAYLIST_ID_KEY,
                    playlistId);
        }
        broadcastManager.sendBroadcast(errorMessage);
    }

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit blocks until the value is written, which is acceptable because every
				// caller runs on the worker thread.
				editor.commit();
			}
		}
	}
}
