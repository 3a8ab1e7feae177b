/*
 * Shows a list of audio tracks and controls a bound AudioService through start-service intents for
 * play, pause, stop, previous and next. A control bar mirrors the player's state with a seek bar,
 * time labels and shuffle and repeat indicators. Playlists are built straight from resource arrays
 * or, when expandable, are loaded, expanded and saved by Audio586761_PlaylistManager, which
 * answers through local broadcasts handled by PlaylistManagerReceiver. A bound AudioCacheService
 * backs the download, cancel and delete actions, and CacheSyncTask checks its records against the
 * files on disk after each cache bind. Context-menu actions also set tracks as ringtone,
 * notification or alarm sounds after write-settings and storage permission steps, and open
 * track-info dialogs filled by background metadata tasks. Service bindings and receivers are made
 * in onStart and released in onStop, so player updates reach the screen only while it is started.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to its own control buttons and is both the item-click and the context-menu
 * listener of the PlaylistAdapter, which is why refreshList passes it to the adapter three times.
 */
public class Audio586761 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//region Private static fields
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static ParentChecker helper = new ParentChecker();
	//endregion

	//region Constants
	private final static int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	/**
	 * The three sound types are passed to SetRingtoneService as the RINGTONE_TYPE extra and are
	 * the only values getSoundTypeName accepts; any other value makes it throw.
	 */
	private final static int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private final static int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
	/**
	 * Action that opens the system screen where the user lets this package write system settings;
	 * the screen is started for REQUEST_CHANGE_SETTINGS, so the outcome comes back through
	 * onActivityResult.
	 */
	private final static String MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";

	// Context menu groups (the first three double as permission request codes)
	private final static int CONTEXT_MENU_AS_RINGTONE = 1;
	/**
	 * Each value is a menu group id, while the menu item id carries the track's list position, so
	 * onContextItemSelected switches on the group and reads the item id as the track index.
	 */
	private final static int CONTEXT_MENU_AS_NOTIFICATION_TONE = 2;
	private final static int CONTEXT_MENU_AS_ALARM_TONE = 3;
	private final static int CONTEXT_MENU_SHARE_AS_MESSAGE = 4;
	private final static int CONTEXT_MENU_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXT_MENU_QUEUE_FOR_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_REMOVE_FROM_QUEUE = 13;
	private final static int CONTEXT_MENU_PLAY_TRACK = 14;
	private final static int CONTEXT_MENU_PLAY_STREAM = 15;
	private final static int CONTEXT_MENU_PAUSE = 16;
	private final static int CONTEXT_MENU_STOP = 17;
	private final static int CONTEXT_MENU_RESTART = 18;
	private final static int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Ids for the managed dialogs: DIALOG_GETINFO is the indeterminate progress dialog shown while
	 * metadata loads, and DIALOG_TRACK_INFO is the result dialog that onPrepareDialog fills from
	 * the trackInfo fields.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETINFO = 3;
	/**
	 * Differs from the permission request codes 1 to 3, and it is checked only in
	 * onActivityResult, never in onRequestPermissionsResult.
	 */
	private final static int REQUEST_CHANGE_SETTINGS = 50;
	//endregion

	//region Member variables
	// Non-persistent
	int startIndex = -1;
	/**
	 * Together with pendingRequestValue this holds the ringtone action (a context menu group from
	 * 1 to 3) and the track index that wait on a permission step; -1 in both means nothing is
	 * pending. Both are saved in the instance state, so the request survives the screen being
	 * recreated while the system settings screen is in front.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so that a new message replaces the text of the one already shown instead
	 * of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Set from the toolbar palette in onToolbarSwatchReady and used as the control bar's
	 * background.
	 */
	private int color;
	/**
	 * Both colors are replaced by applyThemeColors: the accent tints the play, pause, previous and
	 * next icons, the title, the time labels and "on" indicators, while toolbarColor tints the
	 * shuffle and repeat icons in their "off" state.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarColor = 0xdfffffff;
	/**
	 * bindRequested turns true as soon as bindService is called, but serviceBound only once
	 * onServiceConnected runs. onStop unbinds on bindRequested, so a bind that has not connected
	 * yet is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The text last put in the track title. It is saved and restored, and it is compared with the
	 * no_track string to decide whether the player's text may overwrite it.
	 */
	private String statusText;
	/**
	 * The toolbar refresh item, or null when the menu has none or has not been created yet.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request for the refresh spinner made before refreshItem existed;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	//endregion

	//region Member variables (track info)
	private View trackInfoView;
	/**
	 * True while the info dialog is up, so that after recreation onPrepareDialog refills the
	 * restored dialog; the dialog's positive button and its cancel listener set it false again.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view, read in onSaveInstanceState and applied
	 * again by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill the info dialog; a null or empty value hides that section's heading, rule
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up; non-null from the request until the result or a
	 * failure. It is parcelled into the saved state so that a lookup interrupted by recreation can
	 * start again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata loader; the progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoLoader infoTask;
	/**
	 * Compared with a live stream's URI by isNewBadHtml; when the two are equal, the stream-info
	 * fetch is skipped and the dialog opens with empty info.
	 */
	volatile String lastBadHtml;
	//endregion

	//region Member variables (widgets and forms)
	protected RecyclerView recyclerView;
	/**
	 * Besides laying out the list, it supplies the first fully visible position to
	 * saveListPosition and is scrolled by restoreListPosition.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * These flags gate the context menu entries and the share action; onContextItemSelected checks
	 * the same flags again before acting on an entry.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * updateSeekBar looks this view up again on every call and onStop sets it to null, so
	 * seekUpdater and the receivers check it for null before use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	//endregion

	//region Member variables (services and receivers)
	private AudioService player;
	/**
	 * Null until the cache service binds. Most cache actions then fall back to starting
	 * AudioCacheService with an intent, while cancelling a queued download needs the binding.
	 */
	private AudioCacheService audioCache;
	/**
	 * Holds the value returned by bindService, so a bind that failed is never unbound in onStop.
	 */
	private boolean audioCacheBound;
	private CacheHandle serviceHolder;
	/**
	 * Each receiver is null while it is not registered: onStart registers only the null ones, and
	 * onStop unregisters them and sets them back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	//endregion

	//region Other
	private final Handler handler = new Handler();
	/**
	 * While a track is paused, each run of this runnable flips the current-time label between
	 * visible and invisible, so the time appears to blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first run hides the label and sets the flag true; the second run shows
	 * the label again, and so on.
	 */
	private boolean blinkVisible = false;
	private int displayRotation = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when there is none. refreshList
	 * or onServiceConnected plays it once, whichever finds both a playlist and a player first, and
	 * then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played the same one-shot way as autoPlayTrack; onCreate sets it false.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance, which runs when the screen is being
	 * recreated for a configuration change, until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Whether the track resources need the playlist manager to expand them; it decides between
	 * loading through the manager and building the list straight from resources, and whether
	 * onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * The list shown on screen. It is replaced by the load and expand broadcasts, and by the
	 * player's own copy when onServiceConnected finds both describe the same list.
	 */
	private Playlist playlist;
	//endregion

	//region Member variables (threads and tasks)
	private CacheSyncTask cacheTask;
	//endregion

	// region Initialization methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass call comes first because it sets up the layout; every findViewById below
		// depends on it.
		super.onCreate(savedInstanceState);

		// Local broadcasts are used both to receive player, ringtone and playlist events and to
		// register the receivers in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set title
		setToolbarTitle(R.string.Audio586761_activity_title);

		// Inflate music control bar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar is a ViewStub that is inflated here; if inflation yields no view, the
		// stub is hidden so it takes no space.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own id, music_controls, on the inflated layout, which
			// onToolbarSwatchReady later finds as a LinearLayout by that id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play/pause event handlers
		if (playButton == null) {
			// The lookup happens only while the field is null; updatePlayPauseButtons does the
			// same lazy lookup.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Prev/next event handlers
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		// Tap on shuffle/repeat icon toggles corresponding mode
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setOnClickListener(this);
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setOnClickListener(this);

		//region Setup the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Requesting fixed size applied in recyclerView to improve performance
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// Without a layout manager the RecyclerView lays out no rows.
		recyclerView.setLayoutManager(layoutManager);
		//endregion

		if (startIndex == -1) {
			// The default index is used later to pick the fallback title for share messages that
			// have no track text.
			startIndex = DefaultTitles.getDefaultIndex(this);
		}

		// Becomes true when a track-info lookup was in progress at the time the state was saved.
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			haveTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0, so a dialog without a saved scroll opens at the top.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title before any player update arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// The -1 defaults mean no permission request is pending.
			pendingRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingRequestValue = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}

		Intent intent = getIntent();
		// The launch's track plays once: a screen made again from its saved state leaves it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is not requested here; only a launch track from the intent can
		// start playback.
		autoPlayPending = false;

		// When the manager is not already loading or expanding this playlist, the activity starts
		// the work itself; otherwise it waits for the manager's broadcast.
		if (!Audio586761_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio586761_track_types, R.array.Audio586761_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist may be up to one day old, 1000 × 60 × 60 × 24 = 86,400,000 ms;
				// while the info dialog is showing or a lookup is pending, a max age of 0 is
				// passed instead.
				loadPlaylist(showingTrackInfo || haveTrackInfo ? 0L : 1000L * 60 * 60 * 24);
			}
			else {
				// A list that needs no expanding is built synchronously from the four resource
				// arrays and shown at once, carrying the saved shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio586761/playlist_3";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio586761_track_files, R.array.Audio586761_track_titles, R.array.Audio586761_track_descriptions, R.array.Audio586761_track_types);
				tracksBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, only a fresh launch recomputes the expandable flag; a
			// recreated screen keeps the values restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio586761_track_types, R.array.Audio586761_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restores the spinner on the refresh item; if the menu is not yet created,
			// showRefreshIndicator only sets progressWhenReady.
			if (Audio586761_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Make volume control buttons control media playback stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read once here and kept in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the text color of the toolbar theme instead of a
		// palette swatch.
		applyThemeColors(-1);
	}

	/**
	 * For DIALOG_TRACK_INFO, this refills each section of the dialog from the trackInfo fields;
	 * for DIALOG_GETINFO, it starts the metadata lookup for trackInfoItem, whose result later
	 * replaces the progress dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The fields are applied only while showingTrackInfo is set and the view exists, as after
		// onCreateDialog or a restore.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text instead of a
					// blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section below follows the same rule: a non-empty value shows the heading,
				// rule line and text, and an empty or null value hides all three with GONE so they
				// take no space.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted because the scroll view has not laid out its new
						// text yet; scrolling at once would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETINFO) {
			// Copied to a local so that the posted callbacks and the loader work with the item
			// even if the field is cleared in the meantime.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams fetch their stream info, while other tracks read file metadata
				// either from an asset or from a remote URI.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask loader = new StreamInfoTask(new Audio586761_LoadCallback(this, item));
						infoTask = loader;
						// Live streams fetch their stream info in the background. onStreamInfoLoaded
						// then replaces the progress dialog with the info dialog.
						loader.execute(new String[]{item.uri});
					}
					else {
						// A URI equal to lastBadHtml skips the network fetch and opens the dialog
						// with empty info.
						showTrackInfo(item, LoadedPlaylist.empty());
					}
				}
				else {
					// The field is set again because onPrepareDialog can run for a restored dialog
					// whose item came from the saved state.
					trackInfoItem = item;
					final TrackInfoLoader.Listener listener = new Audio586761_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						// A dialog restored before the playlist is loaded again waits for it; the
						// playlist receiver then prepares the dialog anew.
						if (playlist == null) {
							return;
						}
						// The task is recorded in infoTask before it runs, so that cancelling the
						// progress dialog or destroying the screen can stop it.
						AssetMetadataTask loader = new AssetMetadataTask(listener);
						infoTask = loader;
						try {
							String uri = item.uri;
							// Prefix the playlist folder, if any
							String path = playlist.folder;
							// For example, folder "music" and URI "song.mp3" give the asset path
							// "music/song.mp3"; a null or empty folder leaves the URI as it is.
							if (path != null && !"".equals(path)) {
								uri = path + "/" + uri;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the catch below.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
							loader.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						}
						catch (IOException ex) {
							// The state is cleared so that a later save does not parcel an item
							// whose lookup failed, and the error report is posted to run after the
							// current dialog callback.
							ex.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							// Error handling
							if (handler != null) {
								handler.post(new Audio586761_ErrorRunnable(this));
							}
						}
					}
					else {
						// Remote items are read from their URI in the background by the same
						// listener type as assets.
						RemoteMetadataTask fileTask = new RemoteMetadataTask(listener);
						infoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no item to look up, the progress dialog is removed and a toast shown; both
				// are posted so they run after the dialog preparation has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETINFO);
							Toast.makeText(Audio586761.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Dialogs are created once per id by the managed-dialog mechanism and refilled by
	 * onPrepareDialog, so the view inflated here is kept in trackInfoView for later use.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GETINFO:
				ProgressDialog getinfoDialog = new ProgressDialog(this);
				dialog = getinfoDialog;
				getinfoDialog.setMessage(getString(R.string.getting_track_info));
				getinfoDialog.setIndeterminate(true);
				// Cancelling while a lookup runs stops the task and drops the item, so no result
				// dialog appears; removeDialog discards the dialog so it is built anew next time.
				getinfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETINFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// Inflated with a null parent because the dialog supplies the container for the
				// view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable()
						.setView(trackInfoView)
						.setPositiveButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear the flag, so a screen recreated after
								// the dialog closed does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	//endregion

	//region Menu handlers
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu options from XML
		MenuInflater inflater = getMenuInflater();
		// The share entry becomes an always-visible toolbar action with its icon when
		// showShareAction is set, and is removed otherwise.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry stays only when needRefreshAction is set; keeping refreshItem lets the
		// spinner be shown or hidden later.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now.
			if (progressWhenReady) {
				showRefreshIndicator();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens, so the
	 * menu follows changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set checked state for shuffle mode
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks "off"; any other shuffle mode checks "on".
				MenuItem defaultItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (defaultItem != null) {
					defaultItem.setChecked(true);
				}
			}
		}

		// Set checked state for repeat mode
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int defaultItemId = R.id.repeat_mode_off;
				// An unknown mode leaves the default, repeat off, checked.
				switch (repeatMode) {
					case OFF: {
                        defaultItemId = R.id.repeat_mode_off;
                        break;
                    }
					case ONE_TRACK: {
                        defaultItemId = R.id.repeat_mode_single;
                        break;
                    }
					case ALL_TRACKS: {
                        defaultItemId = R.id.repeat_mode_all;
                        break;
                    }
				}
				MenuItem defaultItem = subMenu.findItem(defaultItemId);
				if (defaultItem != null) {
					defaultItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle menu item selection
		int itemId = item.getItemId();
		// An item left unprocessed falls through to the superclass at the end of the method.
		boolean processed = true;

		switch (itemId) {
			// The entry only shows a toast; it does not scroll the list.
			case R.id.goto_current_track: {
				Toast.makeText(Audio586761.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop: {
				// Stop is routed through startService with the player's stop action rather than a
				// direct call.
				if (player != null) {
					Intent intent = new Intent(player.getStopAction(), null, Audio586761.this, player.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.refresh: {
				// Save current list position
				saveListPosition();

				// The list position is saved first so that refreshList can scroll back to it once
				// the expanded playlist arrives.
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.shuffle_mode_on: {
				// processed is set false even though the mode was changed, so the superclass also
				// sees the selection.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			}

			case R.id.repeat_mode_off: {
				// The repeat entries act only with a playlist loaded; without one the selection
				// goes to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					processed = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					processed = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					processed = false;
				}
				break;
			}

			case R.id.share: {
				// The message is built in priority order: the player's now-playing text plus a
				// remote URI, then the playlist's current item, then the default title.
				String message = "";

				// Build default message of form "Listening to ..."
				if (player != null && player.hasCurrentTrack()) {
					// See if there is a name for currently playing item
					String name = player.getNowPlayingText();
					// The no_track placeholder is not a track name, so it is not shared.
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, name);
					}

					// See if there is a url for currently playing item
					AudioItem audioItem = player.getCurrentItem();
					// A remote URI is appended after a space, or stands alone when there is no
					// name; for example, name "Song" gives the listening_to text for "Song",
					// followed by a space and the URI.
					if (audioItem != null && audioItem.isRemote()) {
						message += message.length() > 0 ? " " : "";
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used when the player has no current track but the list has a current index.
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildNowPlayingText(audioItem);
				}

				// If we still have an empty message use app name as subject
				if (message.length() == 0) {
					// The fallback uses the title at startIndex, so the share text is never empty.
					message = getString(R.string.listening_to, DefaultTitles.getTitle(this, startIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			}

			default: {
				processed = false;
			}
		}

		// Returning the superclass result tells the system whether anyone handled the item.
		if (!processed) {
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	// PlaylistAdapter.ContextMenuListener method
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invoked when a context menu is about to be shown
		if (playlist != null && playlist.isValidIndex(position)) {
			// An invalid position adds no entries at all; a valid position with a null item gets a
			// generic header and no item-specific actions.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report a phone type, as checked
			// by hasTelephony.
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(CONTEXT_MENU_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(CONTEXT_MENU_AS_NOTIFICATION_TONE, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(CONTEXT_MENU_AS_ALARM_TONE, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(CONTEXT_MENU_SHARE_AS_MESSAGE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// The cache actions go by what the cache holds of the track; pause, stop and
				// restart by whether it is the track the player has loaded from this list.
				if (item.isDownloadable()) {
					CacheItem cacheItem = audioCache != null ? audioCache.getCacheItem(item.uri) : CacheItem.empty();
					// A cached file offers delete; a queued or downloading one offers cancel;
					// anything else offers download-and-play and download. Without a cache
					// binding, CacheItem.empty() decides.
					if (cacheItem.cached) {
						menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
					}
					else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_REMOVE_FROM_QUEUE, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					else {
						menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
						menu.add(CONTEXT_MENU_QUEUE_FOR_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				// Play is offered when this list is not the player's, when another track is
				// current, or when the player is stopped; otherwise the current track gets pause
				// or resume, stop and restart. The short-circuit keeps player from being used when
				// it is null.
				if (!isPlayingPlaylist() || !playlist.isCurrentIndex(position) || player.isStopped()) {
					menu.add(item.type.isLiveStream() ? CONTEXT_MENU_PLAY_STREAM : CONTEXT_MENU_PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				else {
					menu.add(player.isPaused() ? CONTEXT_MENU_PLAY_TRACK : CONTEXT_MENU_PAUSE, position, Menu.NONE,
							player.isPaused() ? R.string.audio_context_menu_play : R.string.audio_context_menu_pause);
					menu.add(CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
					menu.add(CONTEXT_MENU_RESTART, position, Menu.NONE, R.string.audio_context_menu_restart);
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the track position set in
	 * onCreateItemContextMenu; -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id != -1) {
			int groupId = item.getGroupId();

			switch (groupId) {
				case CONTEXT_MENU_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETINFO);
						}
					}
					break;
				}

				// Write-settings access is needed first; if it is missing, the user is sent to the
				// system screen, and onActivityResult continues with the storage permission step.
				case CONTEXT_MENU_AS_RINGTONE: {
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_MENU_AS_RINGTONE, id);
						}
						else {
							requestWriteSettingsPermission(CONTEXT_MENU_AS_RINGTONE, id);
						}
					}
					break;
				}

				case CONTEXT_MENU_AS_NOTIFICATION_TONE: {
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_MENU_AS_NOTIFICATION_TONE, id);
						}
						else {
							requestWriteSettingsPermission(CONTEXT_MENU_AS_NOTIFICATION_TONE, id);
						}
					}
					break;
				}

				case CONTEXT_MENU_AS_ALARM_TONE: {
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_MENU_AS_ALARM_TONE, id);
						}
						else {
							requestWriteSettingsPermission(CONTEXT_MENU_AS_ALARM_TONE, id);
						}
					}
					break;
				}

				case CONTEXT_MENU_SHARE_AS_MESSAGE: {
					if (showShareMenu) {
						// Exactly one of intent and stringId ends up set: the send intent when the
						// item exists, otherwise a toast message id.
						Intent intent = null;
						int stringId = 0;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, DefaultTitles.getTitle(this, startIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								stringId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							stringId = R.string.error_no_playlist;
						}

						if (intent != null) {
							// Launch the chooser
							startActivity(intent);
						}
						else if (stringId != 0) {
							Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each pending intent gets a fresh request code; with flag 0, an
							// existing pending intent that matches in action, component and
							// request code would be reused, and extras do not count in that match.
							int requestCode = IdGenerator.nextId();
							Playlist list = playlist;
							String title = audioItem.title;
							Intent startIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.audio.action.PLAY", null, this, AudioService.class);
							startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX", id);
							startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
							if (list != null) {
								startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_ID", list.id);
							}
							startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_MANAGER_PREFIX", Audio586761_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TITLE", title);
							}
							Intent loadIntent = Audio586761_PlaylistManager.createLoadIntent(this, "Audio586761_playlist.json");
							startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(Audio586761.this, requestCode, startIntent, 0);
							// The play intent is handed to the cache as the action to run once the
							// download ends; without a binding, the same request goes out as a
							// DOWNLOAD intent with AUTOPLAY set.
							if (pendingIntent != null) {
								if (audioCache != null) {
									audioCache.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(
										Audio586761.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								).show();
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_QUEUE_FOR_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Without a binding, the download is started through the service with
							// AUTOPLAY false, so it is only queued and not played.
							if (audioCache == null) {
								Intent startIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", false);
								startService(startIntent);
							}
							else {
								audioCache.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_REMOVE_FROM_QUEUE: {
					// Cancelling needs the bound cache; without it the selection does nothing.
					if (playlist != null && audioCache != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCache.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case CONTEXT_MENU_DELETE_FROM_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCache != null) {
								audioCache.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent startIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", audioItem.uri);
								startService(startIntent);
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_PLAY_TRACK:
				case CONTEXT_MENU_PLAY_STREAM: {
					// Play and stream entries share one path, since playTrack starts either kind
					// by index.
					playTrack(id);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}

				case CONTEXT_MENU_PAUSE: {
					// Pause and stop act only when the player holds this same list and the chosen
					// index is its current one; otherwise the selection is ignored.
					boolean playing = player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(id);

					if (playing) {
						player.retryCount = 0;
						player.setAutoResume(false);
						Intent intent = new Intent(player.getPauseAction(), null, Audio586761.this, player.getClass());
						startService(intent);
					}
					break;
				}

				case CONTEXT_MENU_STOP: {
					boolean playing = player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(id);

					if (playing) {
						player.retryCount = 0;
						player.setAutoResume(false);
						Intent intent = new Intent(player.getStopAction(), null, Audio586761.this, player.getClass());
						startService(intent);
					}
					break;
				}

				case CONTEXT_MENU_RESTART: {
					// Restart seeks to the start and clears the saved progress of the current
					// track. For another track, only the saved progress is cleared, and only when
					// the cache is bound; the list is redrawn when either change was made.
					if (player != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(id);
						boolean refresh = false;

						if (playing) {
							player.retryCount = 0;
							player.setAutoResume(false);
							player.seekTo(0);
							if (audioCache != null) {
								audioCache.setItemProgress(playlist.getUri(id), 0);
							}
							refresh = true;
						}
						else if (audioCache != null) {
							audioCache.setItemProgress(playlist.getUri(id), 0);
							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}

			// Every handled group returns true here; unknown groups returned the superclass result
			// in the default case.
			return true;
		}

		return super.onContextItemSelected(item);
	}
	//endregion

	//region State
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Parcelling the item lets onCreate restore the pending lookup and restart it.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog view, since the field changes only on restore.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		// Saved so that a permission step begun before recreation can still finish afterwards.
		savedInstanceState.putInt("PendingRingtoneType", pendingRequestCode);
		savedInstanceState.putInt("PendingRingtoneTrack", pendingRequestValue);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is cleared again in the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player if not already connected
		if (!serviceBound && !bindRequested) {
			// Marking the request before binding keeps a second onStart from binding twice while
			// the first bind is still connecting.
			bindRequested = true;
			Intent intent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			// bindService's return value is kept, so onStop unbinds only a bind that was accepted.
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register the broadcast receiver only if needed
		if (audioReceiver == null) {
			// The player's state, text, position, track and error broadcasts all go to one
			// receiver, which acts only while this list is the player's.
			IntentFilter filter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.STATE_CHANGED");
			filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.POSITION_CHANGED");
			filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.TRACK_CHANGED");
			filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register the set ringtone broadcast receiver only if needed
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the playlist broadcast receiver only if needed
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the seek bar, times and buttons in line with whatever the player did while the
		// screen was stopped.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, an EXPANDED status reruns the expansion and returns; a SAVED
		// status reloads the saved list if it is at most one day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio586761_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved on each stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio586761_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task reads activity fields in the background, so it is cancelled once the
		// services are about to be unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from our player service, whether or not the binding has connected yet, or is
		// still connected
		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}

		// Unregister the broadcast receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views makes the next setTrackTitle and updateSeekBar look them up
		// again, and makes updateSeekBar refresh the title.
		trackTitleView = null;
		seekBar = null;

		// Stops the spinner and clears progressWhenReady, so a stopped screen does not restore it.
		hideRefreshIndicator();
	}

	@Override
	public void onDestroy() {
		// Cancelling the loader keeps a result from arriving for a screen that is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		player = null;
		// A paused track's blink would otherwise go on ticking for the destroyed screen.
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the list position for next time
		saveListPosition();

		// Paired with onRetainCustomNonConfigurationInstance, which sets the flag again during a
		// configuration change.
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The result code is not used; write access is checked again with canWriteSettings. If
			// granted and a request is pending, the storage permission step follows; otherwise the
			// pending request is dropped.
			case REQUEST_CHANGE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestValue != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestValue);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the ringtone groups, so a grant goes straight to setAsSound with
		// the remembered track index.
		switch (requestCode) {
			case CONTEXT_MENU_AS_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestValue, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_AS_NOTIFICATION_TONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestValue, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_AS_ALARM_TONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestValue, RINGTONE_TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	//endregion

	//region Content and theme methods
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio586761_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int palette, int swatch) {
		// -1 means there is no palette color, and the control bar keeps its background.
		if (palette != -1) {
			color = palette;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(color);
			}
		}
		applyThemeColors(swatch);
	}

	/**
	 * The color argument wins unless it is -1; then the toolbar theme's text color becomes the
	 * accent, provided the theme attribute resolves. toolbarColor starts as the accent and is
	 * replaced by the theme's secondary text color when a theme is found.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeAttrs.textColor(ThemeAttrs.themedContext(this, toolbarTheme));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}
		toolbarColor = accentColor;
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, toolbarTheme), accentColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}
	//endregion

	//region Implementation details
	private void loadPlaylist(long maxAge) {
		// The playlist manager loads the saved file as a service; its answer comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent(
				"com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.action.LOAD",
				null,
				this,
				Audio586761_PlaylistManager.class
		);
		intent.putExtra(
				"com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME",
				"Audio586761_playlist.json"
		);
		intent.putExtra(
				"com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge
		);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.action.SAVE",
				null,
				this,
				Audio586761_PlaylistManager.class
		);
		intent.putExtra(
				"com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME",
				"Audio586761_playlist.json"
		);
		// The list to save is set on the manager before the SAVE intent is started.
		Audio586761_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio586761_PlaylistManager.class
		);

		// An empty list carrying the name, fetch mode, modes and owner class is set on the
		// manager, and the tracks come from the resource ids put in the intent.
		Playlist.PlaylistBuilder blank = new Playlist.PlaylistBuilder(this);
		blank.name = "Audio586761/playlist_3";
		blank.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
		blank.shuffleMode = getShuffleMode();
		blank.repeatMode = getRepeatMode();
		blank.ownerClassName = getClass().getName();

		Audio586761_PlaylistManager.setCurrentPlaylist(blank.build());

		intent.putExtra(
				"com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio586761_track_files
		);
		intent.putExtra(
				"com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio586761_track_titles
		);
		intent.putExtra(
				"com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio586761_track_descriptions
		);
		intent.putExtra(
				"com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio586761_track_types
		);
		intent.putExtra(
				"com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME",
				"Audio586761_playlist.json"
		);
		// Asks the manager to save right after expanding, so the PLAYLIST_EXPANDED handler does
		// not save again.
		intent.putExtra(
				"com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshIndicator();
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Find first full item
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and it is stored as
			// 0.
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// The player state and current track are stored next to the scroll
						// position whenever a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the screen goes
					// on to stop.
					editor.commit();
				}
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only hand it the new playlist, so listeners and
		// the scroll view stay in place.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio586761);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && player != null) {
			// Auto-play runs only when both the list and the player exist; otherwise
			// onServiceConnected does it when the player binds.
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(player.getPlaylist());
				// The launch track plays if the player is stopped, or paused on another list; a
				// track of this list that is playing or paused is left alone. The request is
				// cleared either way.
				if (player.isStopped() || (player.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(player.getPlaylist());
				if (player.isStopped() || (player.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Repeat and shuffle modes live in this named file, while the list position uses the
	 * activity's own preferences from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.elravia.super_music_abdelhadi_blkhiyate.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * While getPrefs returns a preferences object, the saved mode is never null: with nothing
	 * stored it reads OFF. The playlist and player fallbacks apply only when there is no
	 * preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (player != null) {
				repeatMode = player.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (player != null) {
				shuffleMode = player.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return
				prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return
				prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The item is looked up through the adapter, and nothing happens without a player. Setting
	 * trackTitleView to null makes the next update take the player's now-playing text.
	 */
	private void playTrack(final int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		// Tell our player to play the required track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;
		if (audioItem != null) {
			if (player != null) {
				player.setPlaylist(playlist);
				player.retryCount = 0;
				player.setAutoResume(false);
				final Intent playerIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
				playerIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX", track);
				startService(playerIntent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the player, keeping the current track where possible
	private void updatePlayerPlaylist(Playlist newPlaylist) {
		// When the player's list does not match the shown one, its current track is carried to the
		// new list: kept if the index still holds the player's item, otherwise found by item and
		// then by URI.
		if (player != null && newPlaylist != null) {
			Playlist current = player.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// A player list from another playlist entirely is left alone by the early return,
				// and the new list is not given to the player.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int track = current.getCurrentIndex();
					// For example, if the player's list has current index 3 but its item now sits
					// at index 5 of the new list, indexOf yields 5 and that index becomes current.
					if (track == -1 || !AudioItem.areSame(current.getItem(track), player.getCurrentItem())) {
						AudioItem audioItem = player.getCurrentItem();
						if (audioItem != null) {
							track = newPlaylist.indexOf(audioItem);
							if (track == -1) {
								track = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							track = -1;
						}
					}
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				// The new list takes the player's state so that list rows show the right play
				// state.
				newPlaylist.playerState = player.getState();
			}
			player.setPlaylist(newPlaylist);
			player.retryCount = 0;
		}
	}

	private boolean isPlayingPlaylist() {
		return player != null && playlist != null && playlist.isSamePlaylist(player.getPlaylist());
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on each call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean playing = player != null && isPlayingPlaylist();
			if (playing) {
				seekBar.setEnabled(true);
				if (player.hasCurrentTrack()) {
					// The maximum is the duration, so progress and position share the same unit.
					seekBar.setMax(player.getDuration());
					// The title is replaced only when it is unknown, cleared, or showing no_track,
					// so a message such as an error text is kept.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(player.getNowPlayingText());
					}
					int position = player.getCurrentPosition();
					// A position of -1 resets the bar and shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalDuration = player.getDuration();
					setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

					// seekUpdater takes over the once-a-second updates while playing; paused or
					// stopped players get no further updates.
					if (player.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the player only while this list is still playing, but the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && player != null) {
							if (isPlayingPlaylist()) {
								player.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(player.isPlaying());
			}
			else {
				// Outside this list, the bar, times, buttons and title show an idle player,
				// blinking stops and rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing this list, so another list's playback shows play here.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns "audio_event", the lowercased "Audio" followed by "_event".
	 */
	private static String getAnalyticsEvent() {
		String event = "Audio";
		event = event.toLowerCase();
		event += "_event";
		return event;
	}

	/** Starts the lookup of a restored track info dialog that waited for the playlist. */
	private void resumeTrackInfo() {
		// The dialog is removed and shown again so that onPrepareDialog runs and starts the lookup
		// with the playlist now present.
		if (trackInfoItem != null && infoTask == null) {
			removeDialog(DIALOG_GETINFO);
			showDialog(DIALOG_GETINFO);
		}
	}

	/**
	 * Negative indexes, such as a row without a position, are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		// Start playing the selected track
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play starts the list's current index, or 0 without a list, after giving the player
			// this list.
			if (id == R.id.play) {
				if (player != null) {
					player.setPlaylist(playlist);
					player.retryCount = 0;
					Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
					intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (player != null) {
					startService(new Intent(player.getPauseAction(), null, this, player.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (player != null) {
					startService(new Intent(player.getStopAction(), null, this, player.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// With this list playing, the player moves; otherwise only the list's current
				// index moves and rows redraw, without starting playback. The same holds for next.
				if (isPlayingPlaylist()) {
					startService(new Intent(player.getPreviousAction(), null, this, player.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(player.getNextAction(), null, this, player.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and names the new one in a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, naming each
				// in a toast.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * A null URI never counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The loader state is cleared at once, while the dialog swap is posted to run on the handler's
	 * thread after the current callback.
	 */
	void showTrackInfo(final AudioItem item, final LoadedPlaylist info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETINFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, LoadedPlaylist info) {
		String metadata;
		// The empty sentinel is compared by identity, so only the shared empty instance counts as
		// no info.
		if (info != null && info != LoadedPlaylist.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// For example, item title "Radio" and stream title "Song" give "Radio", two line
			// separators, then "Song"; an empty stream title leaves just "Radio".
			trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
			// A status of 0 shows as offline and any other value as online. The statistic
			// lines are joined by the platform line separator.
			metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			metadata = "";
		}
		// The statistics go into the stream section, while artist, album and year are cleared so
		// their sections stay hidden.
		trackInfoShoutcast = metadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * For example, title "Song", album "Best", year "1999" and artist "Band" give "Song (Best,
	 * 1999, Band)". The URL is appended after a space when the item has a web URL. With no title,
	 * only the URL is used. The result is wrapped in the listening_to string; with nothing to use it
	 * is empty, so the callers fall back to the default title.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				String album = audioItem.album;
				String year = audioItem.year;
				String artist = audioItem.artist;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				// Year and artist alone give, for example, "Song (1999, Band)", and artist alone
				// gives "Song (Band)".
				if (!haveAlbum && !haveYear && !haveArtist) {
					message = name;
				}
				else {
					message = name + " (";
					if (haveAlbum) {
						message += album;
						if (haveYear) {
							message += ", " + year;
						}
						if (haveArtist) {
							message += ", " + artist;
						}
					}
					else if (haveYear) {
						message += year;
						if (haveArtist) {
							message += ", " + artist;
						}
					}
					else if (haveArtist) {
						message += artist;
					}
					message += ")";
				}
				// The URI is appended only when the item has a title; without one, the branch
				// below uses the URI alone.
				if (audioItem.isRemote()) {
					message += (message.length() > 0 ? " " : "") + audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				message = audioItem.uri;
			}
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present, so the ringtone option stays
		// available.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestStoragePermission(final int action, final int trackIndex) {
		// The pending action and index are stored first, since the dialog and permission callbacks
		// read them instead of these parameters.
		pendingRequestCode = action;
		pendingRequestValue = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request waits for the user's answer; declining or
			// cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending action is used as the request code, so
										// onRequestPermissionsResult can tell which sound type to
										// set.
										ActivityCompat.requestPermissions(
												Audio586761.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestValue = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						action
				);
			}
		}
		else {
			// With the permission already granted, the sound is set right away and the pending
			// request is cleared.
			switch (action) {
				case CONTEXT_MENU_AS_RINGTONE: {
					setAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
					break;
				}
				case CONTEXT_MENU_AS_NOTIFICATION_TONE: {
					setAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
					break;
				}
				case CONTEXT_MENU_AS_ALARM_TONE: {
					setAsSound(trackIndex, RINGTONE_TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime write-settings check, so access counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsPermission(final int action, final int trackIndex) {
		pendingRequestCode = action;
		pendingRequestValue = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The data URI names this package, so the settings screen opens
								// for this app; the result returns through onActivityResult.
								Intent intent = new Intent(MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.elravia.super_music_abdelhadi_blkhiyate"));
								startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		// The same click listener serves both buttons and tells them apart by the which argument.
		builder
				.setMessage(message)
				.setPositiveButton(okListener)
				.setNegativeButton(okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void setAsSound(int trackIndex, int type) {
		// The checks run in order: mounted storage, a playlist, a valid index, not a live stream,
		// and telephony for ringtones; each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (audioItem != null) {
					// A live stream is refused for every sound type, a device without telephony
					// only for ringtones.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Audio586761.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG
						).show();
					}
					else
					if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(
								Audio586761.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					}
					else {
						// The item, the playlist folder for asset paths, and the sound type go to
						// SetRingtoneService, which reports back through the RINGTONE_SET and
						// ERROR broadcasts.
						Intent intent = new Intent(Audio586761.this, SetRingtoneService.class);
						intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(
							Audio586761.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			}
			else {
				Toast.makeText(
						Audio586761.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		}
		else {
			Toast.makeText(
					Audio586761.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSoundTypeName(int type) {
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:		return getString(R.string.ringtone);
			case RINGTONE_TYPE_NOTIFICATION:	return getString(R.string.notification_sound);
			case RINGTONE_TYPE_ALARM:			return getString(R.string.alarm_sound);
		}
		// Reached only for a type other than the three sound constants.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetBlinking() {
		// Blinking stops only when the time view is known; the view is then made visible, since
		// the blink may have left it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			// OFF shows the plain icon in toolbarColor, ONE_TRACK the repeat-one icon in the
			// accent color, and ALL_TRACKS the plain icon in the accent color.
			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = toolbarColor;
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = toolbarColor;
					break;
				}
				// SHUFFLE keeps whichever icon is set and only changes its tint to the accent
				// color.
				case SHUFFLE: {
					color = accentColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// The mode goes to the player, the list and the indicator, and is then stored so that
		// getRepeatMode returns it next time.
		if (player != null) {
			player.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		// Choosing shuffle reshuffles the shown list; the player's list is reshuffled only when
		// its order differs from it, so two lists already in the same order are not reshuffled
		// twice.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerPlaylist = player != null ? player.getPlaylist() : null;
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
			// Without a shown list, the player's list is always reshuffled when shuffle is chosen.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)) {
				playerPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created once with empty text and then reused; setText on the same toast
			// replaces what is shown.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showRefreshIndicator() {
		// Without a refresh item yet, the request is remembered in progressWhenReady for
		// onCreateOptionsMenu.
		boolean startProgress = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.showProgress(refreshItem);
			startProgress = false;
		}
		progressWhenReady = startProgress;
	}

	private void hideRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.hideProgress(refreshItem);
		}
		progressWhenReady = false;
	}

	private void setTrackTitle(String trackTitle) {
		// The text is stored even when the view is missing, so it can be saved and compared later.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			// Make sure we should still be updating the seekbar (could have paused)
			if (player != null) {
				// A stopped screen has a null seekBar, which ends the updates.
				if (seekBar != null) {
					int position = player.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable reschedules itself while the player plays; once paused or
					// stopped it ends, and updateSeekBar starts it again.
					if (player.isPlaying()) {
						// Wait a second before updating the time field again
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};
	//endregion

	//region ServiceConnection and event receiver overrides
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Brings the cache records in line with the files on disk and with the player's state, then
	 * redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, CacheItem, Boolean> {
		Audio586761 activity;

		/**
		 * The activity's playlist, player and cache are read once into locals at the start and
		 * used from the background thread.
		 */
		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService player = activity.player;
			AudioCacheService audioCache = activity.audioCache;
			if (playlist != null && audioCache != null) {
				// A disabled cache makes every cached file count as missing, so cached entries
				// lose their flag.
				boolean cachingEnabled = NetworkPolicy.canUseCache();
				boolean downloadsAllowed = NetworkPolicy.canDownload();
				if (player != null) {
					// Only a player holding this same list can mark an item as current.
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.player.getPlaylist());
					AudioItem currentItem = playlistPlaying ? activity.player.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int j = 0; j < count && !isCancelled(); ++j) {
						AudioItem audioItem = playlist.getItem(j);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							// Only URIs the cache already tracks are checked for files.
							if (audioCache.containsUri(url)) {
								CacheItem cacheItem = audioCache.getCacheItem(url);
								// A cached entry whose file is gone loses its cached flag.
								if (cacheItem.cached) {
									boolean exists = cachingEnabled && audioCache != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCache.getCacheFilePath(cacheItem.fileName)).exists();
									if (!exists) {
										// Remove persistence flag
										audioCache.setItemCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is promoted to cached if its file
									// exists, or reset to NONE otherwise.
									boolean exists = cachingEnabled && audioCache != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCache.getCacheFilePath(cacheItem.fileName)).exists();
									if (exists) {
										audioCache.setItemCached(url, true);
									}
									else {
										audioCache.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the record fetched before the updates
								// above.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
										// Item doesn't support caching, or is a live stream
									}
									else {
										audioCache.downloadFile(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on any item other than the
									// current track of this list becomes STOPPED.
									if (!playlistPlaying || !isCurrent) {
										audioCache.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track gets its state from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (playlistPlaying && isCurrent) {
								CacheItem.CacheState cacheState;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (player.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else {
									// A player neither playing nor paused leaves the record as it
									// is and counts no change.
									continue;
								}
								audioCache.setItemState(url, cacheState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a player, only the file checks run; no play-state marks are touched.
					int count = activity.playlist.size();
					for (int j = 0; j < count && !isCancelled(); ++j) {
						AudioItem audioItem = playlist.getItem(j);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (audioCache.containsUri(url)) {
								CacheItem cacheItem = audioCache.getCacheItem(url);
								if (cacheItem.cached) {
									boolean stillCached = cachingEnabled && audioCache != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCache.getCacheFilePath(cacheItem.fileName)).exists();
									if (stillCached) {
										// A file still present means no change, so changed stays
										// as it was.
										continue;
									}
									// Remove persistence flag
									audioCache.setItemCached(url, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean stillCached = cachingEnabled && audioCache != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(audioCache.getCacheFilePath(cacheItem.fileName)).exists();
									if (stillCached) {
										audioCache.setItemCached(url, true);
									}
									else {
										audioCache.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task or one with no changes does not redraw the list.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded list replaces the shown one and is
	 * handed to the player, a missing saved list starts an expansion, and an ERROR_EXPANDING
	 * status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist replace = null;
			String action = intent.getAction();
			if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the list is replaced: the player counts as playing this list if
				// it has none or has the same playlist as the old list.
				boolean isPlaying = player != null
						&& (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));

				// Save some variables before we replace the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the replacement, so the modes of the old list, or the saved modes,
				// carry over to the new one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				replace = Audio586761_PlaylistManager.getCurrentPlaylist();

				if (replace != null) {
					playlist = replace;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update player so it is using the new playlist
					updatePlayerPlaylist(playlist);

					refreshList();
					resumeTrackInfo();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again so the file reflects the current state.
					savePlaylist();
					if (isPlaying) {
						player.setPlaylist(playlist);
						player.retryCount = 0;
					}
					updateSeekBar();
					// A player paused on this list makes the time label blink at once, without
					// waiting for a state broadcast.
					if (player != null && isPlayingPlaylist() && player.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list is available, so the list is built by expanding the resources
				// instead.
				expandPlaylist();
			}
			else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as a load, but without saving, since the expand request already
				// asked the manager to save; the spinner is stopped afterwards whether or not a
				// list arrived.
				boolean isPlaying = player != null
						&& (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));

				// Save some variables before we replace the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				replace = Audio586761_PlaylistManager.getCurrentPlaylist();

				if (replace != null) {
					playlist = replace;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update player so it is using the new playlist
					updatePlayerPlaylist(playlist);

					refreshList();
					resumeTrackInfo();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						player.setPlaylist(playlist);
						player.retryCount = 0;
					}
				}
				hideRefreshIndicator();
			}
			else if (!"com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elravia.super_music_abdelhadi_blkhiyate.Audio586761.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action gets here; SAVED and other actions are ignored.
				String status = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status text that is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshIndicator();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service, and this activity takes its player
			// from it.
			ServiceBinder playerBinder = (ServiceBinder) binder;
			player = (AudioService) playerBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A player already paused on this list starts the blink right away.
			if (player != null && isPlayingPlaylist() && player.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && player != null) {
				Playlist playerPlaylist = player.getPlaylist();
				// A player without tracks is given this list. When both describe the same list,
				// the activity adopts the player's copy, so index and order stay shared between
				// them.
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					player.setPlaylist(playlist);
					player.retryCount = 0;
					player.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(playerPlaylist)) {
					// Replace the playlist
					playlist = playerPlaylist;
					player.retryCount = 0;
					player.setAutoResume(false);
					// Reset the adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerPlaylist);
					}
				}
				// Unlike refreshList, the launch track plays here whatever the player's current
				// state.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the player reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is taken from the binder, its data file is set and the activity's
			// own cache file merged into it, then a fresh sync task runs.
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			audioCache = (AudioCacheService) cacheBinder.serviceRef.get();
			audioCacheBound = true;
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.mergeFile("Audio586761_cache.dat");
			// Each bind starts a new sync task, and onStop cancels the task of the previous bind.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio586761.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The service reference is kept, so calls made after a disconnect still go to the old
			// instance.
			audioCacheBound = false;
			serviceHolder = null;
		}
	};
	//endregion

	//region Broadcast intent handlers
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the player holds this same list.
			if (isPlayingPlaylist()) {
				if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.STATE");
					intent.getIntExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
					// valueOf throws NullPointerException when the STATE extra is missing and
					// IllegalArgumentException when it is unknown.
					switch (AudioService.PlayerState.valueOf(state)) {
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							resetBlinking();
							break;
						}

						// Preparing already shows the pause button and resets position and time,
						// before audio starts.
						case Preparing: {
							if (player != null) {
								setTrackTitle(player.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							resetBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}

						// Paused shows the play button and starts blinking the time label.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}

						// The seek bar may have been cleared by onStop, so it is looked up again.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							resetBlinking();
							// The title is blanked unless it already shows no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}

						default:
							break;
					}

					// Update play state in list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.POSITION_CHANGED".equals(action)) {
					// The player is reporting a new position for the seekbar, so ensure we sync our UI
					if (seekBar != null) {
						// A missing position reads as 0, showing 0:00.
						int position = intent.getIntExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. With a stopped player, a new text blanks the
					// title instead, unless the title already shows no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					}
					else if (player != null && player.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				}
				else if (!"com.elravia.super_music_abdelhadi_blkhiyate.broadcast.TRACK_CHANGED".equals(action)
						&& "com.elravia.super_music_abdelhadi_blkhiyate.broadcast.ERROR".equals(action)) {
					// The player's error message replaces the track title.
					String message = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	//endregion
}
