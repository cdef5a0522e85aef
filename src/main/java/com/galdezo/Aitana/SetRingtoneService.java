/*
 * Requests run one at a time on the IntentService worker thread, and onHandleIntent turns each
 * outcome of setRingtone into one local broadcast. setRingtone checks the extras, picks the folder
 * from the type and a file name from the track, and opens the source through open and openUrl
 * before writing anything. The bytes go through copy. addToMediaStore drops older rows for the
 * same file before inserting. Only the final uri becomes the default.
 */
package com.galdezo.Aitana;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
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
 * makes it the default. From Android 10 the copy is written through the media store, which makes
 * the file; before, it is written to the folder and then added. It broadcasts RINGTONE_SET when
 * done and ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    /**
     * Namespaces both the extra keys and the broadcast actions, so the actions are the full
     * strings a receiver must register for.
     */
    private static final String PREFIX = "com.galdezo.Aitana.SetRingtoneService.";

    // the track to set (AudioItem)
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    // the playlist folder that holds a bundled track in the assets (String, may be null)
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";

    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Used as both the connect and the read timeout of a download, so a stalled server fails the
     * request instead of blocking the worker.
     */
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
        // A receiver's filter must list CATEGORY_DEFAULT too, because a filter matches an intent
        // only if it holds every category the intent carries.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setRingtone(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which matches none of the three RingtoneManager types and so
        // reaches the default case.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        // Tracks without a uri, or whose stream is live, are refused before any folder or file is
        // touched.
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
        String name;
        if (item.isAsset()) {
            // Only the last segment is kept: asset uri "sounds/bell.mp3" gives the file name
            // "bell.mp3".
            name = new File(item.uri).getName();
        } else if (item.isUrl()) {
            // The query is not part of the path, so a url ending in /tones/bell.mp3?v=2 gives
            // "bell.mp3"; a url with no path gives null.
            name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IllegalArgumentException("no file name in " + item.uri);
            }
        } else {
            throw new IllegalArgumentException("not a file: " + item.uri);
        }

        // the track is opened before an earlier copy is replaced, so a failed download keeps it
        InputStream in = open(item, folder);
        Uri uri;
        // From API level 29 the row is made first and gives the uri to write to; earlier, the file
        // is written first and the row points at its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // the media store makes the file in the kind's folder; the copy is written through it
            ContentResolver resolver = getContentResolver();
            uri = addToMediaStore(null, directory, name, item.title, type);
            try {
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } catch (IOException | RuntimeException e) {
                // A failed copy removes the new row, and with it the file the media store made, so
                // no partial sound is left for the pickers.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            File file = new File(dir, name);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // The partial file is deleted so a failed download leaves no truncated sound; it
                // never reaches the media store.
                file.delete();
                throw e;
            }
            uri = addToMediaStore(file, directory, name, item.title, type);
        }
        // A SecurityException here, as when the app may not write system settings, is a
        // RuntimeException and so ends as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Opens the track: a bundled file as the screens open it (folder "music" with uri "a.mp3" is
     * the asset "music/a.mp3"), or a remote file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        }
        return openUrl(item.uri);
    }

    private static InputStream openUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // getResponseCode sends the request; anything but 200, even another 2xx code, fails the
        // download.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Writes in to out and closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // read may fill only part of the buffer, so each pass writes just n bytes, until -1
            // marks the end.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Adds a sound of the given type to the media store and returns its content uri: the file
     * written, or (file null) a row for which the media store makes the file name in directory.
     */
    private Uri addToMediaStore(File file, String directory, String name, String title, int type)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        Uri contentUri;
        String where;
        String[] args;
        if (file == null) {
            // Rows are matched by folder and display name, such as "Ringtones/" and "bell.mp3",
            // the same pair the new row gets.
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            args = new String[] {directory + "/", name};
        } else {
            String path = file.getAbsolutePath();
            // Before API 29 the row points at the absolute path in DATA, and old rows are matched
            // by that path.
            contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            where = MediaStore.MediaColumns.DATA + "=?";
            args = new String[] {path};
        }
        // a track set before already has a row: it is replaced, so that the pickers list it once
        Cursor rows = resolver.query(contentUri, new String[] {BaseColumns._ID}, where, args, null);
        if (rows != null) {
            try {
                while (rows.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(contentUri, rows.getLong(0)),
                            null, null);
                }
            } finally {
                rows.close();
            }
        }

        values.put(MediaStore.MediaColumns.TITLE, title);
        // Takes the text after the last dot, lower-cased with Locale.US: "BELL.MP3" looks up
        // "mp3". When no type is found, MIME_TYPE is left unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three kind flags is true, and IS_MUSIC marks the sound as not music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // A null uri means the insert failed; it becomes an IOException so the request ends as
        // ERROR.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("the media store did not take " + name);
        }
        return uri;
    }

}
