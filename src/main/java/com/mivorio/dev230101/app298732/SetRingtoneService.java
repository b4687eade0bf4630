/*
 * Handles each request on the IntentService's single worker thread, one request at a time.
 * onHandleIntent unpacks the track, its asset folder and the sound type, and hands them to
 * setSound. setSound picks the public folder, copies the bytes that open supplies, registers the
 * copy with MediaStore and makes it the default. Any exception thrown along the way stops the
 * remaining steps, and the single broadcast sent at the end names the outcome.
 */
package com.mivorio.dev230101.app298732;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms folder, adds the copy to MediaStore with the matching flag and
 * sets it as the default sound of that type. Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The three extras each request carries: the AudioItem parcel, the asset folder it came from,
     * and a RingtoneManager TYPE_ constant.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app298732.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev230101.app298732.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev230101.app298732.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions of the result broadcast; exactly one of them is sent per request.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev230101.app298732.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298732.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name is given to the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        try {
            setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM), intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        final Intent localIntent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter to match this intent, as
        // AppHost.receive does.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Thrown before any folder or file is touched.
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // The result is ignored; if the folder cannot be made, FileOutputStream throws an
        // IOException, which becomes ERROR.
        dir.mkdirs();
        // Both streams are closed before the size is read below, so file.length counts every
        // copied byte.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension; it is null for an extension the table does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, because type passed the switch above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The row is keyed by the file path in DATA, as for legacy external storage.
        final Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
            throw new IOException("MediaStore did not add " + file);
        }
        // This writes system settings; a SecurityException here is a RuntimeException and so ends
        // as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /**
     * A track with no scheme is an asset of the playlist's folder; any other is read from its address.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (!item.isAsset()) {
            return new URL(item.uri).openStream();
        }
        // A null or empty folder reads from the asset root; for example, folder "sounds" and uri
        // "a.wav" open "sounds/a.wav".
        return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
    }
}
