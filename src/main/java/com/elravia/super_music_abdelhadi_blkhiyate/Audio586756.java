/*
 * Shows a list of audio tracks with play controls and drives a bound playback service and a bound
 * cache service from it. The list is either built at once from resource arrays or, when those
 * arrays are expandable, delivered by the playlist manager service through a broadcast and that
 * manager's static slot. onStart binds both services and registers local receivers, and onStop
 * undoes them. In between, service broadcasts redraw the seek bar, the title and the rows. Track
 * info dialog text and pending ringtone requests live in fields carried through the saved state
 * bundle.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control bar buttons and as the playlist adapter's item and
 * context menu listener. Row taps and long presses come back to onItemClick and
 * onCreateItemContextMenu with the adapter position of the row.
 */
public class Audio586756 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * One checker is shared by every instance. isParentReachable asks it whether the parent screen
     * can be reached, passing the theme name "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;

    /**
     * Holds the last text passed to setTrackTitle, and keeps it even when the title view cannot be
     * found. Several branches compare it with the no_track string to decide whether the title may
     * be replaced. It is saved and restored with the instance state, so a recreated screen shows
     * the same title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Set both from the return of bindService in onStart and on connection. onStop therefore
     * unbinds a requested cache binding even if it has not connected yet.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass started on each cache service connection. onStop cancels it and drops the
     * reference, so a pass never outlives the visible screen.
     */
    private CacheSyncTask syncTask;

    /**
     * View inflated for DIALOG_TRACK_INFO. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the dialog's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The track info fields from here to trackInfoDescription hold the text for DIALOG_TRACK_INFO.
     * showTrackInfo or the metadata listener fills them, and onPrepareDialog shows them. They are
     * saved and restored, so the dialog can be rebuilt with the same text after the screen is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set when the track info entry is chosen and cleared
     * when the lookup finishes, fails or is cancelled. It is carried in the saved state, so a
     * recreated screen can start the lookup again.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup for gettingTrackItem, or null while none runs. resumeTrackInfo and the
     * progress dialog's cancel listener test it for null.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose info came back empty, or an empty string after a good
     * answer. isNewHtml compares against it, so that stream is not queried again. The value is
     * kept in the saved state.
     */
    volatile String lastBad7Html;

    /**
     * True when the track resource arrays need expanding through the playlist manager. It decides
     * between building the list from resources and loading or expanding it. It also gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the options menu is built, and also whenever the
     * menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for before refreshItem existed. onCreateOptionsMenu
     * starts the progress when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action. It is set for expandable lists and
     * survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while DIALOG_TRACK_INFO is meant to be on screen; its OK and cancel handlers clear it.
     * A restored true value makes onCreate load the playlist fresh, with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The current track list. Playlist manager broadcasts replace it, and onServiceConnected
     * replaces it with the service's own object when both hold the same list.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index of the default title used in share text when a track yields none. It starts at -1 and
     * is chosen once in onCreate.
     */
    int titleIndex = -1;
    /**
     * A ringtone request waiting for a permission. pendingType is the context menu group (1
     * ringtone, 2 notification, 3 alarm) and pendingPosition is the track; -1 in both means
     * nothing waits. Both are saved with the instance state, so the request survives the system
     * permission screens.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * The storage permission request codes equal the ringtone, notification and alarm group ids.
     * requestSetRingtone can therefore pass its group straight through as the request code, and
     * onRequestPermissionsResult maps it back to a sound type.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write settings screen; onActivityResult checks for it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each menu entry carries its track position as the item id, and
     * onContextItemSelected switches on the group. Groups 12, 13, 15, 16, 17 and 18 appear as
     * literals in both methods, each tied to the label it is added with.
     */
    private static final int CONTEXTMENU_RINGTONE_GROUP = 1;
    private static final int CONTEXTMENU_NOTIFICATION_GROUP = 2;
    private static final int CONTEXTMENU_ALARM_GROUP = 3;
    private static final int CONTEXTMENU_SHARE_GROUP = 4;
    private static final int CONTEXTMENU_TRACK_INFO_GROUP = 6;
    private static final int CONTEXTMENU_PLAY_TRACK = 14;
    private static final int CONTEXTMENU_DOWNLOAD = 11;
    private static final int CONTEXTMENU_DELETE = 19;

    /**
     * Ids for the two managed dialogs, which onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tints for the controls, both replaced by applyColors. The shuffle and repeat indicators use
     * accentColor when on and dimColor when off.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. bindRequested is
     * true from the bind call until onStop unbinds. Together they keep onStart from binding a
     * second time while a bind is outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag decides whether its context menu entry is offered, and onContextItemSelected
     * checks it again before acting. showShareMenu does the same for the share action in the
     * options menu.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;
    /**
     * The visibility that the next blink tick gives the elapsed time view; the tick flips it after
     * use.
     */
    private boolean blinkOn = false;
    /**
     * Created along with the activity, so posted runnables run on the main thread. The track info
     * listeners post their dialog work here because the dialogs must be shown from that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track to start once both the list and the service are ready, taken from the launching
     * intent; -1 means none. Whichever of onServiceConnected and refreshAdapter first runs with
     * both present plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service once bound. It reconciles the service's playlist with this
     * screen's, then runs any pending autoplay and redraws the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service; the checks below allow for a null
            // result.
            Audio586756.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio586756.this.serviceBound = true;
            Audio586756.this.updateNowPlaying();
            // If the service is already paused on this list, the elapsed time starts blinking at
            // once rather than waiting for the next Paused broadcast.
            if (Audio586756.this.audioService != null && Audio586756.this.isCurrentPlaylistPlaying() && Audio586756.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio586756.this.blinkTimer != null) {
                    Audio586756.this.blinkTimer.start();
                }
            }

            Playlist servicePlaylist;

            // There are three cases. A service with no tracks takes this list. A service holding
            // the same list keeps it, and the screen adopts that object so both share one current
            // index and order, with the adapter pointed at it. A service holding another list is
            // left playing it untouched.
            if (Audio586756.this.playlist != null && Audio586756.this.audioService != null) {
                servicePlaylist = Audio586756.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio586756.this.audioService.setPlaylist(Audio586756.this.playlist);
                    Audio586756.this.audioService.retryCount = 0;
                    Audio586756.this.audioService.setAutoResume(false);
                } else if (Audio586756.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio586756.this.playlist = servicePlaylist;
                    Audio586756.this.audioService.retryCount = 0;
                    Audio586756.this.audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio586756.this.recycler.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track wins over autoPlayFirst. Both flags are cleared, so rebinding
                // in a later onStart does not start playback again.
                if (Audio586756.this.autoPlayTrack >= 0) {
                    Audio586756.this.playTrack(Audio586756.this.autoPlayTrack);
                    Audio586756.this.autoPlayTrack = -1;
                    Audio586756.this.autoPlayFirst = false;
                } else if (Audio586756.this.autoPlayFirst) {
                    Audio586756.this.playTrack(0);
                    Audio586756.this.autoPlayFirst = false;
                }
            }
            // The indicators follow currentShuffleMode and currentRepeatMode, which read the saved
            // preferences before the list or the service.
            Audio586756.this.updateShuffleIndicator(Audio586756.this.currentShuffleMode());
            Audio586756.this.updateRepeatIndicator(Audio586756.this.currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio586756.this.serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at its data files, and starts a pass that brings the
     * cache records in line with the files and the playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio586756.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio586756.this.cacheBound = true;
            // The file is set and the per-screen file merged before the sync starts, so the pass
            // reads the records these calls leave.
            Audio586756.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio586756.this.cacheService.mergeFile("Audio586756_cache.dat");
            Audio586756.this.syncTask = Audio586756.this.new CacheSyncTask();
            Audio586756.this.syncTask.activity = Audio586756.this;
            Audio586756.this.syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            Audio586756.this.cacheBound = false;
            Audio586756.this.cacheHandle = null;
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to format. With a title the
     * text reads "Title (Artist, Album, Year)", leaving out empty parts: title "Song" and year
     * "1999" give "Song (1999)". Remote items also get their URI appended after a space. Without a
     * title, the URI alone is used. A null item, or one with no title and no URI, gives an empty
     * string, so the callers fall back to the default title.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    // Example trace: with artist "A", no album and year "1999", the bracket reads
                    // "(A, 1999)", giving "Song (A, 1999)". An album alone would give "Song
                    // (Album)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A remote item also gets its URI after a space, for example "Song (1999)"
                // followed by the item's URI, so the shared text points at the stream.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets one of the three sounds for a track once writing to storage is allowed. The request is
     * stored in pendingType and pendingPosition first. When the permission is missing, the work
     * finishes in onRequestPermissionsResult, which takes the track from pendingPosition. With the
     * permission already granted, the group is mapped to a RingtoneManager type, setRingtone is
     * called and the pending pair is cleared.
     */
    private void requestSetRingtone(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains the need first. Only
            // its positive button goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType holds the same group as the type parameter
                                        // here, and it doubles as the request code, 1 to 3.
                                        ActivityCompat.requestPermissions(Audio586756.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio586756.this.pendingType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or pressing any other button, drops the
                                        // waiting request so that nothing acts on it later.
                                        Audio586756.this.pendingType = -1;
                                        Audio586756.this.pendingPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio586756.this.pendingType = -1;
                                Audio586756.this.pendingPosition = -1;
                            }
                        });
                return;
            } else {
                // Without a rationale the request goes out at once, with the group as the request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
                return;
            }
        }
        switch (type) {
            case CONTEXTMENU_RINGTONE_GROUP:
                setRingtone(position, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXTMENU_NOTIFICATION_GROUP:
                setRingtone(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXTMENU_ALARM_GROUP:
                setRingtone(position, android.media.RingtoneManager.TYPE_ALARM);
                break;
            // Other groups do nothing, but the pending pair is still cleared below.
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds; callers pass 0 or DateUtils.DAY_IN_MILLIS, which is 24 hours. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent startIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.action.LOAD", null, this, Audio586756_PlaylistManager.class);
        startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME", "Audio586756_playlist.json");
        startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Shows a live stream's details once its info lookup returns. The task and item are cleared
     * first, so the progress dialog's cancel listener finds nothing left to cancel. The dialog
     * work is posted to handler because the lookup can answer off the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadedPlaylist info) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio586756.this.removeDialog(Audio586756.DIALOG_LOAD_TRACK_INFO);
                    String shoutcastInfo;
                    // LoadedPlaylist.empty() is compared by identity and means that no info was
                    // read. In that case only the item's title and description are shown.
                    if (info != null && info != LoadedPlaylist.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item title after a blank line.
                        // For example, "Radio" and "Now Song" show "Radio", an empty line, then
                        // "Now Song".
                        Audio586756.this.trackInfoTitle = info.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + info.getStreamTitle() : audioItem.title;
                        // The online and offline label depends only on whether status is non-zero.
                        // The listener line is formatted from currentListeners and
                        // uniqueListeners.
                        shoutcastInfo = Audio586756.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio586756.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Audio586756.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Audio586756.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Audio586756.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Audio586756.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    Audio586756.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year stay blank for streams, so onPrepareDialog hides
                    // those three sections.
                    Audio586756.this.trackInfoArtist = "";
                    Audio586756.this.trackInfoAlbum = "";
                    Audio586756.this.trackInfoYear = "";
                    Audio586756.this.trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top; only a restored dialog keeps its
                    // saved offset.
                    Audio586756.this.trackInfoScrollY = 0;
                    Audio586756.this.showingTrackInfo = true;
                    Audio586756.this.showDialog(DIALOG_TRACK_INFO);
                    Audio586756.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Switches the shuffle indicator between dimColor when off and accentColor when on. Only the
     * off branches set the drawable; SHUFFLE keeps whatever drawable is there and retints it.
     * Nothing happens when the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the shuffle mode on both the local list and the service's list, redraws the indicator,
     * stores the mode, and can show a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // The local list is reshuffled every time the mode is set to SHUFFLE, even if it was
            // already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it is not already in the local list's
                // order, so a list that already shares that order keeps it.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE. savedShuffleMode reads this key first, so it
                // outranks the playlist's own mode in currentShuffleMode; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and switches silently; the indicator button passes a
        // message to show.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode. OFF is the plain icon tinted dimColor. ONE_TRACK is the repeat-one
     * icon and ALL_TRACKS the plain icon, both tinted accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This plain tint is replaced on the next line by the SRC_IN accent filter, so
                    // the final color is accentColor.
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the local list, then to the indicator.
     * It stores the mode under REPEAT_MODE, which currentRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(onClickListener).setNegativeButton(onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service is on this list;
     * otherwise the play button shows. Each button is looked up once and then cached in its field.
     */
    private void updatePlayPause(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBad7Html. A null URI gives false, which sends
     * the load dialog straight to the empty result.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * Asks the user to let the app change system settings before a sound can be set. The positive
     * button opens the system MANAGE_WRITE_SETTINGS screen for this package with
     * REQUEST_WRITE_SETTINGS. onActivityResult then checks the grant and continues with the stored
     * pendingType and pendingPosition. Declining or cancelling clears the pair.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.elravia.super_music_abdelhadi_blkhiyate"));
                                Audio586756.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio586756.this.pendingType = -1;
                                Audio586756.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio586756.this.pendingType = -1;
                        Audio586756.this.pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded list to the service while keeping the service's current track current
     * in it. When the service's list does not match but is the same list, the index comes from the
     * service if its item there is the current item; otherwise the current item is found by item,
     * then by URI. For example, a track playing at index 3 that now sits at 5 makes 5 current. A
     * service on a different list is left alone and nothing is handed over.
     */
    private void matchPlaylistPosition(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                AudioItem currentItem;
                Playlist.ensureInitialized();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the list being handed over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                            currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // This is also reached when the service has no list, so a service without tracks
            // receives this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * A single Toast is made lazily and reused, so a new message replaces the last one's text
     * instead of queueing a second toast. Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the control bar. A color of -1 means none was given, so accentColor comes from the
     * text color of the toolbar theme, or stays as it was when no such theme is set. dimColor
     * starts as accentColor and becomes the theme's secondary text color when a toolbar theme
     * exists. The shuffle and repeat indicators get dimColor here until their own update methods
     * retint them.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeAttrs.textColor(ThemeAttrs.themedContext(this, themeId));
            }
        } else {
            this.accentColor = color;
        }
        this.dimColor = this.accentColor;
        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.dimColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, toolbarThemeId), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after a chain of checks, each failure ending in a
     * long toast. The chain needs mounted external storage, a list, an item at a valid position,
     * and not a live stream. For TYPE_RINGTONE only, it also needs a device with telephony. The
     * service receives the item, the list's folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (hasExternalStorage()) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != android.media.RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    /**
     * Plays one track through the service. The local current index moves even when nothing can be
     * played. Playback starts only if the adapter has an item at that index and the service is
     * connected. In that case the list is handed over, retries are reset, auto resume is turned
     * off, and a play intent with TRACK_INDEX goes to startService, which keeps the service
     * running apart from the binding.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()).putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the binding has dropped, the play intent itself is used to bind again, and
            // onServiceConnected then refreshes the screen.
            if (this.serviceBound) {
                updateNowPlaying();
                return;
            } else {
                this.bindRequested = true;
                bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and the callers pass only the three known types.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved with
     * the instance state and shown after a restore.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the list from the track resource arrays. A bare playlist
     * goes into the manager's static slot first, carrying only the name, fetch mode, current modes
     * and owner class. The EXPAND intent names the four resource arrays and the JSON file, and
     * asks for a save afterwards. The answer returns as PLAYLIST_EXPANDED, which reads that slot,
     * or as an ERROR with status ERROR_EXPANDING. Both hide the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio586756_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio586756/playlist_0";
        playlistBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio586756_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586756_track_files);
        startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586756_track_titles);
        startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586756_track_descriptions);
        startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586756_track_types);
        startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME", "Audio586756_playlist.json");
        startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshProgress();
    }

    /**
     * Puts the current list into the adapter, creating the adapter the first time, and scrolls
     * back to the saved position. With a list and a connected service it then runs pending
     * autoplay. The track plays only if the service is stopped, or paused on another list, so a
     * service that is already playing is left alone. Without a service both autoplay flags stay
     * set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio586756));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null) {
                if (this.audioService != null) {
                    boolean sameAsService;
                    if (this.autoPlayTrack >= 0) {
                        sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                            playTrack(this.autoPlayTrack);
                        }
                        this.autoPlayTrack = -1;
                    } else if (this.autoPlayFirst) {
                        sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                    this.autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, opened by a fixed name. The list position
     * uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.elravia.super_music_abdelhadi_blkhiyate.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the repeat mode in this order: saved preference, local list, service, then OFF.
     * savedRepeatMode already falls back to OFF when nothing is stored, so the later branches run
     * only if no preferences object comes back.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = savedRepeatMode();
        if (savedRepeatMode != null) {
            return savedRepeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Uses the same order as currentRepeatMode, with SEQUENTIAL as the fallback both in the
     * preference read and at the end.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = savedShuffleMode();
        if (savedShuffleMode != null) {
            return savedShuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            return Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            return Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row stored by saveListPosition in this activity's own preferences, or to row
     * 0 if none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible. With a list it
     * also stores the player state and the current track.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same list, whether or not it is playing; callers check the
     * player state separately. Without a service or a list it is false.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate grant, so changing system settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * True only when external storage reports the "mounted" state, Environment.MEDIA_MOUNTED.
     */
    private static boolean hasExternalStorage() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Requires a connected cache service and a non-empty name; the file is checked in that
     * service's cache directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * If the menu has not been built yet, the request is remembered and onCreateOptionsMenu starts
     * the progress.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.showProgress(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also forgets a remembered request, so a later menu build does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.hideProgress(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up again on each call
     * because onStop drops it. Without a service on this list, everything resets to zero and
     * no_track and the rows redraw. Otherwise the bar takes its range from the duration and its
     * position from the service, where -1 means unknown and shows 0:00. A one-second progress loop
     * starts while playing, and a seek listener is attached.
     */
    private void updateNowPlaying() {
        int position;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now playing text replaces the title only when the view is not
                // cached yet, no title is recorded, or the title is no_track, so other status text
                // stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                position = this.audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormatter.format(position));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only when the service plays this list; the elapsed time
            // label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio586756.this.audioService != null) {
                        if (Audio586756.this.isCurrentPlaylistPlaying()) {
                            Audio586756.this.audioService.seekTo(progress);
                        }
                        Audio586756.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPause(this.audioService.isPlaying());
        }
    }

    /**
     * Saves the local list to the JSON file through the playlist manager, putting the list in the
     * manager's static slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.action.SAVE", null, this, Audio586756_PlaylistManager.class);
        startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME", "Audio586756_playlist.json");
        Audio586756_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(startIntent);
    }

    /**
     * Each tick flips the elapsed time between visible and invisible. It is started while the
     * service is paused on this list and stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio586756.this.timeCurrentView != null) {
                if (Audio586756.this.blinkOn) {
                    Audio586756.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio586756.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio586756.this.blinkOn = !Audio586756.this.blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio586756.this.audioService != null && Audio586756.this.seekBar != null) {
                int position = Audio586756.this.audioService.getCurrentPosition();
                // A position of -1 means the service has no position, so the label shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    Audio586756.this.seekBar.setProgress(position);
                    Audio586756.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio586756.this.seekBar.setProgress(position);
                    Audio586756.this.setCurrentTime("0:00");
                }
                if (Audio586756.this.audioService.isPlaying()) {
                    Audio586756.this.seekBar.postDelayed(Audio586756.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Stops the blink and leaves the elapsed time visible. It is called when playback starts or
     * stops, to end the paused blinking.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts the lookup of a restored track info dialog that waited for the playlist. */
    private void resumeTrackInfo() {
        // The dialog is removed and then shown again, so onPrepareDialog runs for a fresh instance
        // and starts the lookup that was put off.
        if (this.gettingTrackItem != null && this.trackInfoTask == null) {
            removeDialog(DIALOG_LOAD_TRACK_INFO);
            showDialog(DIALOG_LOAD_TRACK_INFO);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Adapter positions below 0 are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586756_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the long-press menu for one row. Each entry passes the row position as its item id
     * and the action as its group, and onContextItemSelected reads both back. A null item gets a
     * generic header and only the sound and share entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXTMENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (this.showRingtone && hasTelephony()) {
                contextMenu.add(CONTEXTMENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotification) {
                contextMenu.add(CONTEXTMENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarm) {
                contextMenu.add(CONTEXTMENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShare) {
                contextMenu.add(CONTEXTMENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The cache actions go by what the cache holds of the track; pause, stop and
                // restart by whether it is the track the service has loaded from this list.
                if (item.isDownloadable()) {
                    CacheItem cacheItem = this.cacheService != null ? this.cacheService.getCacheItem(item.uri) : CacheItem.empty();
                    if (cacheItem.cached) {
                        contextMenu.add(CONTEXTMENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        contextMenu.add(CONTEXTMENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // If isCurrentPlaylistPlaying is true, the service is non-null, so the calls after
                // it cannot meet a null service. The plain play entry covers a service on another
                // list, another track, or a stopped player. Otherwise play or pause, stop and
                // restart are offered.
                if (!isCurrentPlaylistPlaying() || !this.playlist.isCurrentIndex(position) || this.audioService.isStopped()) {
                    contextMenu.add(CONTEXTMENU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                } else {
                    if (this.audioService.isPaused()) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    } else {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    /**
     * Sets up the controls and the list, restores saved fields, then gets the track list in one of
     * three ways: wait for a load already running, load or expand through the manager, or build it
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio586756_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place, so later lookups by
            // R.id.music_controls still find it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.titleIndex == -1) {
            this.titleIndex = DefaultTitles.getDefaultIndex(this);
        }
        boolean loadingTrackInfo = false;
        // Restores what onSaveInstanceState stored, under the same keys. A saved gettingTrackItem
        // means a lookup was under way, and loadingTrackInfo records this so the list is loaded
        // fresh below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                loadingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingType = savedInstanceState.getInt("PendingRingtoneType", -1);
            this.pendingPosition = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        Intent intent = getIntent();
        // The launch's track plays once: a screen made again from its saved state leaves it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // A load or expand that is already running is not started again; its broadcast delivers
        // the list to this screen's receiver. The expandable flags are computed only on a fresh
        // start, since a restored screen already has them.
        if (Audio586756_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio586756_track_types, R.array.Audio586756_track_files);
            }
            // Only an expansion shows the refresh progress; a plain load from the JSON file does
            // not.
            if (Audio586756_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio586756_track_types, R.array.Audio586756_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A track info dialog being restored forces a fresh load with maxAge 0. Otherwise
                // a saved playlist up to 24 hours old is accepted.
                startPlaylistLoad((this.showingTrackInfo || loadingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Lists that need no expansion are built straight from the four resource arrays
                // and shown at once, with no broadcast round trip.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio586756/playlist_0";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio586756_track_files, R.array.Audio586756_track_titles, R.array.Audio586756_track_descriptions, R.array.Audio586756_track_types);
                playlistBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
                playlistBuilder.shuffleMode = currentShuffleMode();
                playlistBuilder.repeatMode = currentRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyColors take its colors from the toolbar theme;
        // onToolbarSwatchReady may apply other colors later.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Closing that dialog by OK or cancel clears
     * showingTrackInfo, so it is not restored. The progress dialog's cancel stops a running lookup
     * and clears its state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable().setView(this.trackInfoView).setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio586756.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio586756.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_LOAD_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no task running, as when the lookup waits for the playlist,
                        // cancelling only closes the dialog.
                        if (Audio586756.this.trackInfoTask != null) {
                            Audio586756.this.trackInfoTask.cancel(true);
                            Audio586756.this.trackInfoTask = null;
                            Audio586756.this.gettingTrackItem = null;
                            Audio586756.this.removeDialog(Audio586756.DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Returns from the write settings screen. If the grant is now present and a request is
     * waiting, requestSetRingtone continues to the storage permission check. Without the grant the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (!(this.pendingType == -1 || this.pendingPosition == -1)) {
                    requestSetRingtone(this.pendingType, this.pendingPosition);
                }
            } else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop send actions to the service and need
     * it connected; previous and next fall back to the local list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent playIntent;
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        // Play resumes the local current index, or 0 when there is no list, after
                        // handing the list to the service.
                        playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()).putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0).putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // When the service plays this list, it moves the track. Otherwise only the
                    // local cursor moves and the rows redraw, so the next play starts from there.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    // Shuffle toggles between its two modes based on the current one and shows a
                    // toast.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    switch (currentRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Fills a managed dialog each time it is shown: the info dialog from the stored fields, or the
     * progress dialog by starting the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        // Each section's heading, divider and text are hidden together when its text is null or
        // empty, and shown with the text otherwise. A missing title shows track_has_no_title
        // instead of being hidden.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog's layout pass instead of before the text is measured.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio586756.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == DIALOG_LOAD_TRACK_INFO) {
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live streams query the stream's status unless the last query for the same URI
                // came back empty. In that case the info dialog shows right away with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfoLoaded(LoadedPlaylist info) {
                                // Remember a stream whose status could not be read so it is not queried again
                                if (info != null && info != LoadedPlaylist.empty()) {
                                    Audio586756.this.lastBad7Html = "";
                                } else {
                                    Audio586756.this.lastBad7Html = item.uri;
                                }
                                Audio586756.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadedPlaylist.empty());
                    return;
                }
                this.gettingTrackItem = item;
                // File metadata comes back through this listener for both asset and remote tracks.
                // An empty title from the file falls back to the item's title, and the dialog work
                // is posted to handler.
                TrackInfoLoader.Listener metadataListener = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        Audio586756.this.trackInfoTask = null;
                        Audio586756.this.gettingTrackItem = null;
                        if (Audio586756.this.handler != null) {
                            Audio586756.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio586756.this.removeDialog(Audio586756.DIALOG_LOAD_TRACK_INFO);
                                    Audio586756.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio586756.this.trackInfoAlbum = album;
                                    Audio586756.this.trackInfoArtist = artist;
                                    Audio586756.this.trackInfoYear = year;
                                    Audio586756.this.trackInfoShoutcast = "";
                                    Audio586756.this.trackInfoDescription = item.description;
                                    Audio586756.this.trackInfoScrollY = 0;
                                    Audio586756.this.showingTrackInfo = true;
                                    Audio586756.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    // A dialog restored before the playlist is loaded again waits for it; the
                    // playlist receiver then prepares the dialog anew.
                    if (this.playlist == null) {
                        return;
                    }
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        // Assets are opened under the list's folder when it has one; folder
                        // "music" and URI "a.mp3" open "music/a.mp3".
                        String path = item.uri;
                        String folder = this.playlist.folder;
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio586756.this.removeDialog(Audio586756.DIALOG_LOAD_TRACK_INFO);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Any other track is read from its URI by RemoteMetadataTask.
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(metadataListener);
                this.trackInfoTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed at once.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio586756.this.removeDialog(Audio586756.DIALOG_LOAD_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Performs the action chosen from the row menu, where the item id is the row position and the
     * group is the action. Handled groups return true even when a missing list or item means
     * nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 did not come from onCreateItemContextMenu, which always uses a track
        // position, so the menu is handed to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        AudioItem item;
        Intent startIntent;
        boolean isCurrentTrack;
        switch (groupId) {
            case CONTEXTMENU_TRACK_INFO_GROUP:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.gettingTrackItem = item;
                        showDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound needs two grants in turn. The system write settings permission is
            // asked through requestWriteSettings, then storage is asked through
            // requestSetRingtone.
            case CONTEXTMENU_RINGTONE_GROUP:
                if (this.showRingtone) {
                    if (canWriteSettings()) {
                        requestSetRingtone(CONTEXTMENU_RINGTONE_GROUP, itemId);
                        break;
                    }
                    requestWriteSettings(CONTEXTMENU_RINGTONE_GROUP, itemId);
                }
                break;
            case CONTEXTMENU_NOTIFICATION_GROUP:
                if (this.showNotification) {
                    if (canWriteSettings()) {
                        requestSetRingtone(CONTEXTMENU_NOTIFICATION_GROUP, itemId);
                        break;
                    }
                    requestWriteSettings(CONTEXTMENU_NOTIFICATION_GROUP, itemId);
                }
                break;
            case CONTEXTMENU_ALARM_GROUP:
                if (this.showAlarm) {
                    if (canWriteSettings()) {
                        requestSetRingtone(CONTEXTMENU_ALARM_GROUP, itemId);
                        break;
                    }
                    requestWriteSettings(CONTEXTMENU_ALARM_GROUP, itemId);
                }
                break;
            case CONTEXTMENU_SHARE_GROUP:
                if (this.showShare) {
                    Intent share = null;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildShareText(item);
                            // An item with no title and no URI gets the default title in its
                            // listening_to text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{DefaultTitles.getTitle(this, this.titleIndex)});
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Group 11 downloads a track and plays it when done. The play intent names the track,
            // player type 0, this list's id, the manager prefix and the title. It also carries a
            // pending intent that reloads the list from its JSON file, and is itself wrapped in a
            // PendingIntent for the cache service to fire.
            case CONTEXTMENU_DOWNLOAD:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // PendingIntents that differ only in extras and share a request code match
                        // as one, and with flags 0 the earlier extras would be kept.
                        int requestCode = IdGenerator.nextId();
                        Playlist current = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_MANAGER_PREFIX", Audio586756_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio586756_PlaylistManager.createLoadIntent(this, "Audio586756_playlist.json");
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service starts the download directly. Otherwise a
                            // DOWNLOAD intent carries the URI, the autoplay flag and the
                            // PendingIntent to the service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", item.uri);
                                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", true);
                                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent
            // with autoplay off.
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            startIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", item.uri);
                            startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", false);
                            startService(startIntent);
                            break;
                        }
                        this.cacheService.downloadFile(item.uri);
                    }
                }
                break;
            // Group 13 cancels a queued or running download and acts only with the cache service
            // bound.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Group 14 plays a track fresh and group 15 resumes the paused current track; both go
            // through playTrack.
            case CONTEXTMENU_PLAY_TRACK:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop, but only when the row is the current track of the
            // list the service holds. Retries are reset and auto resume is turned off first.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            // Group 18 restarts a track. The current track seeks to 0, and the cache's saved
            // progress for the row's URI is reset to 0 whenever the cache service is bound. The
            // rows redraw if either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, either directly or through a DELETE intent.
            case CONTEXTMENU_DELETE:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            startIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", item.uri);
                            startService(startIntent);
                            break;
                        }
                        this.cacheService.deleteCachedFile(item.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Pins the share action to the bar with its icon, or removes it. The refresh action stays only
     * when needRefreshAction is set. Its item is kept for the progress indicator, and progress
     * requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the service reference, so nothing left over works
     * on the destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        // A paused track's blink would otherwise go on ticking for the destroyed screen.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // goto_current_track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position and then expands the list from resources again.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices count as handled only when there is a list. The shuffle choices are
            // never marked handled, so the superclass is offered them too.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share text prefers the service's now playing text unless it is no_track, with a
            // remote item's URI appended. Without a service track it uses the local current item,
            // and as a last resort the default title.
            case R.id.share:
                Intent share;
                String listeningToText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningToText = buildShareText(this.playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, new Object[]{DefaultTitles.getTitle(this, this.titleIndex)});
                }
                share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", listeningToText);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * The scroll position is saved on every pause, so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        int checkedId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone request after the storage prompt. The request code is the group, 1 to 3,
     * and the track comes from pendingPosition; a denial or an empty result sets nothing. The
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * For expandable lists, brings the list up to date on return. A saved status of EXPANDED
     * expands again, SAVED loads the file if it is at most 24 hours old, and other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            switch (Audio586756_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate restores. The info dialog's scroll offset is read from its
     * live view only while the dialog shows; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        int scrollY;
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("PendingRingtoneType", this.pendingType);
        bundle.putInt("PendingRingtoneTrack", this.pendingPosition);
    }

    /**
     * Binds the playback service with a START intent and player type 0, binds the cache service,
     * registers each of the three local receivers once, and redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind between here and onServiceConnected. onStop clears it
        // when it undoes the bind.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns whether the binding was requested, so cacheBound can be true
            // before connection and onStop unbinds even then.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so each start and stop pair up.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then stops
     * the cache pass, unbinds, unregisters the receivers, drops the cached views and hides the
     * refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio586756_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // A requested binding is undone whether or not it has connected yet, or is still
        // connected.
        if (this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the next updateNowPlaying and setTrackTitle look them
        // up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the control bar color as it is. The foreground goes to
     * applyColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Takes results from the playlist manager service. A loaded or expanded list replaces the
     * local one, a failed load starts an expansion from resources, and an ERROR with status
     * ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handToService;
            String action = intent.getAction();
            if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service gets the new list if it has
                // none or holds the same list as the old local one. Without a service nothing is
                // handed over.
                if (Audio586756.this.audioService == null ? false : Audio586756.this.audioService.getPlaylist() == null || Audio586756.this.audioService.getPlaylist().isSamePlaylist(Audio586756.this.playlist)) {
                    handToService = true;
                } else {
                    handToService = false;
                }
                // Modes are read before the field changes, because currentRepeatMode and
                // currentShuffleMode fall back to the local list. The loaded list then takes them.
                Playlist.RepeatMode currentRepeatMode = Audio586756.this.currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio586756.this.currentShuffleMode();
                Playlist loaded = Audio586756_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio586756.this.playlist = loaded;
                    Audio586756.this.playlist.repeatMode = currentRepeatMode;
                    Audio586756.this.playlist.shuffleMode = currentShuffleMode;
                    // The service's current track is located in the new list before the adapter
                    // redraws, and a track info lookup that waited for the list resumes
                    // afterwards.
                    Audio586756.this.matchPlaylistPosition(Audio586756.this.playlist);
                    Audio586756.this.refreshAdapter();
                    Audio586756.this.resumeTrackInfo();
                    Audio586756.this.updateShuffleIndicator(Audio586756.this.currentShuffleMode());
                    Audio586756.this.updateRepeatIndicator(Audio586756.this.currentRepeatMode());
                    // A loaded list is saved back to the JSON file right away.
                    Audio586756.this.savePlaylist();
                    if (handToService) {
                        Audio586756.this.audioService.setPlaylist(Audio586756.this.playlist);
                        Audio586756.this.audioService.retryCount = 0;
                    }
                    Audio586756.this.updateNowPlaying();
                    if (Audio586756.this.audioService != null && Audio586756.this.isCurrentPlaylistPlaying() && Audio586756.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio586756.this.blinkTimer != null) {
                            Audio586756.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // No saved list was usable, so the list is built from resources instead.
            if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio586756.this.expandPlaylist();
                return;
            }
            // An expanded list is handled like a loaded one but not saved here, since the EXPAND
            // intent already carries SAVE_AFTER_EXPANDING. The refresh progress then stops.
            if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio586756.this.audioService == null ? false : Audio586756.this.audioService.getPlaylist() == null || Audio586756.this.audioService.getPlaylist().isSamePlaylist(Audio586756.this.playlist)) {
                    handToService = true;
                } else {
                    handToService = false;
                }
                Playlist.RepeatMode currentRepeatMode = Audio586756.this.currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio586756.this.currentShuffleMode();
                Playlist expanded = Audio586756_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    Audio586756.this.playlist = expanded;
                    Audio586756.this.playlist.repeatMode = currentRepeatMode;
                    Audio586756.this.playlist.shuffleMode = currentShuffleMode;
                    Audio586756.this.matchPlaylistPosition(Audio586756.this.playlist);
                    Audio586756.this.refreshAdapter();
                    Audio586756.this.resumeTrackInfo();
                    Audio586756.this.updateShuffleIndicator(Audio586756.this.currentShuffleMode());
                    Audio586756.this.updateRepeatIndicator(Audio586756.this.currentRepeatMode());
                    if (handToService) {
                        Audio586756.this.audioService.setPlaylist(Audio586756.this.playlist);
                        Audio586756.this.audioService.retryCount = 0;
                    }
                }
                Audio586756.this.hideRefreshProgress();
                return;
            }
            // PlaylistStatus.valueOf throws if the STATUS extra is not a status name.
            if (!"com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elravia.super_music_abdelhadi_blkhiyate.Audio586756.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio586756.this.hideRefreshProgress();
                            break;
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

    /**
     * Checks, off the main thread, each list item's cache record against the files on disk and the
     * playback state, and reports whether any record changed. The activity field must be set
     * before execute. The loop stops early once cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio586756 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Needs both a list and the cache service; otherwise nothing changes and false is
            // returned.
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheUsable = NetworkPolicy.canUseCache();
                boolean downloadAllowed = NetworkPolicy.canDownload();
                if (this.activity.audioService != null) {
                    boolean isServicePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.containsUri(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached loses that mark when cache use is not
                                    // allowed right now or its file is gone.
                                    if (!(cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start when downloading is allowed, but only for
                                // downloadable items that are not live streams. A record left
                                // PLAYING or STREAMING for a track the service is not on is set to
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track from this list gets PLAYING, STREAMING
                            // or PAUSED to match the player, whether or not it had a record. A
                            // stopped player leaves the record as it is.
                            if (isServicePlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are not
                    // touched.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.containsUri(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows redraw on the main thread only after a pass that finished and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * list; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio586756.this.isCurrentPlaylistPlaying()) {
                if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.STATE");
                    intent.getIntExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
                    // PlayerState.valueOf needs the STATE extra to be a state name; a missing
                    // extra makes it throw.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Stopped resets the bar, shows the play button and ends any blink. It
                        // also blanks the title unless no_track is showing or no title is
                        // recorded.
                        case Stopped:
                            if (Audio586756.this.seekBar == null) {
                                Audio586756.this.seekBar = (SeekBar) Audio586756.this.findViewById(R.id.seekbar);
                            }
                            if (Audio586756.this.seekBar != null) {
                                Audio586756.this.seekBar.setProgress(0);
                            }
                            Audio586756.this.setCurrentTime("0:00");
                            Audio586756.this.updatePlayPause(false);
                            Audio586756.this.stopBlinking();
                            if (!(Audio586756.this.statusText == null || Audio586756.this.statusText.equals(Audio586756.this.getString(R.string.no_track)))) {
                                Audio586756.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the coming track's title and the pause button before the
                        // audio starts.
                        case Preparing:
                            if (Audio586756.this.audioService != null) {
                                Audio586756.this.setTrackTitle(Audio586756.this.audioService.getNowPlayingText());
                            }
                            Audio586756.this.updatePlayPause(true);
                            Audio586756.this.stopBlinking();
                            if (Audio586756.this.seekBar != null) {
                                Audio586756.this.seekBar.setProgress(0);
                            }
                            Audio586756.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            Audio586756.this.updateNowPlaying();
                            Audio586756.this.updatePlayPause(true);
                            Audio586756.this.stopBlinking();
                            break;
                        // Paused shows the play button and starts the elapsed time blink.
                        case Paused:
                            Audio586756.this.updatePlayPause(false);
                            if (Audio586756.this.blinkTimer != null) {
                                Audio586756.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows redraw after any state change, so each row can show its new state.
                    RecyclerView.Adapter adapter = Audio586756.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio586756.this.seekBar != null) {
                        int position = intent.getIntExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.SEEK_POSITION", 0);
                        Audio586756.this.seekBar.setProgress(position);
                        Audio586756.this.setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    return;
                } else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio586756.this.getString(R.string.no_track);
                    } else if (Audio586756.this.audioService != null && Audio586756.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio586756.this.statusText != null && !Audio586756.this.statusText.equals(Audio586756.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio586756.this.setTrackTitle(nowPlayingText);
                    return;
                } else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    // An error message takes the title's place; an ERROR without a message changes
                    // nothing.
                    if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio586756.this.setTrackTitle(errorMessage);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }
}
