/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker thread and
 * reports their outcome to local subscribers through broadcasts. The intent's action picks the
 * job, and onHandleIntent handles one request at a time. Each job keeps a status in a field and
 * also writes it to shared preferences, then sends a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR broadcast. The playlist from a load or an expansion
 * goes into a static field that other classes read with getLoadedPlaylist, so expand and save work
 * on whatever was left there last. A cancel request is caught in onStartCommand before it is
 * queued and flags the current file or builder, and the worker checks these flags once a load or
 * build returns.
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

public class Audio586756_PlaylistManager extends IntentService {
	
	// Load a playlist from a file
	public static final String ACTION_LOAD = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.action.LOAD";
	/**
	 * A value of zero or less accepts a file of any age. When the extra is absent, onHandleIntent
	 * uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Expand the loaded playlist with the tracks from resource arrays
	public static final String ACTION_EXPAND = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.action.EXPAND";
	/**
	 * The four array ids are read as string arrays and passed together to
	 * PlaylistBuilder.addTracks. A missing extra defaults to 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not an empty string. The file is then written after the
	 * expanded playlist has been broadcast.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Save the playlist to filename
	public static final String ACTION_SAVE = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME";
	
	// Cancel the service, which will be done by setting 'cancelled' to true
	public static final String ACTION_CANCEL = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.action.CANCEL";
	
	/**
	 * Carries the PlaylistStatus name, so receivers can tell NOT_FOUND, STALE, a cancel or an
	 * error apart.
	 */
	public static final String EXTRA_STATUS = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcasts sent to the subscribers
	public static final String PLAYLIST_LOADED = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the preferences file holding the last status under the STATUS key, so readStatus can
	 * answer without a running service.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager";
	private static final String STATUS = "STATUS";

	// The local broadcast manager that will be used to notify the subscribers
	private LocalBroadcastManager broadcastManager;
	
	// File through which the playlist is loaded or saved
	private volatile Playlist.PlaylistFile playlistFile;

	// Current status, also stored in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and can be read or set from other classes
	 * within the same process.
	 */
	private static Playlist loadedPlaylist;

	// True while a manager lives in this process: a busy status without one was left by a process
	// that died.
	private static boolean running;
	
	
	// True if loading or expansion is cancelled
	private volatile boolean cancelled;
	
	/**
	 * Volatile because the worker thread sets it while onStartCommand and onDestroy cancel it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	public Audio586756_PlaylistManager() {
		super("Audio586756_PlaylistManager");
	}
	
	/**
	 * Passes 0 as the max age, which makes loadPlaylist accept the file however old its timestamp
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio586756_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return loadIntent;
	}
	
	
	/**
	 * Returns null on any outcome except a fresh, uncancelled, unfailed load. The reason is left
	 * in status (NOT_FOUND, STALE, ERROR_LOADING), and the file is kept in playlistFile so a
	 * cancel can reach it mid-load.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					playlist = null;
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: maxAgeMillis is one day (86,400,000) and the file was stamped two
					// hours ago, so age is 7,200,000 and the playlist is FRESH. A timestamp in the
					// future gives a negative age, so the file counts as STALE unless maxAgeMillis
					// is zero or less.
					long age = now - playlistFile.timestamp;
					if (maxAgeMillis <= 0l 
							|| (age >= 0l && age <= maxAgeMillis)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service gets the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Older than the allowed age
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}

		return playlist;
	}

	
	/**
	 * A status saved as busy while no manager is running in this process was left by a process
	 * that ended mid-job. It is reported as UNKNOWN so that callers are not blocked forever.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		if (!running && status.isBusy()) {
			status = PlaylistStatus.UNKNOWN;
		}
		
		return status;
	}
	
	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which lack the
	 * Audio586756 segment.
	 */
	public static String getPackagePrefix() {
		return "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.";
	}
	
	
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio586756_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	

	/**
	 * A null playlist, a null or empty filename, or an IOException from write all end in
	 * ERROR_SAVING plus an ERROR broadcast. Only a completed write sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, so it must be set before broadcastError is
	 * called. The preference copy feeds readStatus in other components.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses whatever status was last set, so callers set the failure status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * Returns true if the state is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the state is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the state is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Lets readStatus tell a live busy status from one left by a process that ended.
		running = true;
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled, but a save in progress is left alone. The
		// builder is cancelled whenever it is still pending or running.
		if (status != PlaylistStatus.SAVING 
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (playlistBuilder != null 
				&& (playlistBuilder.isRunning()
					|| playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		running = false;
		
		super.onDestroy();
	}

	
	/**
	 * This method is invoked on the worker thread with the Intent sent to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding reports the load even while the filename
				// is still being checked.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Loading may be cancelled before it's over
					if (cancelled
							||
							(playlistFile != null && playlistFile.isCancelled())
							|| 
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Stored before broadcasting, so a receiver that calls getLoadedPlaylist
						// gets the new playlist.
						setLoadedPlaylist(playlist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename skips loading and is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once into a local, so a later change to the static field cannot swap the
				// playlist midway through the expansion.
				final Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					 
					final int filesResId = intent.getIntExtra(Audio586756_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio586756_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio586756_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio586756_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, which passes this test. savePlaylist then
					// reports ERROR_SAVING after the expansion has succeeded.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final Playlist playlist;
					
					// This may be cancelled before the expansion starts
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand == null) {
						playlist = null;
					}
					else {
						final Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						}
						else {
							// Initiate the playlist expansion.
							playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							
							if (playlistBuilder == null) {
								playlist = null;
							}
							else {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
		
								playlistBuilder.author = playlistToExpand.author;
								playlistBuilder.category = playlistToExpand.category;
								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.coverArt = playlistToExpand.coverArt;
								playlistBuilder.shuffleMode = playlistToExpand.shuffleMode;
								playlistBuilder.repeatMode = playlistToExpand.repeatMode;
								
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build, since a cancel can reach the builder while tracks are
					// being added.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Receivers see PLAYLIST_EXPANDED before the optional save sends
						// PLAYLIST_SAVED or ERROR.
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded playlist, which also becomes the
						// loaded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							setLoadedPlaylist(playlist);
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Nothing has been loaded or expanded yet, so there is no playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the last load or expansion left. If there is none, this
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}
	
	
	// Cancellation is handled here, before the intent is queued for the worker thread
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, so a cancel reaches the worker's current file and builder right
		// away instead of waiting behind the queued job.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio586756_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, but onHandleIntent has no branch for
		// ACTION_CANCEL, so the worker does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
