/*
 * Shows a list of audio tracks with playback controls and drives a separately running playback
 * service and a download cache service from it. The list is built from resource arrays or, when
 * those arrays describe an expandable list, requested from a playlist manager service whose
 * results come back as local broadcasts. onStart binds both services and registers three local
 * receivers; onStop saves the list, unbinds and unregisters. The shared currentPlaylist is what
 * the adapter shows and what play, skip, shuffle and repeat hand to the playback service, whose
 * broadcasts then update the seek bar, times and title.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Music player activity showing a playlist with playback controls.
 */
public class Audio586759 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created with the no-argument constructor while the activity is being constructed on the main
     * thread, so it posts to the main looper; the track info code uses it to remove and show
     * dialogs after the current dialog call has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * These show flags gate the ringtone, notification, alarm and share entries of the track
     * context menu and, for showShareMenuItem, the share action in the toolbar; nothing in this
     * class changes them after construction.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    private boolean showShareMenuItem = true;

    /**
     * The list the adapter displays and the one play, skip, shuffle and repeat act on; it is built
     * in onCreate or replaced when the playlist manager reports a loaded or expanded list, and
     * after the service connects it may be the very object the service holds.
     */
    private Playlist currentPlaylist;

    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Taken from the binder on connect; it is kept after a disconnect and is only set to null in
     * onDestroy, so a non-null value alone does not mean the binding is live.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop; playTrack reads it to
     * decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and cleared in onStop, so onStart does not issue a second
     * bind while the first is still pending, and onStop unbinds even when the connection never
     * completed.
     */
    private boolean bindRequested = false;
    /**
     * Each receiver field is null while unregistered; onStart registers a receiver only when its
     * field is null and onStop unregisters and nulls it, keeping one registration per start and
     * stop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart registers receivers with it; only broadcasts sent
     * through this manager inside the app's process reach them.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * cacheBound is set from bindService's return value in onStart, so it is true as soon as the
     * bind is accepted and again when the connection arrives; onStop unbinds whenever it is true.
     */
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;
    private boolean cacheBound;
    /**
     * The running cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Views are looked up lazily by the setters below; onStop nulls trackTitleView and seekBar so
     * they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the paused-time blink: when false the next tick hides the current time, when true
     * it shows it again.
     */
    private boolean blinkOn = false;

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time view has been found do nothing and leave the phase
            // as it is. Starting from false, the first tick hides the time and sets the flag, the
            // second shows it and clears it, so one on-off cycle takes two ticks.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /** If non-null, the text to display when playing. */
    private String statusText;

    /** Index of the default title used when sharing without a track. */
    int defaultTitleIndex = -1;

    /**
     * Keeps the playback service reference and, on connect, reconciles the service's playlist with
     * this screen's list and starts any playback that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its referenced service read; the null checks
            // below cover a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and title from the service before any playlist change
            // below, so the controls reflect what the service is doing at this moment.
            updateTrackView();

            if (audioService != null) {
                // A track already paused on this list gets the blinking time display at once, the
                // same as a Paused state broadcast would give.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            }

            // Three outcomes: when the service holds a non-empty list that is the same list, this
            // screen adopts the service's instance so both share its current index and order; when
            // it holds no list or an empty one, it is given this screen's list; when it holds a
            // different non-empty list, neither side changes.
            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(serviceList)) {
                        currentPlaylist = serviceList;
                        // The retry count is reset and auto-resume switched off whenever this
                        // screen takes over or hands over the service's list, here and in the
                        // other hand-over points.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // The launch intent's track index takes priority over playFirstTrack, and each is
                // consumed once so a later reconnect does not restart playback. Example: launched
                // with AutoPlayTrack 4, the first connect plays index 4 and sets the index back to
                // -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The indicators are redrawn from the stored modes; the list or the service only
            // decide them when no preference store is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect, prepares the cache files and starts a CacheSyncTask over the current list; on
     * disconnect only the flag and the handle are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The current cache file is set before this screen's own cache file is merged, and
            // both happen before the sync task starts reading cache items.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Audio586759_cache.dat");
            // A new task per connection; its activity field must be set before execute, because
            // doInBackground reads this screen's fields through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio586759.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Set up in onCreate; several helpers call recyclerView.getAdapter() without checking the
     * view, so it must exist from then on.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; onCreate sets it only for expandable
     * lists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a list the playlist manager must load or
     * expand; decides whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;

    // Track info dialog.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog: the progress dialog runs the lookup, the track info
     * dialog shows its result.
     */
    static final int DIALOG_PROGRESS = 3;
    /**
     * True while the track info dialog is open; cleared by its button or by cancelling, and saved
     * so a recreated screen reopens it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and applied
     * when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; a null or empty value hides that section. All of them are
     * saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up; non-null from the request until the lookup finishes
     * or is cancelled, and saved so a recreated screen can run the lookup again.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * The running lookup task, null when none runs; resumeTrackInfo starts a new one only when
     * this is null.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * URI of a live stream that isNewHtml treats as already tried; such a stream is shown with its
     * plain details instead of a new status query. Volatile, so a write made on another thread is
     * seen here.
     */
    volatile String lastBadHtml;

	/**
	 * Wires the controls, restores saved dialog and refresh state, and then either builds the
	 * fixed list from resources, asks the playlist manager for it, or waits for a load already in
	 * progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with this manager.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586759_activity_title);

        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // from its own layout instead of taking one from the stub.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while still null, because updatePlayPauseButtons may already
        // have filled these fields; this activity handles every control click in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler must exist in the layout, since it is used here without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = (new LinearLayoutManager(this));
        recyclerView.setLayoutManager(layoutManager);

        // Chosen once per instance; it picks the default title used for sharing when no track text
        // is available.
        if (defaultTitleIndex == -1) {
            defaultTitleIndex = DefaultTitles.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys here must match the ones written
        // there, including the LastBad7Html spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was in flight; resumeTrackInfo runs it again once the
            // playlist is back.
            gettingTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The last title is put back right away instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 in either field means no sound request is pending.
            pendingRequestType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        Intent intent = getIntent();
        // The launch's track plays once: a screen made again from its saved state leaves it.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track starts on its own; refreshList or the service connection plays
            // this index and sets it back to -1.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // When the manager is idle this screen decides now how to get its list; while it is
        // loading or expanding, the result arrives later through PlaylistManagerReceiver.
        if (!Audio586759_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586759_track_types,
                    R.array.Audio586759_track_files);
            // An expandable list is requested from the manager with a maximum age of 24 * 60 * 60
            // * 1000 = 86,400,000 ms, one day; the limit drops to 0 when a track info dialog was
            // open or its lookup was pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFromManager(maxAge);
            } else {
                // A fixed list is built straight from the four resource arrays under the same name
                // expandPlaylist uses, with the stored shuffle and repeat modes, and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio586759/playlist_2";
                builder = builder.fromResources(this, R.array.Audio586759_track_files,
                        R.array.Audio586759_track_titles,
                        R.array.Audio586759_track_descriptions,
                        R.array.Audio586759_track_types);
                builder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586759_track_types,
                        R.array.Audio586759_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The list is prepared once the load/expand completes
            if (Audio586759_PlaylistManager.isExpanding(this)) {
                // An expand in progress shows the refresh spinner, or defers it until the menu
                // exists.
                startRefreshAnimation();
            }
        }

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is recorded from the default display; -1 stays when no display is
        // returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the control color come from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

	/**
	 * Builds "audio_event": "Audio" lowercased gives "audio", then "_event" is appended.
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() +"_event";
	}

    /**
     * Legacy managed dialogs: each id is built here once and reused by showDialog until
     * removeDialog drops it, while onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its texts and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder =
                        new AlertDialog.Builder(this);
                infoBuilder = infoBuilder.setCancelable()
                 .setView(trackInfoView)
                 .setPositiveButton(new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         // Both the button and cancelling clear the flag, so a later recreation
                         // does not reopen the dialog.
                         showingTrackInfo = false;
                     }
                 })
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                         showingTrackInfo = false;
                     }
                 });
                return infoBuilder.create();

            case DIALOG_PROGRESS:
                // An indeterminate spinner shown while the lookup started in onPrepareDialog runs.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one whose prepare step starts a new lookup.
                        // With no loader running, the cancel does nothing more.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the progress dialog, starts the lookup that fits the track kind each time it is shown;
     * for the info dialog, fills each section from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS:
                // Copied to a final local so the error runnable below can still name the track
                // after the field is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams get a status query unless their URI equals lastBadHtml; then
                    // the dialog opens at once with the empty status result, showing only the
                    // item's own title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.Listener listener = new Audio586759_LoadCallback(this, item);
                            StreamInfoTask shoutcastLoader = new StreamInfoTask(listener);
                            trackInfoLoader = shoutcastLoader;
                            shoutcastLoader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadedPlaylist.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoLoader.Listener listener = new Audio586759_TrackInfoCallback(this, item);
                        // Asset tracks are read from the app's assets under the playlist folder;
                        // other tracks go to the remote metadata task with their URI.
                        if (item.isAsset()) {
                            // A dialog restored before the playlist is loaded again waits for it;
                            // the playlist receiver then prepares the dialog anew.
                            if (currentPlaylist == null) {
                                return;
                            }
                            AssetMetadataTask loader = new AssetMetadataTask(listener);
                            trackInfoLoader = loader;
                            try {
                                String filename = item.uri;
                                // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves "a.mp3" as it is.
                                String baseDir = currentPlaylist.folder;
                                String assetPath = null;
                                if (baseDir == null || "".equals(baseDir)) {
                                    assetPath = filename;
                                } else {
                                    assetPath = baseDir +"/" + filename;
                                }
                                // A missing asset makes openFd throw IOException, handled below.
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                loader.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // On failure the lookup state is cleared, and the dialog removal
                                // and the error toast are posted to run after the current
                                // showDialog call has returned.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Audio586759.this,
                                                    getString(R.string.error_getting_track_info, item.title),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask urlLoader = new RemoteMetadataTask(listener);
                            trackInfoLoader = urlLoader;
                            urlLoader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item means nothing to look up, so the spinner is removed on a later pass
                    // of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each of the five sections follows one rule: a null or empty value hides its
                // heading, rule and text, otherwise all three are shown with the text set.
                // Example: an empty trackInfoArtist hides the artist block while a year of "1999"
                // shows the year block.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String trackTitle = trackInfoTitle;
                        // An empty title is replaced by the track_has_no_title text instead of
                        // being hidden.
                        if (trackTitle == null || trackTitle.length() <= 0) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        title.setText(trackTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistRule != null) { artistRule.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    } else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistRule != null) { artistRule.setVisibility(View.VISIBLE); }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumRule != null) { albumRule.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    } else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumRule != null) { albumRule.setVisibility(View.VISIBLE); }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearRule != null) { yearRule.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    } else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearRule != null) { yearRule.setVisibility(View.VISIBLE); }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastRule != null) { shoutcastRule.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    } else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastRule != null) { shoutcastRule.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionRule != null) { descriptionRule.setVisibility(View.GONE); }
                        if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                    } else {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionRule != null) { descriptionRule.setVisibility(View.VISIBLE); }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // description text has been laid out; it is only restored when a
                            // description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                }
                break;
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so that
     * stream is shown without a status query. Example: lastBadHtml null and any URI set gives
     * true.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the spinner, fills the info
     * fields from the item and the stream status, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist info) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String statusStr = "";
                    // The status block is built only for a real result; null, or the shared empty
                    // result compared by identity, leaves it empty so that section is hidden.
                    if (info != null && info != LoadedPlaylist.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty stream title is placed below the item title after two line
                        // separators, making a blank line between them; an empty stream title
                        // leaves the item title alone.
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title +separator +separator +info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int resId = R.string.metadata_status_online;
                        // A status of 0 picks the offline label, any other value online. Current
                        // and unique listeners, peak, maximum and bitrate follow, one per line.
                        if (info.status == 0) {
                            resId = R.string.metadata_status_offline;
                        }
                        statusStr =
                                getString(resId)
                                +separator +getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                +separator +getString(R.string.metadata_peak_listeners, info.peakListeners)
                                +separator +getString(R.string.metadata_max_listeners, info.maxListeners)
                                +separator +getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusStr;
                    // Artist, album and year are blanked so those sections are hidden for streams;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The activity title string doubles as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586759_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared checker whether a parent screen of the "material" kind can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh actions according to the
     * flags before the base class finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is pinned to the toolbar with its share icon.
        if (!showShareMenuItem) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is remembered so the spinner can be shown on it, and a spinner
        // requested earlier through startProgressWhenReady starts now. Without a refresh action
        // the item is removed and the field cleared, so later spinner requests are only recorded.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat choices need a list; shuffle choices apply even without one but are not marked
     * handled, so the base class also sees them. Stop, refresh, go-to-track and share are always
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service start with the service's own stop action and
                    // class, only while a service reference exists.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio586759.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This choice only shows the no_current_track message.
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // The share text comes first from the service's now playing text with a remote
                // track's URI appended, otherwise from this list's current item, and if both give
                // nothing from the default title. Example: now playing "Song A" on a remote track
                // gives the listening_to text for "Song A", a space, then the URI.
                String listeningToText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // The no_track placeholder is not shared as a title.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningToText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        String trackUrl = trackItem.uri;
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += trackUrl;
                    }
                } else if (currentPlaylist != null
                        && currentPlaylist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    listeningToText = getNowPlayingText(audioItem);
                }

                if (listeningToText.length() == 0) {
                    String title = DefaultTitles.getTitle(this, defaultTitleIndex);
                    title = getString(R.string.listening_to, title);
                    listeningToText = title;
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to show.
     * Example: repeat mode ONE_TRACK checks repeat_mode_single; any mode other than ONE_TRACK and
     * ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text for one item: the title, then whichever of album, artist and year are
     * present, in that order, in parentheses joined by ", ", then the URI for remote items, all
     * wrapped in listening_to. Example: title "Rain", no album, artist "Duo", year "2001", local
     * file gives "Rain (Duo, 2001)" before wrapping. A title-less item uses its URI alone; a null
     * item gives an empty string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String playingText = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " +artist;
                        }
                        if (hasYear) {
                            name += ", " +year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " +year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // Remote items add their URI after a space; the name is non-empty here, so the
                // space is always added.
                if (audioItem.isRemote()) {
                    String url = audioItem.uri;
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += url;
                }
                playingText = name;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    playingText = audioItem.uri;
                }
            }
        }
        // Wrapped in the "listening to" string; with nothing to use it stays empty, so the callers
        // fall back to the default title.
        if (playingText.length() > 0) {
            playingText = getString(R.string.listening_to, playingText);
        }
        return playingText;
    }

    /**
     * True only when a service reference and a list exist and the service holds the same list;
     * most control and broadcast handling hinges on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops without rescheduling when the seek bar is gone, as it is after onStop until
            // updateTrackView finds it again.
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is known: the bar is given -1, which ProgressBar
                // clamps to its lowest value, and the time reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                // Reposts itself one second later only while playing, so a pause or stop ends the
                // loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Scrolls to the row index saved by saveListPosition, or to the top when none is stored; the
     * activity-private preferences hold it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, such as a single tall row
     * on screen) stored as 0, plus the list's player state and current track. commit writes before
     * returning.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", index);
        if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
        }
        editor.commit();
    }
    
    /**
     * The stored mode wins: a missing key already yields OFF through the default name, and
     * loadRepeatModePref returns null only when no preferences object is available, so the list
     * and service fallbacks apply only then, with OFF last.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored mode, then the list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Named preferences, so the modes persist across launches and are shared by every instance of
     * this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) { return null; }
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
        // name; setRepeatMode stores only names.
        return Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) { return null; }
        return Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Shuffle on tints the current icon with the control color without changing the image; shuffle
     * off and any other value reset the shuffle icon and use the indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (mode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, stores it under
     * PLAYLIST_MODE, and shows the message if one is given. Turning shuffle on shuffles this list
     * first; the service's list is shuffled as well unless it already has the same order as this
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null
                        || !playlist.hasSameOrder(currentPlaylist))
                {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the indicator color; ONE_TRACK shows the repeat-one icon in the
     * control color; ALL_TRACKS shows the repeat icon and ends with the control color tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int repeatAllColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(repeatAllColor);

                repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the mode on the service and on this list, redraws the indicator and stores the mode
     * name under REPEAT_MODE for getRepeatMode to read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created and reused, so quick repeated toggles update its text instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // A color of -1 means: take the control color from the toolbar theme.
    private void applyThemeColors(int color) {
        // With -1, the color becomes the text color of the toolbar theme when one is set, and the
        // previous control color is kept when the theme attribute is 0. The indicator color
        // defaults to the control color, or becomes the toolbar theme's secondary text color with
        // the control color passed along. Example: a toolbar theme with white text tints play,
        // pause, skip and time views white.
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.textColor(ThemeAttrs.themedContext(this, toolbarTheme));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        indicatorColor = controlColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, toolbarTheme), controlColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(controlColor);
        }
        TextView currentTextView = (TextView)findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(controlColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView)findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(controlColor);
        }
    }

    /**
     * Initial tints, used until applyThemeColors assigns new ones.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;

    /** Starts the lookup of a restored track info dialog that waited for the playlist. */
    private void resumeTrackInfo() {
        // Only when a lookup is owed and none runs: the progress dialog is removed and shown
        // again, so onPrepareDialog builds the loader now that the playlist is loaded.
        if (trackInfoItem != null && trackInfoLoader == null) {
            removeDialog(DIALOG_PROGRESS);
            showDialog(DIALOG_PROGRESS);
        }
    }

    /**
     * Row taps play the tapped track; negative positions, such as RecyclerView's -1 for no
     * position, are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blink timer before the
     * base class tears down.
     */
    @Override
	public void onDestroy() {

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
        // A paused track's blink would otherwise go on ticking for the destroyed screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
		super.onDestroy();
	}

	/**
	 * Saves the scroll position and player state on every pause, and resets retainingInstance.
	 */
	@Override
	public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Track index from the launch intent that should start playing once, or -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Name of the preference file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private static final String PREFS_NAME = "com.elravia.super_music_abdelhadi_blkhiyate.AudioActivity";
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a sound request waiting
     * on a permission answer; -1 means none. Both survive recreation through the saved state.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * When true, the first track plays once the list and service are ready; onCreate clears it.
     */
    private boolean playFirstTrack;
    private Toast toast = null;

    /**
     * Handles clicks on the playback controls.
     */
    @Override
    public void onClick(View view) {
        // Play hands this list to the service and starts it at the list's current index, or 0
        // without a list; pause and stop go straight to the service. Each command is a service
        // start built from the service's own action and class.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                Intent intent = null;
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    intent = new Intent(
                            audioService.getPlayAction(), null, Audio586759.this, audioService.getClass());
                    intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX",
                            (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                Intent intent = null;
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(), null, Audio586759.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                Intent intent = null;
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null, Audio586759.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Without this list in the service, prev and next act on this list's own position
                // and redraw the rows; no command is sent.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, Audio586759.this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, Audio586759.this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE, each with its own
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode. Example: from ONE_TRACK a tap stores ALL_TRACKS and
                // shows repeating_all_songs.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message = "";
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable lists only: after refreshing the ad, it expands again when the manager
     * reports EXPANDED, reloads with a one-day age limit when it reports SAVED, and otherwise
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdHelper.refresh();
        PlaylistStatus status = Audio586759_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            long maxAge = 24 * 60 * 60 * 1000;
            loadPlaylistFromManager(maxAge);
        }
    }

    /**
     * Marks that the instance is being carried over a configuration change, then defers to the
     * base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read live from its scroll
     * view while the dialog is open; otherwise that key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", pendingRequestType);
        outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, each guarded
     * so a repeated start does not double them, then redraws the controls from whatever the
     * service reports.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The playback bind uses the service's START action with player type 0; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent;
            intent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a refused bind leaves it false and onStop
            // does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback service broadcasts: state, now playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Views may have been nulled by the last onStop; this looks them up again and redraws from
        // the service if it is still referenced.
        updateTrackView();
    }

    /**
     * Saves the list through the manager when it is expandable and the manager is not already
     * saving or expanding, then stops the sync task, releases both bindings and the receivers, and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio586759_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested binding is undone whether or not it has connected yet, or is still connected.
        // Unbinding resets both flags, so the next onStart binds again.
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The next setter call or updateTrackView looks these views up again.
        trackTitleView = null;
        seekBar = null;
        // Hides the spinner and clears any deferred start request.
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls bar background unchanged; the text color, which may
     * itself be -1, then retints the controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Loads the content ad again into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Supplies the audio_main layout, which must hold the views onCreate looks up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a per-track menu in which the group id names the action and the item id carries the
     * track index, both decoded by onContextItemSelected. Group 6 is track info, 1 to 4 are
     * ringtone, notification, alarm and share, 11 to 13 and 19 are cache actions, and 14 to 18 are
     * playback actions.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist == null) {
            return;
        }
        // Out-of-range indices get no menu entries at all.
        if (!currentPlaylist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = currentPlaylist.getItem(index);
        // A missing item keeps the generic title and the sound and share entries but gets no track
        // info, cache or playback entries.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // group 6: track info
            menu.add(
                    6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report a phone type.
        if (showRingtoneOption && isPhoneDevice())
        {
            menu.add(1,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4,
                    index,
                    0,
                    R.string.audio_context_menu_share);
        }
        if (audioItem != null) {
            // The cache actions go by what the cache holds of the track; pause, stop and restart
            // by whether it is the track the service has loaded from this list.
            if (audioItem.isDownloadable()) {
                // CacheItem.empty() is consulted when the cache service is not bound. A cached
                // track offers delete, a queued or downloading one offers cancel, and any other
                // offers download-and-play and download.
                CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                if (cacheItem.cached) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
            // Play is offered unless this row is the service's current track in this list and the
            // service is not stopped; the short-circuit makes audioService non-null before
            // isStopped is called. Otherwise a paused track gets group 15 with the play label, a
            // playing one group 16 with pause, plus stop and restart.
            if (!isPlayingCurrentPlaylist() || !currentPlaylist.isCurrentIndex(index) || audioService.isStopped()) {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            } else {
                menu.add(audioService.isPaused() ? 15 : 16, index, 0,
                        audioService.isPaused() ? R.string.audio_context_menu_play : R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * From Build.VERSION_CODES.M onward writing system settings needs a user grant; below that
     * level this returns true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Decodes the action from the group id and the track from the item id, as set in
     * onCreateItemContextMenu. Unknown groups and items with id -1 go to the base class; every
     * handled group returns true even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;

        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuType = menuItem.getGroupId();
        switch (menuType) {

            // Setting trackInfoItem before showDialog lets onPrepareDialog pick the right lookup
            // for this track.
            case 6: // track info
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // The three sound groups share one path: with settings write access they go on to the
            // storage permission check, without it the user is first sent to the system screen and
            // the request resumes in onActivityResult.
            case 1: // ringtone
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2: // notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3: // alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Shares getNowPlayingText for the chosen row as plain text, falling back to the
            // default title.
            case 4: // share
                if (showShareOption) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningToText = getNowPlayingText(audioItem);
                            if (listeningToText.length() == 0) {
                                String title = DefaultTitles.getTitle(this, defaultTitleIndex);
                                title = getString(R.string.listening_to, title);
                                listeningToText = title;
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a pending PLAY intent carrying the track index, playlist id, manager key
            // prefix, title and a pending intent that reloads the playlist file, then asks the
            // cache to download the track and fire the play intent. Live streams and items that
            // cannot be downloaded are skipped.
            case 11: // cache and play the track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Android matches PendingIntents by their intent's action, data, type,
                        // component and categories plus the request code, ignoring extras, so
                        // fresh request codes keep these two, and those from earlier taps, from
                        // being treated as one.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio586759_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio586759_PlaylistManager.createLoadIntent(this,
                                this.PLAYLIST_FILENAME);
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, playIntent,
                                0);
                        if (playbackIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD start command with the URI, the autoplay flag
                            // and the play intent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        audioItem.uri, false, true, playbackIntent);
                            } else {
                                intent = new Intent(
                                        "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY_INTENT",
                                        playbackIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without playback, through the bound service or through a DOWNLOAD
            // command with autoplay false.
            case 12: // download the track into the cache
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13: // cancel the track's download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Group 14 (not the current track, or stopped) and 15 (the paused current track) both
            // call playTrack with the row's index.
            case 14:
            case 15: // play the track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only if the row is still the service's current track in this
            // list, since playback may have moved on between opening the menu and choosing.
            case 16: // pause the track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                            audioService.getPauseAction(), null, Audio586759.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // stop the track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                            audioService.getStopAction(), null, Audio586759.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart rewinds the service to 0 when the row is the current track, and with a bound
            // cache also zeroes the stored progress for the row's URI; the rows are redrawn only
            // when one of these happened.
            case 18: // rewind the track to the start
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly or through a DELETE command when the cache service
            // is not bound.
            case 19: // delete the cached item
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The request code is the sound type passed from setAsSoundWithPermission: 1 ringtone, 2
     * notification, 3 alarm. A grant applies that sound to the pending track; after any answer the
     * pending request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package; the positive button launches it with request code 50, while declining or
     * cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showMessageDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.elravia.super_music_abdelhadi_blkhiyate");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request 50 returns from the write-settings screen: with access now granted, a complete
     * pending request goes on to the storage permission check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the manager service to load the list file, passing the file name and maxAge in
     * milliseconds; the result arrives later through PlaylistManagerReceiver.
     */
    private void loadPlaylistFromManager(long maxAge) {
        Intent loadIntent = new Intent(
                "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.action.LOAD",
                null,
                this,
                Audio586759_PlaylistManager.class);
        loadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME",
                this.PLAYLIST_FILENAME);
        loadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylistState() {
        Intent saveIntent = new Intent(
                "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.action.SAVE",
                null,
                this,
                Audio586759_PlaylistManager.class);
        saveIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME",
                this.PLAYLIST_FILENAME);
        // The list is handed over through the manager's static slot before the service is started,
        // so the SAVE request can find it.
        Audio586759_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a list built only from this screen's name, fetch mode, modes and
     * owner, then sends the resource array ids and asks it to save after expanding. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING result stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio586759_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio586759/playlist_2";
        builder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio586759_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio586759_track_files);
        expandIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio586759_track_titles);
        expandIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586759_track_descriptions);
        expandIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586759_track_types);
        expandIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME",
                this.PLAYLIST_FILENAME);
        expandIntent.putExtra(
                "com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, reported by devices without a
     * cellular radio, counts as not a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the primary external storage state is MEDIA_MOUNTED; a read-only mount gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks for a
     * file at the path the cache service gives for the name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before a sound is applied. Without it, a rationale dialog or a
     * direct request follows, using the sound type as the request code so
     * onRequestPermissionsResult knows which sound to set; with it, the sound is applied at once
     * and the pending request cleared.
     */
    private void setAsSoundWithPermission(int soundType, int trackIndex) {
        pendingRequestType = soundType;
        pendingTrackIndex = trackIndex;
        boolean havePermission = true;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            havePermission = false;
        }
        String message;
        if (!havePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                message = getString(R.string.file_save_permission_request);
                showMessageDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestType when
                                        // the button is pressed; it holds the type stored at the
                                        // start of this method.
                                        ActivityCompat.requestPermissions(Audio586759.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: mounted external storage, a loaded list, a valid index, a non-stream item
     * and, for ringtones, a phone device; the first failing check shows its toast. Otherwise
     * SetRingtoneService receives the item, the list folder and the RingtoneManager type.
     */
    private void applySound(int trackIndex, int soundType) {
        if (Audio586759.isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(Audio586759.this,
                                message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio586759.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio586759.this, SetRingtoneService.class);
                        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio586759.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio586759.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(Audio586759.this,
                    msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. The callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * One listener serves both buttons, so it must switch on which.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder = builder.setMessage(message)
                .setPositiveButton(okListener)
                .setNegativeButton(okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Updates the controls from playback broadcasts, but drops every broadcast while the service
     * is not playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.STATE");
                intent.getIntExtra(
                        "com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE",
                        0);
                AudioService.PlayerState playerState;
                // valueOf requires the STATE extra to be an exact PlayerState name.
                playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {

                    // Preparing shows the title and the pause button and resets the bar to 0:00;
                    // Playing redraws everything from the service; Stopped resets the bar and
                    // blanks the title unless it is the no_track placeholder; Paused shows the
                    // play button and starts the blinking time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Playing:
                        updateTrackView();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so each reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.elravia.super_music_abdelhadi_blkhiyate.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track; while the service is stopped, a real
                // title already on screen is replaced by blank text.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState()
                        == AudioService.PlayerState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }
                setTrackTitle(playingText);
            }
            else if (!"com.elravia.super_music_abdelhadi_blkhiyate.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elravia.super_music_abdelhadi_blkhiyate.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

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
     * File name shared by the load, save and expand requests and by the reload intent built for
     * download-and-play.
     */
    private String PLAYLIST_FILENAME = "Audio586759_playlist.json";
    
    /**
     * Applies playlist manager results: loaded and expanded lists replace currentPlaylist and are
     * synced to the service, a list that could not be loaded triggers a fresh expand, and an
     * expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before currentPlaylist is replaced: true when the service has no list
                // or holds the same list as the one being replaced, in which case the new list is
                // handed to it below. audioService is non-null whenever this is true.
                boolean playingList = false;
                if (audioService != null) {
                    playingList = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio586759_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // The stored modes override whatever the loaded list carries.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Runs before the adapter refresh so the current index is already aligned with
                    // the playing track when the rows are drawn.
                    mergePlaylistState(currentPlaylist);
                    refreshList();
                    resumeTrackInfo();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved straight back through the manager.
                    savePlaylistState();

                    if (playingList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updateTrackView();

                    // A track already paused on the new list starts the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built anew from the resources.
                expandPlaylist();
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, except that nothing is saved here, since the expand
                // request asked the manager to save, and the spinner stops at the end.
                boolean playingList = false;
                if (audioService != null) {
                    playingList = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio586759_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylistState(currentPlaylist);
                    refreshList();
                    resumeTrackInfo();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586759.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A non-null STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has
                // an effect, stopping the spinner.
                String statusStr = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new list to the service, keeping the playing track selected.
    private void mergePlaylistState(Playlist mergeList) {
        // When the service holds a list that does not match currentPlaylist but is the same list
        // as mergeList, the playing track is located in mergeList and made current; a different
        // list returns without handing anything over. Example: the service's list has index 3
        // current but plays another item, which sits at index 5 of mergeList, so index 5 becomes
        // current.
        if ((audioService != null) && (mergeList != null)) {
            Playlist oldAudioList = audioService.getPlaylist();
            if (oldAudioList != null) {
                Playlist.ensureInitialized();
                if (!oldAudioList.matches(currentPlaylist)) {
                    if (!oldAudioList.isSamePlaylist(mergeList)) {
                        return;
                    }
                    int oldIndex = oldAudioList.getCurrentIndex();
                    // The old index is kept only when the service's list still points at the item
                    // being played; otherwise the playing item is searched in the new list, first
                    // as an item and then by URI, giving -1 when absent or when nothing plays.
                    if (oldIndex == -1
                            || !AudioItem.areSame(
                                oldAudioList.getItem(oldIndex),
                                audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            oldIndex = mergeList.indexOf(playingItem);
                            if (oldIndex == -1) {
                                oldIndex = mergeList.indexOfUri(playingItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    int newIndex = oldIndex;
                    // An invalid index such as -1 leaves mergeList's own current index in place.
                    if (mergeList.isValidIndex(newIndex)) {
                        mergeList.setCurrentIndex(newIndex);
                    }
                }
                // Reached when the service's list matches currentPlaylist or is the same list as
                // mergeList; the list then takes the service's player state.
                mergeList.playerState = audioService.getState();
            }
            // A service without a list also receives mergeList here.
            audioService.setPlaylist(mergeList);
            audioService.retryCount = 0;
        }
    }

    /**
     * statusText keeps the last title even when the view is not found, so it can be saved,
     * restored and compared against no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Also finds the seek bar again after onStop nulled it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Shows the spinner on the refresh item when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean deferStart = true;
        if (refreshItem != null) {
            MenuItemCompat.showProgress(refreshItem);
            deferStart = false;
        }
        startProgressWhenReady = deferStart;
    }

    /**
     * Clears the deferred start too, so a menu created later does not show a finished refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.hideProgress(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use with this activity as context, click listener and context
     * menu listener, or swaps the list into the existing one, then restores the scroll position
     * and runs a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio586759));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            // The launch track plays when the service is stopped, or paused on another list, since
            // && binds tighter than ||; a service paused on this same list or a playing one is
            // left alone. Example: service paused on list B, this is list A with index 2 pending:
            // track 2 of A starts. The index is cleared whether or not it played.
            if (autoPlayTrackIndex >= 0) {
                boolean playingList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a launch track, the first track plays under the same condition only when
                // playFirstTrack is set.
                if (!playFirstTrack) {
                    return;
                }
                boolean playingList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingList) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * Selects the index in this list, reads the row's item from the adapter, and when both it and
     * the service exist hands the list over and starts a play command for that index. The bound
     * flag then decides between binding again with the play intent and a direct view refresh.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)(this.recyclerView.getAdapter());
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio586759.this, audioService.getClass());
            intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, 
                        Context.BIND_AUTO_CREATE);
            } else {
                updateTrackView();
            }
        }
    }

    /**
     * Pause is shown and play hidden only when playing this screen's list; in every other case
     * play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the timer whose ticks alternate the current time's visibility.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once the time view has been found; it stops the ticks and forces the time visible,
     * since the last tick may have left it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer == null) { return; }
        if (timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Finds the seek bar on every call. While the service plays this list, it sets the bar range
     * to the duration, shows position and total times, fills an unset or placeholder title, starts
     * the once-a-second updater if playing, and lets user drags seek; otherwise it disables the
     * bar, zeroes the times and shows no_track.
     */
    private void updateTrackView() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String timeText;
                // Unknown positions and durations (-1) show as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setTimeCurrent(timeText);
                int duration = audioService.getDuration();
                timeText = "0:00";
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                }
                setTimeTotal(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still holds this list; the
                    // time text follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; every field is read through it from the
         * background thread.
         */
        Audio586759 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Returns true when any cache item changed, so onPostExecute redraws the rows; nothing
            // is done without a list or a bound cache service.
            Playlist playlist = activity.currentPlaylist;
            boolean result = false;
            if (playlist != null && activity.cacheService != null) {
                // Both answers are taken once per run from the network policy and used for every
                // item.
                boolean cacheReadable = NetworkPolicy.canUseCache();
                boolean downloadAllowed = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    // With a service, each item's cached flag is checked against its file, a
                    // queued download starts if allowed, and a playing or streaming mark moves to
                    // STOPPED unless the item is the one playing in this list.
                    boolean playingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerAudioItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(playerAudioItem);
                            if (activity.cacheService.containsUri(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Example, with the cache readable: an item flagged cached whose
                                // file is gone loses the flag; an item marked DOWNLOADED but not
                                // flagged becomes cached when its file exists and returns to NONE
                                // when it does not.
                                if (cacheItem.cached) {
                                    // A saved item loses its flag when the cache cannot be read or
                                    // its file is gone.
                                    if (!(cacheReadable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // cacheState comes from the item fetched before the updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only while the cache can be
                                // written.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    // Only the current item may stay marked as playing
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item's state then follows the service: STREAMING or
                            // PLAYING while playing, depending on whether it streams, and PAUSED
                            // while paused; other service states leave it unchanged.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled; continue skips items
                    // that need no change, so result is set only when a change was made.
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsUri(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object param) {
            // Runs on the main thread; the Boolean is the boxed result of doInBackground. The rows
            // are redrawn only if the task was not cancelled and something changed.
            Boolean syncResult = (Boolean)param;
            if (!isCancelled() && syncResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
