/*
 * Downloads one uri per start into a file on the base class's single background thread, so jobs
 * run in the order they arrive. onStartCommand records each uri in queued, or for a CANCEL start
 * marks it in cancelled without queuing any work. work() and copy() check cancelled before the
 * request and before each chunk is written. work() returns the closing broadcast, which the base
 * class sends, and it deletes the file after a cancel or an error.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one file at a time. Broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras it was started with.
 */
public class FileDownloader extends BackgroundService {
    private static final String BROADCAST = "com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.broadcast.";

    /** Uris waiting or downloading, and those of them asked to cancel. */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");

        // A cancel is only a mark that a job checks later, and it is dropped for a uri not in
        // queued, for example one already finished.
        if ("com.elravia.super_music_abdelhadi_blkhiyate.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (queued.contains(uri)) {
                cancelled.add(uri);
            }
            return START_NOT_STICKY;
        }

        // The uri is added before the job reaches the executor, so a cancel that arrives while the
        // job waits behind another is still honoured.
        queued.add(uri);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    Intent work(Intent job) {
        String uri = job.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(job.getStringExtra(EXTRA + "TO_PATH"));
        String error = null;
        // Removing the mark here means a job cancelled while waiting makes no request and ends
        // with CANCELLED.
        boolean stopped = cancelled.remove(uri);
        HttpURLConnection connection = null;

        try {
            if (!stopped) {
                post(broadcast(job, BROADCAST + "DOWNLOADING"));

                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = job.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (null!=accept) {
                    connection.setRequestProperty("Accept", accept);
                }

                int code = connection.getResponseCode();
                String type = connection.getContentType();
                List<String> refused = job.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

                if (HttpURLConnection.HTTP_OK != code) {
                    error = "HTTP " + code + " " + connection.getResponseMessage();
                } else if (null!=type && null!=refused && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    error = "Unacceptable content type " + type;
                } else {
                    stopped = copy(job, connection, file);
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (null!=connection) {
                connection.disconnect();
            }
            // Both sets are cleared, so a cancel arriving after this point is ignored and a later
            // start for the same uri begins fresh.
            queued.remove(uri);
            cancelled.remove(uri);
        }

        if (stopped || null!=error) {
            file.delete();
        }

        // A cancel is reported over an error.
        if (stopped) {
            return broadcast(job, BROADCAST + "CANCELLED");
        }
        if (null!=error) {
            return broadcast(job, BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        return broadcast(job, BROADCAST + "DOWNLOADED");
    }

    /** Writes the body to the file with progress broadcasts; true when cancelled on the way. */
    private boolean copy(Intent job, HttpURLConnection connection, File file) throws IOException {
        String uri = job.getStringExtra(EXTRA + "FROM_URI");
        // reported starts 250 ms in the past so the first chunk is reported at once; total is -1
        // when the length is unknown, so then only the timer triggers reports.
        long total = connection.getContentLengthLong(), done = 0, reported = SystemClock.uptimeMillis() - 250;
        byte[] buffer = new byte[16384];

        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int count; (count = in.read(buffer)) > 0; ) {
                if (cancelled.contains(uri)) {
                    return true;
                }
                out.write(buffer, 0, count);
                done += count;

                long now = SystemClock.uptimeMillis();
                // With total 40000, the chunk that brings done to 40000 is reported even if less
                // than 250 ms passed since the last report.
                if (done==total || now - reported >= 250) {
                    reported = now;
                    post(broadcast(job, BROADCAST + "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
        return false;
    }
}
