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
 * The activity is its own listener three times over: for the control buttons and for the adapter's
 * item clicks and context menus. That is why refreshList builds the PlaylistAdapter with this
 * passed in three places.
 */
public class Audio586758 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs. onCreateDialog builds the dialog for each id and
     * onPrepareDialog fills it or starts its work each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Each receiver is null while unregistered; onStart creates and registers it only when null
     * and onStop unregisters and nulls it, so a second onStart cannot register the same receiver
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Texts that onPrepareDialog copies into the track info dialog. A null or empty value hides
     * that section's heading, line and text. They are written to the saved state so a dialog open
     * during recreation is filled again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether to overwrite the shown title.
     */
    private String statusText;
    /**
     * -1 until onCreate asks DefaultTitles for an index; share actions use it to pick a fallback
     * title when a track gives no text.
     */
    int defaultTextIndex = -1;
    private int toolbarColor;
    /**
     * The sound type and track of a permission flow that is still waiting for the user: 1
     * ringtone, 2 notification sound, 3 alarm. -1 in both means nothing is pending. Both are saved
     * with the instance state so the flow survives the trip through the system settings screen.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundTrack = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for an expandable
     * playlist and it is saved with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh progress was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private static boolean initialized = true;
    /**
     * Whether the track resources need expanding by the playlist manager rather than building
     * directly; decides the load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0. onCreate sets it false and
     * both places reset it after acting.
     */
    private boolean pendingRefresh;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The screen's playlist. onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, after which index and shuffle order are shared by both.
     */
    private Playlist playlist;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The inflated body of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Vertical scroll of the track info text, saved across recreation and applied when the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * The metadata task that is running for the track info dialog, or null. Cancelling the
     * progress dialog or destroying the screen cancels it.
     */
    TrackInfoLoader infoLoader;
    /**
     * The track whose info is being fetched. It is parcelled into the saved state, so a lookup cut
     * short by recreation can be started again.
     */
    AudioItem pendingTrackItem;
    /**
     * A live stream whose uri equals this value skips the network lookup and goes straight to the
     * info dialog without listener figures. It is restored from and written to the saved state.
     */
    volatile String lastSilentStreamUri;
    /**
     * True while the track info dialog is meant to be open; both dialog buttons and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Starting tint values; applyThemeColors overwrites both from onCreate and again when the
     * toolbar swatch is ready. accentColor equals primaryColor unless the toolbar theme supplies a
     * secondary text colour.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested is true from a bindService call until onStop unbinds; audioServiceBound
     * becomes true only in onServiceConnected. Keeping both lets onStart skip a second bind while
     * the first is still connecting.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the sound, share and options share items. onCreateItemContextMenu uses them to
     * add entries and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;
    private CacheHandle cacheHandle;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from bindService's return value in onStart, so true means the bind was accepted, not
     * that the service has connected.
     */
    private boolean cacheServiceBound;
    /**
     * Flipped by each blink tick; decides whether the current time text is shown or hidden on that
     * tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on its thread, so runnables posted here from loader callbacks run
     * where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotationValue = -1;
    /**
     * Track index passed in the launch intent, or -1. It is consumed once, by refreshList or by
     * onServiceConnected, whichever plays it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Preferences under a fixed name that hold PLAYLIST_MODE and REPEAT_MODE. They are separate
     * from getPreferences, which this screen uses for the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.elravia.super_music_abdelhadi_blkhiyate.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readSavedShuffleMode returns null only when the preferences object is missing, and otherwise
     * yields SEQUENTIAL when nothing was saved. So the saved value wins whenever preferences
     * exist, and the playlist and service fallbacks apply only without them.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleModeOrDefault: saved preference first, defaulting to OFF when
     * nothing was saved, then the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            // Only setShuffleMode writes this key, always with mode.name(), so valueOf gets a
            // constant name back. Any other stored text would make valueOf throw.
            String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(value);
        }
        return null;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            // Written only by setRepeatMode through mode.name(); valueOf throws
            // IllegalArgumentException on any other stored text.
            String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(value);
        }
        return null;
    }

    /**
     * The sound type is also the permission request code, so onRequestPermissionsResult can tell
     * which sound to set. With the permission already held the sound is set at once; otherwise the
     * result of the request continues the flow.
     */
    private void requestStorageForSound(int whichRingtone, int track) {
        this.permissionRequestCode = whichRingtone;
        // pendingSoundTrack holds the track index here. onRequestPermissionsResult later passes it
        // to setTrackAsSound as the track.
        this.pendingSoundTrack = track;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user turned the request down before; they then see an explanation and
            // must confirm before the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds whichRingtone here, so the
                                // system answer comes back under the same code.
                                ActivityCompat.requestPermissions(Audio586758.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing drops the pending request, so no later
                                // permission result acts on this track.
                                permissionRequestCode = -1;
                                pendingSoundTrack = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingSoundTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingSoundTrack = -1;
                    }
                });
            } else {
                // No explanation needed: ask the system directly, with the sound type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichRingtone);
            }
        } else {
            // Permission already granted: map the code to a RingtoneManager type and set it now.
            // Codes other than 1 to 3 set nothing, and the pending state is cleared either way.
            switch (whichRingtone) {
                case 1:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingSoundTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a file no older
     * than maxAgeMillisecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.action.LOAD", null, this, Audio586758_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME", "Audio586758_playlist.json");
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Loader callbacks can call this from another thread, so the loader state is cleared at once
     * while dialog work is posted to the handler. For example, item title "Radio" with stream
     * title "Live set" gives a title of "Radio", a blank line and "Live set".
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist info) {
        infoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcastInfo;
                    // LoadedPlaylist.empty() is compared by reference; passing it means no stream
                    // data, and only the item's own title and description are shown.
                    if (info != null && info != LoadedPlaylist.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online or offline by whether status is non-zero, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no artist, album or year, so those sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly built dialog starts scrolled to the top; only a restored dialog uses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastSilentStreamUri. A null uri gives false,
     * which sends a live stream straight to the info dialog without a lookup.
     */
    private boolean isNewStreamUri(String uri) {
        if (uri != null) {
            if (!uri.equals(lastSilentStreamUri)) {
                return true;
            }
        }
        return false;
    }

    // Checks that the cache service has a file for the given name on disk.
    private boolean isCachedFilePresent(String fileName) {
        // An unbound cache service or an empty name counts as no file, which makes CacheSyncTask
        // clear the item's cached flag.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Null or empty messages are ignored; the Toast is made once with empty text and then only has
     * its text replaced.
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

    // Hands the playlist to the audio service, keeping the service's current track selected.
    private void inlinePlaylistSwap(Playlist newPlaylist) {
        // With no service or no new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                // Only when the service's list differs from this screen's does the code work out
                // which track stays selected; otherwise only the player state is copied.
                if (!audioServicePlaylist.matches(playlist)) {
                    // The service is playing some other playlist: leave it alone and return
                    // without handing anything over.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept if it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri, giving -1 when it is not there.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves newPlaylist's own current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the list rows show playing or paused for the new
                // list straight away.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case the new one is
            // given to it with no index work.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the mode to the screen's playlist, then to the service's, repaints the icon, saves
     * the mode and shows the message. The saved value is what the next toggle reads back through
     * getShuffleModeOrDefault.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (audioServicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports it differs from
                // the screen's list, so a list already in the screen's order is not shuffled a
                // second time.
                if ((playlist == null) || (!audioServicePlaylist.hasSameOrder(playlist))) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleModeOrDefault right after sees the
                // new mode.
                editor.commit();
            }
        }
        // Menu paths pass null and so show no toast; the button paths pass a message.
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE is tinted with the primary colour to show it is on; any other mode gets the
            // plain shuffle icon in the accent colour.
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the screen's playlist, repaints the icon and
     * saves it under REPEAT_MODE for getRepeatModeOrDefault.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF and unknown modes show the plain repeat icon in the accent colour; ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okayCancelListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(okayCancelListener)
                .setNegativeButton(okayCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * For example, title "Song", album "A" and year "2001" give "Song (A, 2001)". A shareable item
     * also gets " " plus its uri. With no title, the uri alone is used. The result is wrapped in
     * listening_to; with nothing to use it is empty, so the callers fall back to the default title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String albumName = item.album;
                String artistName = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    // Album leads when present, then artist, then year, joined by ", ". Without an
                    // album, artist "B" and year "1999" give "Song (B, 1999)"; a year alone gives
                    // "Song (1999)".
                    if (hasAlbum) {
                        trackTitle += albumName;
                        if (hasArtist) {
                            trackTitle += ", " + artistName;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += artistName;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                // For a remote item the uri follows after a space, so listeners can open the
                // stream from the shared text.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The pause button shows only when playing is true and the service holds this screen's
     * playlist, so playback started from another list leaves the play button visible here. Button
     * views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isCurrentPlaylistPlaying()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * From Android M on, setting a system sound needs the user to allow writing system settings on
     * the system screen. The positive button opens that screen for this package with request code
     * 50, which onActivityResult watches to carry on with requestStorageForSound.
     */
    private void requestWriteSettingsPermission(int whichRingtone, int track) {
        this.permissionRequestCode = whichRingtone;
        this.pendingSoundTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elravia.super_music_abdelhadi_blkhiyate"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingSoundTrack = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingSoundTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingSoundTrack = -1;
            }
        });
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * The total time view is found on first use and kept; without it the text is dropped.
     */
    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * A value of -1 means no colour was supplied; the primary colour then comes from the toolbar
     * theme's text colour if that theme attribute is set, and otherwise keeps its current value.
     * The controls and time texts are tinted with the primary colour, the shuffle and repeat icons
     * with the accent colour.
     */
    private void applyThemeColors(int defaultPrimaryColorValue) {
        if (defaultPrimaryColorValue == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultPrimaryColorValue = ThemeAttrs.textColor(ThemeAttrs.themedContext(this, toolbarTheme));
                primaryColor = defaultPrimaryColorValue;
            }
        } else {
            primaryColor = defaultPrimaryColorValue;
        }
        accentColor = primaryColor;
        // The accent is the toolbar theme's secondary text colour, derived with primaryColor as
        // its fallback; without a toolbar theme it stays equal to primaryColor.
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in order: storage mounted, a playlist, a valid track, not a live stream, and
     * a phone radio for ringtones only. Passing them all starts SetRingtoneService with the item,
     * the playlist folder and the type. For example track 3 as an alarm on a device with no phone
     * radio still goes ahead, because only TYPE_RINGTONE needs telephony.
     */
    private void setTrackAsSound(int track, final int ringtoneType) {
        final String message;
        if (!isExternalStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An out-of-range track gives null here and the could-not-get-item message below.
            AudioItem selectedItem = (playlist.isValidIndex(track)) ? playlist.getItem(track) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must map their codes first.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The current time view is found on first use and kept; onStop does not clear it.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Selects the track in the screen's playlist, hands that playlist to the service and sends its
     * play action with TRACK_INDEX. Nothing happens without an adapter item or a service
     * reference; recyclerView is assumed set, as onCreate does.
     */
    private void playTrackAt(final int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(selectedIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX", selectedIndex);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // audioService keeps its reference after onStop unbinds, so this path can find it
            // unbound and bind again with the play intent; onServiceConnected then refreshes the
            // player state. A bound service is refreshed here.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * The text is recorded even if the view cannot be found, so saved state and later no_track
     * checks still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist carrying the name, saved modes and owner class and parks it in the
     * manager's current playlist slot. The EXPAND intent then gives the manager the four resource
     * arrays to fill it from and asks it to save the result. The refresh progress starts here and
     * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio586758_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio586758/playlist_1";
        builder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio586758_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586758_track_files);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586758_track_titles);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586758_track_descriptions);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586758_track_types);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME", "Audio586758_playlist.json");
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls only give it the new playlist so the
            // list keeps its layout manager and scroll state.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio586758));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if ((playlist != null) && (audioService != null)) {
                // The launch track plays only when the service is stopped, or paused on another
                // playlist, so playback already running or paused on this list is not cut off. For
                // example AutoPlayTrack 2 while paused on this list plays nothing. autoPlayTrack
                // is reset to -1 either way.
                if (autoPlayTrack >= 0) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Scrolls to the saved first visible row, 0 when none was saved. getPreferences is private to
     * this activity, so the row is not shared with other screens.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no row fully on screen, is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current index are saved next to the row when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is known and holds the same playlist as this screen, whatever its play
     * state; false without a service or a playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playlistPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return playlistPlaying;
    }

    private boolean canWriteSettings() {
        boolean writeSettingsPermissionGranted = true;
        // Before Android M no special permission is needed to write system settings, so the answer
        // stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsPermissionGranted = Settings.System.canWrite(this);
        }
        return writeSettingsPermissionGranted;
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // Without a TelephonyManager the device is assumed to have a phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or a removed card gives false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu item does not exist yet, startProgressWhenReady records that onCreateOptionsMenu
     * should show the progress later.
     */
    private void showRefreshAction() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.showProgress(refreshMenuItem);
            needProgress = false;
        }
        startProgressWhenReady = needProgress;
    }

    /**
     * Clears the flag too, so a menu rebuilt later does not start the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.hideProgress(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service each time. With the service on this playlist it
     * enables seeking, shows the track's title, position and length, and starts the one-second
     * updater while playing. Otherwise the bar is reset to no track. The seek bar is looked up
     * again because onStop nulls it.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it still says no track,
                    // so a stream title or an error message on screen is kept.
                    if ((trackTitleView == null) || (statusText == null)) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String formatted = "0:00";
                    int seekPosition = audioService.getCurrentPosition();
                    // The service gives -1 when it has no position; the bar then sits at 0 and the
                    // time reads "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        formatted = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(formatted);
                    int length = audioService.getDuration();
                    formatted = (length != -1) ? TimeFormatter.format(length) : "0:00";
                    setTotalTimeText(formatted);
                    if (audioService.isPlaying()) {
                        // progressUpdater posts itself again every second while the service plays,
                        // so this one post starts the ticking.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener on each refresh. It seeks only for user drags and only while the
                // service holds this playlist, but updates the time text for any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        if (fromUser&&(audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // Without the service on this playlist the rows are redrawn so none still shows a
                // playing state. recyclerView must already exist here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder passes the service through serviceRef, and the audioService checks that
            // follow allow its get() to give null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Refreshing first shows the service's track and position before the playlist is
            // reconciled below.
            refreshPlayerState();
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                // A paused track on this playlist starts the blinking of the current time.
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                        // When the service already holds a non-empty copy of this playlist the
                        // screen adopts the service's instance, so index and shuffle order are
                        // shared and the adapter shows what the service plays.
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        // A service with no playlist, or an empty one, is given the screen's
                        // playlist so its controls work at once.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    // Unlike refreshList, the launch track or pending refresh plays here without
                    // checking whether the service is busy.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
            }
            // Icons follow the saved modes, which may differ from the service's own.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Selects the shared cache file, merges this screen's own cache file into it and then
            // starts a CacheSyncTask to bring the rows' cache state up to date.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Audio586758_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio586758.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection clears the bound flag and the cache handle.
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Copies the service's position to the seek bar and time text every second. It stops
     * rescheduling when the service stops playing, and ends when the service reference or the seek
     * bar is null, as after onStop nulls the bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Parks the playlist in the manager's current playlist slot and asks the manager to write it
     * to the JSON file; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.action.SAVE", null, this, Audio586758_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.FILENAME", "Audio586758_playlist.json");
        Audio586758_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time visible; nothing happens until the time view has been
     * looked up.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick hides or shows the current time, alternating on timeBlinkOn; the timer is started
     * while paused and stopped by resetTimeBlink and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /** Starts the lookup of a restored track info dialog that waited for the playlist. */
    private void resumeTrackInfo() {
        // Only when an item waits and no loader runs, as when onPrepareDialog returned early for
        // an asset before the playlist existed. Removing the dialog first makes showDialog build a
        // fresh one, and onPrepareDialog then starts the lookup.
        if (pendingTrackItem != null && infoLoader == null) {
            removeDialog(PROGRESS_DIALOG);
            showDialog(PROGRESS_DIALOG);
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with a phone radio, matching the check in
                // setTrackAsSound.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareTrackEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
                if (item != null) {
                    // The cache actions follow what the cache holds of the track; pause, stop and
                    // restart are offered for the track the service has loaded from this list.
                    if (item.isDownloadable()) {
                        // Without a bound cache service CacheItem.empty() stands in for the
                        // track's cache record. A cached file offers delete; a queued or running
                        // download offers cancel; anything else offers download and play, or
                        // download only.
                        CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                        if (cacheItem.cached) {
                            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                        } else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                        } else {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // isCurrentPlaylistPlaying is tested first, so audioService is only
                    // dereferenced once it is known to be non-null. Play (14) covers a track that
                    // is not this playlist's current one in the service, or a stopped service.
                    if (!isCurrentPlaylistPlaying() || !playlist.isCurrentIndex(trackIndex) || audioService.isStopped()) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                    } else {
                        // For the current track, a paused service offers play (15), a playing one
                        // pause (16), and both get stop and restart.
                        if (audioService.isPaused()) {
                            menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                        } else {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title from resources, reported to analytics.
        return getString(R.string.Audio586758_activity_title);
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
        // Names of the screens that can be this one's parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parent checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Views found lazily and kept; onStop nulls trackTitleView and seekBar so they are looked up
     * afresh after the screen returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Set in onServiceConnected and nulled only in onDestroy, so it can outlive the binding
     * between onStop and the next connection.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * LocalBroadcastManager delivers within this process only; onCreate gets it before any
     * receiver is registered.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Runs off the main thread to make the cache service's records match the files on disk and the
     * player's state for every track in the playlist, then redraws the list on the main thread if
     * anything changed. owner must be set before execute; the loops stop early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio586758 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean filesChanged = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // The storage and download policies are read once per run, not per item.
                boolean storageAvailable = NetworkPolicy.canUseCache();
                boolean autoDownload = NetworkPolicy.canDownload();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // The service's current item counts only when the service holds this playlist;
                    // otherwise an empty item stands in for it.
                    AudioItem cueItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfItems = owner.playlist.size();
                    for (int i = 0; (i < numberOfItems) && (!isCancelled()); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean cueTrack = item.isSameTrack(cueItem);
                            if (owner.cacheService.containsUri(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                // A cached item keeps its flag only when storage is usable and its
                                // file is present; otherwise the flag is cleared and a redraw is
                                // due.
                                if (cacheItem.cached) {
                                    boolean flagNeeded = false;
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        flagNeeded = true;
                                    }
                                    if (!flagNeeded) {
                                        owner.cacheService.setItemCached(key, false);
                                        filesChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemCached(key, true);
                                    } else {
                                        owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    filesChanged = true;
                                }
                                // The state comes from the cacheItem fetched at the top of this
                                // item's pass.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued items start downloading when the policy allows it, for
                                // downloadable tracks that are not live streams.
                                if (autoDownload && (currentState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING) ||
                                        (currentState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !cueTrack) {
                                        owner.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        filesChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player, even if the cache had no record of it. A stopped or
                            // preparing player leaves the record alone through continue.
                            if (isCurrentPlaylist && cueTrack) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    cacheState = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.cacheService.setItemState(key, cacheState);
                                filesChanged = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; no playback states are
                    // touched and no downloads start.
                    int numberOfItems = owner.playlist.size();
                    for (int i = 0; (i < numberOfItems) && (!isCancelled()); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.cacheService.containsUri(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        // A cached item whose file is still present needs no
                                        // change, so continue skips the redraw flag.
                                        continue;
                                    }
                                    owner.cacheService.setItemCached(key, false);
                                } else {
                                    // Items that are neither cached nor DOWNLOADED are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemCached(key, true);
                                    } else {
                                        owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                filesChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
            }
            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return filesChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean filesChanged = (Boolean) result;
            if ((!isCancelled()) && filesChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // 50 is the code used when opening the write settings screen. If writing is now allowed
        // and a request is pending, the flow moves on to the storage step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingSoundTrack != -1)) {
                    requestStorageForSound(permissionRequestCode, pendingSoundTrack);
                }
            } else {
                permissionRequestCode = -1;
                pendingSoundTrack = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        // Play hands the screen's playlist to the service and plays its current index, or index 0
        // without a playlist, with player type 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With the service on this playlist the service moves back. Otherwise only the
            // screen's playlist index moves and the rows are redrawn; nothing starts playing.
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Same as previous, moving forward with AdvanceMode.MANUAL when the service is not
                // on this playlist.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // A two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; other values do
            // nothing.
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        final int itemId = item.getItemId();
        // Items without a track index go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action and the item id is the track index, as set in
        // onCreateItemContextMenu. Groups 1 to 3 are sounds, 4 is share, 6 is track info and 11 to
        // 19 are the cache and playback actions.
        switch (item.getGroupId()) {
            // Writing system settings is cleared first when needed, then storage. For example a
            // ringtone for track 4 on Android M without that right calls
            // requestWriteSettingsPermission(1, 4); the settings screen returns with code 50;
            // onActivityResult calls requestStorageForSound(1, 4); and that ends in
            // setTrackAsSound(4, TYPE_RINGTONE).
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareTrackEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // An item that yields no text is shared as listening to the default
                            // title.
                            if (shareText.length() == 0) {
                                String defaultTitle = DefaultTitles.getTitle(this, defaultTextIndex);
                                shareText = getString(R.string.listening_to, defaultTitle);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Records the track and shows the progress dialog; onPrepareDialog starts the lookup
            // that fills the info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            // Download and play: the play intent carries the track, the playlist id, the manager's
            // action prefix, the title and a PendingIntent that reloads the playlist file, so the
            // service can play the track once the download ends. Each PendingIntent gets a fresh
            // request code, since extras alone do not keep two PendingIntents apart.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        int requestCode = IdGenerator.nextId();
                        final Playlist activityPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
                        if (activityPlaylist != null) {
                            playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_ID", activityPlaylist.id);
                        }
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_MANAGER_PREFIX", Audio586758_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio586758_PlaylistManager.createLoadIntent(this, "Audio586758_playlist.json");
                        playIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the uri, the autoplay flag and the play PendingIntent
                            // to the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the same paths as above but with autoplay off and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent enqueueIntent;
                            enqueueIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            enqueueIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", audioItem.uri);
                            enqueueIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.AUTOPLAY", false);
                            startService(enqueueIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing is done.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // The cached file is deleted through the bound service, or through a DELETE intent
            // when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        Intent deleteIntent;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            deleteIntent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Play and resume both go through playTrackAt, which restarts the chosen track through
            // the service's play action.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the service holds this playlist and the chosen track is its
            // current one.
            case 16:
                boolean pausePlay = false;
                if ((audioService != null) && (playlist != null)) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        pausePlay = true;
                    }
                }
                if (pausePlay) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop checks the same two conditions as pause.
            case 17:
                boolean stopPlay = false;
                if ((audioService != null) && (playlist != null)) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        stopPlay = true;
                    }
                }
                if (stopPlay) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the playing track the service seeks to 0 and the cached progress is cleared; for
            // any other track only the cached progress is cleared, which needs the cache service.
            // The rows are redrawn when anything was cleared.
            case 18:
                boolean clearResumeInfo = false;
                if ((audioService != null) && (playlist != null)) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        clearResumeInfo = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        clearResumeInfo = true;
                    }
                }
                if (clearResumeInfo) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Known groups return true below even when their checks let nothing happen.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio586758_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its rows, so row changes skip a full relayout of the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTextIndex == -1) {
            defaultTextIndex = DefaultTitles.getDefaultIndex(this);
        }
        boolean needToGetTrackInfo = false;
        // The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastSilentStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needToGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A permission flow that was waiting on the system settings screen survives the
            // recreation, so onActivityResult can still continue it.
            permissionRequestCode = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingSoundTrack = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        Intent intent = getIntent();
        // The launch's track plays once: a screen made again from its saved state leaves it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // If the manager is already loading for this screen no second request is sent; the answer
        // arrives by broadcast.
        if (!Audio586758_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio586758_track_types, R.array.Audio586758_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge 0 forces a fresh load while track info is shown or pending. Otherwise a
                // saved playlist up to 24 hours old is accepted.
                long maxAge = (showingTrackInfo || needToGetTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built straight from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio586758/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio586758_track_files, R.array.Audio586758_track_titles, R.array.Audio586758_track_descriptions, R.array.Audio586758_track_types);
                tracksBuilder.fetchMode = Playlist.PlaylistFetchMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleModeOrDefault();
                tracksBuilder.repeatMode = getRepeatModeOrDefault();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is worked out here; after recreation the saved
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio586758_track_types, R.array.Audio586758_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio586758_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            // The view is inflated once per dialog; onPrepareDialog fills it each time it is
            // shown. OK and cancel both clear showingTrackInfo so the saved state will not reopen
            // it.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable()
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a loader runs stops the loader, drops the waiting item and
                // removes the dialog so its next show is prepared anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for an expandable playlist. refreshMenuItem is kept so the
        // refresh progress can be shown on it, and a progress asked for earlier starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout as in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled and the waiting item dropped so no result opens a dialog on a
        // destroyed screen.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // A paused track's blink would otherwise go on ticking for the destroyed screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Prefers the service's now playing text unless it is the no track text, adding the
            // uri of a remote item. For example a remote item whose text is no track shares only
            // its uri, with no leading space. Without a current service track the playlist's
            // current item is used, and empty text falls back to the default title.
            case R.id.share:
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    String defaultTitle = DefaultTitles.getTitle(this, defaultTextIndex);
                    nowPlayingText = getString(R.string.listening_to, defaultTitle);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            // The row is saved first so the list can scroll back after the expanded playlist
            // replaces it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle items set the mode without a toast and return unhandled, so the base
            // class also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items act only with a playlist; without one they go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }
        // The base class sees the item only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first visible row is written on every pause, so a return or a refresh can scroll
        // back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title;
                    // A missing title shows the track has no title text rather than a blank line.
                    if ((trackInfoTitle != null)&&(trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would have no height to move into.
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == PROGRESS_DIALOG) {
            // Starts the loader that matches the item: StreamInfoTask for live streams,
            // AssetMetadataTask for assets and RemoteMetadataTask for anything else. Each listener
            // clears infoLoader and pendingTrackItem before showing the result.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {
                    // A new stream uri starts a StreamInfoTask whose callback object ends in
                    // showTrackInfo; otherwise the info is shown at once without stream data.
                    if (isNewStreamUri(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio586758_LoadCallback(this, item));
                        infoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadedPlaylist.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // The listener takes the title, album, artist and year from the file's tags
                    // and opens the info dialog.
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            infoLoader = null;
                            pendingTrackItem = null;
                            // The tags give no description, so it is the item's own.
                            String description = null;
                            if ((description == null) && (item != null)) {
                                description = item.description;
                            }
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = description;
                            removeDialog(PROGRESS_DIALOG);
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewStreamUri(item.uri);
                        }
                    };
                    if (item.isAsset()) {
                        // A dialog restored before the playlist is loaded again waits for it; the
                        // playlist receiver then prepares the dialog anew.
                        if (playlist == null) {
                            return;
                        }
                        AssetMetadataTask assetLoader = new AssetMetadataTask(listener);
                        infoLoader = assetLoader;
                        try {
                            String assetName = item.uri;
                            // The playlist folder prefixes the asset name when set, so folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if ((playlist.folder != null) && (!"".equals(playlist.folder))) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        String description = null;
                                        if (description == null && item != null) {
                                            description = item.description;
                                        }
                                        trackInfoTitle = null;
                                        trackInfoAlbum = null;
                                        trackInfoArtist = null;
                                        trackInfoYear = null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read remotely from its uri.
                        RemoteMetadataTask fileLoader = new RemoteMetadataTask(listener);
                        infoLoader = fileLoader;
                        fileLoader.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio586758_ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                // Anything but SEQUENTIAL checks the on entry.
                int selectedId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId=R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId=R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStorageForSound; only the first result is looked at, since
        // only one permission was asked for.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, granted or not, including codes
        // passed to the base class.
        permissionRequestCode = -1;
        pendingSoundTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return: an EXPANDED status expands again, SAVED
        // reloads a file up to a day old, and other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio586758_PlaylistManager.readSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The waiting item is written only when present, and onCreate restarts its lookup from it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastSilentStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise none is saved and
        // onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRingtoneType", permissionRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingSoundTrack);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on each start, so a change made on another screen applies
        // here.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested also stops a second bind when playTrackAt has already asked for one; the
        // START action only binds and sends the player type.
        if (!audioServiceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.elravia.super_music_abdelhadi_blkhiyate.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // Binding the cache service leads to its onServiceConnected, which starts a fresh
            // CacheSyncTask.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshed now with whatever service reference remains; onServiceConnected refreshes
        // again once the binding is made.
        refreshPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written to its file unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio586758_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        // The sync task is cancelled so its loops end and onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested binding is undone whether or not it has connected yet, or is still connected.
        if (bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling these makes the updater and later refreshes look the views up again after the
        // screen comes back.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        // -1 means the swatch gave no background, leaving the bar's colour as it is; the content
        // colour is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's layout, set when the base class asks for it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the manager's answers. A loaded or expanded playlist becomes the screen's playlist
     * with the saved modes, is offered to the service, fills the list and resumes a waiting track
     * info lookup. A playlist that could not be loaded is expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service should get the new list only
                // if it has none or still holds the old one. It stays false without a service,
                // which keeps the audioService calls below from running on null.
                boolean replacingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    replacingCurrentPlaylist = (audioServicePlaylist == null) || audioServicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode savedRepeatMode = Audio586758.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = Audio586758.this.getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio586758_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    inlinePlaylistSwap(playlist);
                    refreshList();
                    resumeTrackInfo();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // A freshly loaded playlist is saved back, and the player bar is refreshed
                    // with the paused blink restarted if needed.
                    savePlaylistFile();
                    if (replacingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerState();
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio586758.this.expandPlaylist();
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but the expand request already saved the file, and the refresh
                // progress stops here.
                boolean replacingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    replacingCurrentPlaylist = (audioServicePlaylist == null) || audioServicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode savedRepeatMode = Audio586758.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = Audio586758.this.getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio586758_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    inlinePlaylistSwap(playlist);
                    refreshList();
                    resumeTrackInfo();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    if (replacingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                Audio586758.this.hideRefreshAction();
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.Audio586758.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress; other errors leave the screen
                // as it is. valueOf throws on a status name it does not know.
                String statusName = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        Audio586758.this.hideRefreshAction();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's broadcasts into player bar updates, ignoring every one while the service
     * holds another screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.STATE");
                intent.getIntExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with the time at 0:00.
                // Stopped resets the bar and blanks the title unless it already says no track.
                // Playing refreshes everything and restarts the progress updates. Paused shows the
                // play button and starts the blink.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so each shows its track's play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.NOW_PLAYING_TEXT");
                // Empty text shows no track. A stopped service with some other text on screen
                // blanks the title, so a service stopped while showing "Song" that sends "Song"
                // leaves an empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null)) {
                            if ((!statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elravia.super_music_abdelhadi_blkhiyate.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title until the next title update.
                String errorMsg = intent.getStringExtra("com.elravia.super_music_abdelhadi_blkhiyate.extra.ERROR_MESSAGE");
                if ((errorMsg != null)) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }
}
