/*
 * Requests arrive as Intents holding a file name: onStartCommand enters the foreground before
 * handing each Intent to IntentService's queue, and onHandleIntent, on the single worker thread,
 * passes the name on to saveFile. saveFile looks the map up, checks the cancelled flag that
 * onDestroy sets on the main thread, writes through save and answers with one local broadcast.
 * save and buildNotification are static and package-visible, so AudioCacheUpdater writes and shows
 * its notification through the same code. save holds AudioCacheMap.FILE_LOCK, so two writers of a
 * cache file never overlap.
 */
package com.galdezo.Aitana;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's private storage, on a background thread, and broadcasts SAVED; ERROR when there is no
 * such map or the file can't be written, CANCELLED when the service is stopped first. Every reply
 * carries FILENAME. It is started as a foreground service, and shows its own notification in
 * AudioCacheService's channel while it works. The saves run one after another; the service stops
 * itself when none is left.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Reply actions, sent only through LocalBroadcastManager and so seen only by receivers in this
     * app's process.
     */
    private static final String BROADCAST_SAVED =
            "com.galdezo.Aitana.AudioCacheSaver.broadcast.SAVED";

    private static final String BROADCAST_ERROR =
            "com.galdezo.Aitana.AudioCacheSaver.broadcast.ERROR";

    private static final String BROADCAST_CANCELLED =
            "com.galdezo.Aitana.AudioCacheSaver.broadcast.CANCELLED";

    /**
     * Key of the cache file name, both in the start Intent and in every reply, so a receiver can
     * tell which file a reply is about.
     */
    private static final String EXTRA_FILENAME = "com.galdezo.Aitana.extra.FILENAME";

    // the notification channel that AudioCacheService creates
    static final String NOTIFICATION_CHANNEL = "audio_cache";

    // set by onDestroy; a save that has not started by then is cancelled
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the file with this name in the app's private storage. The records go to a
     * temporary file first, which then replaces the file, so a failed save leaves the old file.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // The lock spans the write and the rename, so AudioCacheUpdater, which takes the same lock
        // around its read, change and save, can't see the file halfway replaced. Java locks are
        // reentrant, so its nested call here doesn't block. For a name such as cache.dat, the
        // records go to cache.dat.tmp.
        synchronized (AudioCacheMap.FILE_LOCK) {
            String tempName = fileName + ".tmp";
            Writer writer = new BufferedWriter(new OutputStreamWriter(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE), StandardCharsets.UTF_8));
            // The writer is closed even when map.write throws; that IOException then leaves save
            // before the rename, so the old file stays.
            try {
                map.write(writer);
            } finally {
                writer.close();
            }
            File temp = context.getFileStreamPath(tempName);
            // renameTo reports failure by returning false rather than throwing; the temporary file
            // is then removed and the failure raised as an IOException, which saveFile turns into
            // an ERROR reply.
            if (!temp.renameTo(context.getFileStreamPath(fileName))) {
                temp.delete();
                throw new IOException("Unable to write " + fileName);
            }
        }
    }

    /**
     * The notification that a cache service shows while it works in the foreground.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        // The superclass queues the Intent for onHandleIntent and returns its own restart flag.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request without a name, or with an empty one, is dropped with no reply.
        String fileName = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.length() > 0) {
            saveFile(fileName);
        }
    }

    @Override
    public void onDestroy() {
        // The flag is volatile because the worker thread reads it; a save already under way still
        // runs to its end.
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Runs on the worker thread.
     */
    private void saveFile(String fileName) {
        String result;
        // The cancelled check wins over a missing map: a request reached after onDestroy answers
        // CANCELLED whether or not a map is registered.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else if (map == null) {
            result = BROADCAST_ERROR;
        } else {
            try {
                save(this, fileName, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
