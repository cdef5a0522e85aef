/*
 * onStartCommand enters the foreground with AudioCacheSaver's notification before queueing the
 * Intent, and onHandleIntent, on the worker thread, passes only SET_DOWNLOADED requests to update.
 * update checks the cancelled flag set by onDestroy and the three required extras. Then, under
 * AudioCacheMap.FILE_LOCK, it takes the live map from AudioCacheService or loads it with
 * AudioCacheLoader, marks the key downloaded and saves through AudioCacheSaver.save. One local
 * broadcast answers every handled request.
 */
package com.galdezo.Aitana;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME, a
 * file other than the one AudioCacheService uses now. The map registered under that name is
 * updated when there is one, else the file is read (or begun); then the file is saved. Broadcasts
 * SAVED with KEY, PATH and the request's autoplay extras; ERROR or CANCELLED with KEY. It is
 * started as a foreground service and works on a background thread, one update after another; it
 * stops itself when none is left.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.galdezo.Aitana.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED =
            "com.galdezo.Aitana.AudioCacheUpdater.broadcast.SAVED";

    private static final String BROADCAST_ERROR =
            "com.galdezo.Aitana.AudioCacheUpdater.broadcast.ERROR";

    private static final String BROADCAST_CANCELLED =
            "com.galdezo.Aitana.AudioCacheUpdater.broadcast.CANCELLED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.galdezo.Aitana.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_KEY = "com.galdezo.Aitana.extra.KEY";

    private static final String EXTRA_PATH = "com.galdezo.Aitana.extra.PATH";

    private static final String EXTRA_AUTOPLAY = "com.galdezo.Aitana.extra.AUTOPLAY";

    private static final String EXTRA_AUTOPLAY_INTENT = "com.galdezo.Aitana.extra.AUTOPLAY_INTENT";

    // set by onDestroy; an update that has not started by then is cancelled
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null Intent, is dropped with no reply.
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            update(intent);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Runs on the worker thread.
     */
    private void update(Intent request) {
        String fileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        Intent reply;
        // Cancellation is checked before the extras, so a request reached after onDestroy answers
        // CANCELLED even when its extras are missing.
        if (cancelled) {
            reply = new Intent(BROADCAST_CANCELLED);
        } else if (isEmpty(fileName) || isEmpty(key) || isEmpty(path)) {
            reply = new Intent(BROADCAST_ERROR);
        } else {
            try {
                // Lookup, change and save stay under one lock, so a save by AudioCacheSaver can't
                // write the file between them. The lock is reentrant, so the nested lock inside
                // save passes.
                synchronized (AudioCacheMap.FILE_LOCK) {
                    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                    if (map == null) {
                        try {
                            map = AudioCacheLoader.load(this, fileName);
                        } catch (FileNotFoundException e) {
                            map = new AudioCacheMap(null);
                        }
                    }
                    // All three changes are made before the single save, so the written file holds
                    // the path together with the downloaded flag and the DOWNLOADED status.
                    map.setPath(key, path);
                    map.setDownloaded(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    AudioCacheSaver.save(this, fileName, map);
                }
                reply = new Intent(BROADCAST_SAVED);
                reply.putExtra(EXTRA_PATH, path);
                // The autoplay extras go back only when the request asked for autoplay; the
                // PendingIntent is passed on as received, and left out when absent.
                if (request.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    reply.putExtra(EXTRA_AUTOPLAY, true);
                    PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                }
            } catch (IOException e) {
                reply = new Intent(BROADCAST_ERROR);
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes on every reply, ERROR and CANCELLED included, and is null there when the
        // request lacked it.
        reply.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * True for null or the empty string; a string of spaces counts as text.
     */
    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
