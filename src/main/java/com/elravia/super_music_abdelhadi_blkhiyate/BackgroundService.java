package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the cache's helper services: each start is worked through in turn on one background
 * thread, results are broadcast locally on the main thread, and the service stops when idle.
 */
abstract class BackgroundService extends Service {
    static final String EXTRA = "com.elravia.super_music_abdelhadi_blkhiyate.extra.";

    /**
     * A single thread, so jobs run one at a time in the order their starts arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final boolean foreground;
    /**
     * Starts whose result is not yet sent. Only the main thread touches it, from onStartCommand
     * and the posted runnable, so it needs no lock.
     */
    private int running;

    BackgroundService(boolean foreground) {
        this.foreground = foreground;
    }

    /** Does the work of one start on the background thread and returns the broadcast telling its outcome. */
    abstract Intent work(Intent job);

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOngoing(true)
                    .build());
        }
        running++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Intent result = work(intent);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(result);
                        // A start that comes before this runs has already raised the count, so the
                        // service does not stop while a job is still queued.
                        if (--running == 0) {
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                });
            }
        });
        // A killed service is not restarted, and jobs not yet done are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running job and drops the jobs not begun, whose results are then never
        // broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A broadcast carrying all extras of the job. */
    static Intent broadcast(Intent job, String action) {
        // Every category of a broadcast must be in a receiver's filter, so filters must list
        // CATEGORY_DEFAULT to get these.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(job);
    }

    /** Sends a broadcast from the main thread. */
    void post(final Intent broadcast) {
        // Goes through the same handler as the final result, so broadcasts posted during work
        // reach receivers before it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                send(broadcast);
            }
        });
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
