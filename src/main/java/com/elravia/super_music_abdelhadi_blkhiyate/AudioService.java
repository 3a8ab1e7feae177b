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
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player the screens bind and send their commands to. It plays one playlist at a time over
 * the framework MediaPlayer: assets from the playlist's folder, a downloaded remote file from the
 * cache the screens use, other remote files and live streams by URL. Every change is told through
 * local broadcasts, and a notification with the controls shows while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.elravia.super_music_abdelhadi_blkhiyate.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Errors in a row after which the service gives up instead of resuming the track. */
    static final int MAX_RETRIES = 3;
    static final long RETRY_DELAY_MILLIS = 2000;
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the managers' static hooks; null while none runs. */
    private static AudioService instance;

    /** Errors since the screens last reset it; playback is resumed until it reaches MAX_RETRIES. */
    public int retryCount;
    /** Set while a resume after an error is pending; clearing it cancels that resume. */
    private boolean autoResume;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /** Whether the current track comes over the network rather than from the assets or the cache. */
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * Used while no playlist is held; otherwise the playlist's own mode wins.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // A play request for a playlist the service does not hold: it waits for the manager's load.
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is not null.
     */
    private int pendingIndex;
    private BroadcastReceiver managerReceiver;

    private final Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again when run, since a command may have cleared the flag during the delay.
            // The track is prepared again from the start.
            if (autoResume && currentItem != null) {
                autoResume = false;
                prepare(currentItem);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // One player for the service's whole life. It is reset between tracks and released in
        // onDestroy.
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        // The pending resume goes before the player is released, so it cannot prepare a released
        // player.
        handler.removeCallbacks(resumeRunnable);
        clearPending();
        player.release();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no command.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A play without an id, or with the held playlist's id, plays within the held
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasCurrentTrack() {
        return state != PlayerState.Stopped && currentItem != null;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** True while the current track comes over the network rather than from the assets or the cache. */
    public boolean isStreaming() {
        return hasCurrentTrack() && streaming;
    }

    /** In milliseconds; -1 until the track is prepared. */
    public int getDuration() {
        // MediaPlayer has no valid duration or position before it is prepared, so Preparing and
        // Stopped give -1.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 until the track is prepared. */
    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not where the player lands.
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
        // Clearing cancels a scheduled resume. Setting the flag schedules nothing; only onError
        // does.
        if (!autoResume) {
            handler.removeCallbacks(resumeRunnable);
        }
    }

    /** Called by the playlist managers when a saved playlist was read. */
    static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** Called by the playlist managers when a playlist was expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    // The managers call from their worker thread; the service is touched on the main thread.
    private static void offerPlaylist(final Playlist offered) {
        if (offered != null) {
            // The instance is looked up when the post runs, so a service gone by then ignores the
            // list.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.takePlaylist(offered);
                    }
                }
            });
        }
    }

    /**
     * Starts a pending play of this playlist, or swaps it in for the one held when it is the same
     * list, keeping the current track selected.
     */
    private void takePlaylist(Playlist offered) {
        // A pending play comes first. The arriving list is taken whole and the requested track
        // plays.
        if (offered.id != null && offered.id.equals(pendingPlaylistId)) {
            int index = pendingIndex;
            clearPending();
            setPlaylist(offered);
            play(index);
        } else if (playlist != null && playlist != offered && playlist.isSamePlaylist(offered)) {
            int index = currentItem != null ? offered.indexOf(currentItem) : -1;
            // If the current track is not found as the same track, it is looked up by uri alone.
            if (index == -1 && currentItem != null) {
                index = offered.indexOfUri(currentItem.uri);
            }
            // An index not found leaves the offered list's current index as it is.
            if (offered.isValidIndex(index)) {
                offered.setCurrentIndex(index);
            }
            // Repeat mode and player state carry over; the offered list's shuffle mode is kept.
            offered.repeatMode = playlist.repeatMode;
            offered.playerState = state;
            playlist = offered;
        }
    }

    /**
     * A play sent after a download may name a playlist the service does not hold: the manager is
     * asked to load it, and the track plays once the list arrives through onPlaylistLoaded.
     */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        // Without a load intent the request is dropped: nothing is pending and nothing is
        // broadcast.
        if (loadIntent == null) {
            return;
        }
        // A newer request replaces an older pending one, and its receiver too.
        clearPending();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        if (title != null) {
            // The title shows as now playing while the list loads.
            setNowPlayingText(title);
        }
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    // Either failure broadcast from that manager cancels the pending play.
                    clearPending();
                    broadcastError(getString(R.string.audio_service_playlist_error,
                            title != null ? title : ""));
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            // An intent carrying categories matches only a filter listing each of them, so this
            // lets CATEGORY_DEFAULT broadcasts through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the pending play without an error broadcast.
            clearPending();
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays the track at the index, or the playlist's current track for -1. The track already
     * loaded is resumed when paused and left alone otherwise.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // -1, or any negative index, means the playlist's current track.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The current index moves even when the track turns out to be the one already loaded.
        playlist.setCurrentIndex(index);
        // A track already loaded that is preparing or playing is left alone; a paused one resumes
        // without being prepared again.
        if (hasCurrentTrack() && AudioItem.areSame(item, currentItem)) {
            if (isPaused()) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            prepare(item);
        }
    }

    private void prepare(AudioItem item) {
        // A new track cancels any resume scheduled after an error.
        handler.removeCallbacks(resumeRunnable);
        currentItem = item;
        // The player must be back in its idle state before setDataSource is accepted.
        player.reset();
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // MediaPlayer keeps its own reference, so the descriptor may be closed once
                // setDataSource returns.
                descriptor.close();
            } else {
                // Live streams always play by URL. Other remote tracks use a downloaded file when
                // there is one.
                String path = item.type.isLiveStream() ? "" : downloadedPath(item.uri);
                streaming = path.isEmpty();
                player.setDataSource(streaming ? item.uri : path);
            }
            // Preparation runs in the background; onPrepared starts playback.
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (IOException | RuntimeException e) {
            // A failure here takes the same path as a player error: it is counted and may be
            // retried.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** The file of a track downloaded to the cache the screens use; "" when there is none. */
    private static String downloadedPath(String uri) {
        // Only the cache registered as PlaylistAdapter.CACHE_FILE is consulted. Without it, every
        // remote file streams.
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        String path = cache != null && cache.isDownloaded(uri) ? cache.getPath(uri) : "";
        // A record whose file is gone from disk also means streaming.
        return path.isEmpty() || !new File(path).exists() ? "" : path;
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // A scheduled resume is cancelled even when playback is already stopped.
        setAutoResume(false);
        if (!isStopped()) {
            player.reset();
            setState(PlayerState.Stopped);
        }
    }

    private void next() {
        // The track changes only when the playlist reports it moved.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            prepare(playlist.getCurrentItem());
        }
    }

    private void previous() {
        if (playlist != null && playlist.previous()) {
            prepare(playlist.getCurrentItem());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** Moves on by the repeat mode: the same track again, the next one, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            // Reached when the playlist will not move on, or when there is no playlist.
            stop();
        }
    }

    /**
     * Counts the error and stops; the track is resumed after a pause until MAX_RETRIES errors in a
     * row, unless a command comes first.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Never reset here. With MAX_RETRIES 3, the first and second errors schedule a resume
        // after RETRY_DELAY_MILLIS, and the third does not.
        retryCount++;
        player.reset();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.audio_service_play_error, nowPlayingText));
        autoResume = retryCount < MAX_RETRIES && currentItem != null;
        if (autoResume) {
            handler.postDelayed(resumeRunnable, RETRY_DELAY_MILLIS);
        }
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist is told the state too, so a list swapped in later can carry it over.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Every state change rebuilds the notification.
        showNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * In the foreground while a track is loading or playing, a plain notification while paused,
     * none when stopped.
     */
    private void showNotification() {
        if (isStopped()) {
            // The argument true removes the notification as well.
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(!isPaused())
                .addAction(android.R.drawable.ic_media_previous,
                        getString(R.string.audio_service_previous), serviceIntent(ACTION_PREVIOUS));
        if (isPaused()) {
            builder.addAction(android.R.drawable.ic_media_play,
                    getString(R.string.audio_service_play), serviceIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause,
                    getString(R.string.audio_service_pause), serviceIntent(ACTION_PAUSE));
        }
        Notification notification = builder
                .addAction(android.R.drawable.ic_media_next,
                        getString(R.string.audio_service_next), serviceIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.audio_service_stop), serviceIntent(ACTION_STOP))
                .build();
        if (isPaused()) {
            // The service leaves the foreground but keeps the notification; notify with the same
            // id then updates it. Since it is not ongoing, the user can swipe it away.
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        } else {
            // While preparing or playing, the service runs in the foreground with this
            // notification.
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    private PendingIntent serviceIntent(String action) {
        // Every call uses request code 0. The actions differ, so each control still gets a
        // PendingIntent of its own.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }
}
