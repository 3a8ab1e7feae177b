package com.elravia.super_music_abdelhadi_blkhiyate;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the ringtone, notification sound or alarm sound: copies it into the
 * shared folder of that kind of sound, adds the copy to the MediaStore and sets it as the default
 * with RingtoneManager. The screens hear of it through a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.elravia.super_music_abdelhadi_blkhiyate.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = RINGTONE_SET;
        try {
            File copy = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, insert(copy, item, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type));
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directory(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot make " + directory);
        }
        File copy = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return copy;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    private Uri insert(File copy, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? copy.getName() : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(copy.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
        if (uri == null) {
            throw new IllegalStateException("The MediaStore did not take " + copy);
        }
        return uri;
    }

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
