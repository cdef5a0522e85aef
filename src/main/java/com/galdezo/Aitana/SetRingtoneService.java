package com.galdezo.Aitana;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound, on a worker thread.
 * It copies the track (a file bundled in the assets under the playlist folder, or a remote file)
 * into the shared storage folder for that kind, adds the copy to the media store as that kind and
 * makes it the default. It broadcasts RINGTONE_SET when done and ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    private static final String PREFIX = "com.galdezo.Aitana.SetRingtoneService.";

    // the track to set (AudioItem)
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    // the playlist folder that holds a bundled track in the assets (String, may be null)
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";

    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result;
        try {
            setRingtone(intent);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "could not set the ringtone", e);
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setRingtone(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        if (item == null || item.uri == null || item.stream.isLive()) {
            throw new IllegalArgumentException("no file to set");
        }
        String directory;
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
                throw new IllegalArgumentException("unknown ringtone type " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }

        File file;
        InputStream in;
        if (item.isAsset()) {
            // as the screens open it: folder "music" with uri "a.mp3" is the asset "music/a.mp3"
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            file = new File(dir, new File(item.uri).getName());
            in = getAssets().open(path);
        } else if (item.isUrl()) {
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IllegalArgumentException("no file name in " + item.uri);
            }
            file = new File(dir, name);
            in = openUrl(item.uri);
        } else {
            throw new IllegalArgumentException("not a file: " + item.uri);
        }
        copy(in, file);

        Uri uri = addToMediaStore(file, item.title, type);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static InputStream openUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Writes in to file and closes it; a file left half written is deleted.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
    }

    /**
     * Adds file to the media store as a sound of the given type and returns its content uri.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // a track set before already has a row: it is replaced, so that the pickers list it once
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String name = file.getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("the media store did not take " + path);
        }
        return uri;
    }

}
