/*
 * Sets one track as the device's ringtone, notification or alarm sound, working on IntentService's
 * background thread. onHandleIntent opens the source stream, then asks insert for a MediaStore
 * entry in the folder that matches the sound type. It copies the bytes into that entry and makes
 * it the default only after the copy has finished. Every outcome ends in one local broadcast
 * carrying the type, RINGTONE_SET on success and ERROR after any IOException or RuntimeException,
 * so a screen always hears back.
 */
package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the ringtone, notification sound or alarm sound: adds an entry for it to
 * the MediaStore in the shared folder of that kind of sound, copies the track into it and sets it
 * as the default with RingtoneManager. The screens hear of it through a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixing with the class's full name keeps these extras and actions from clashing with those
     * of other components.
     */
    private static final String PREFIX = "com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    /**
     * Applied separately to the connect and the read of a remote track, so a stalled server fails
     * after at most 15 seconds per step.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = RINGTONE_SET;
        try {
            Uri sound;
            // The source is opened before the MediaStore entry is made, so a track the server
            // cannot deliver fails here and adds no entry.
            try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                sound = insert(item, type);
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            // Reached only after the whole copy has been written and both streams closed by
            // try-with-resources, so the default never points at a half-written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Covers a failed open or copy and the IllegalStateException from insert alike; the
            // broadcast below still goes out, now as ERROR.
            action = ERROR;
        }
        // The type goes with both outcomes so the screen can name which sound was or was not set.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type));
    }

    /**
     * A MediaStore entry in the shared folder of the type's sounds, which the copy is then
     * written to. Before Android 10 the entry names its file on external storage itself.
     */
    private Uri insert(AudioItem item, int type) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three known types exactly one of these flags is true; IS_MUSIC is false either
        // way.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the MediaStore places the file itself from a relative folder such as
        // Alarms; before that the entry must give an absolute path on external storage, so the
        // public folder is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directory(type));
            directory.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(directory, name).getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null answer from insert is turned into an exception so onHandleIntent reports ERROR
        // instead of writing to nothing.
        if (uri == null) {
            throw new IllegalStateException("The MediaStore did not take " + name);
        }
        return uri;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are named relative to the playlist's folder; folder
            // "Audio586756/playlist_0" and uri "morning_bell.wav" open
            // "Audio586756/playlist_0/morning_bell.wav". Without a folder the uri is the asset
            // path.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    /**
     * Any type other than notification or alarm goes to the ringtones folder, matching the default
     * type read in onHandleIntent.
     */
    private static String directory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
