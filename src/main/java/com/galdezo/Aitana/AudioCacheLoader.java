package com.galdezo.Aitana;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reads a cache file from the app's private storage on a background thread, registers the map it
 * holds with AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it can't be read, CANCELLED when the service is stopped first. Every reply
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {

    private static final String BROADCAST_LOADED =
            "com.galdezo.Aitana.AudioCacheLoader.broadcast.LOADED";

    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.galdezo.Aitana.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String BROADCAST_ERROR =
            "com.galdezo.Aitana.AudioCacheLoader.broadcast.ERROR";

    private static final String BROADCAST_CANCELLED =
            "com.galdezo.Aitana.AudioCacheLoader.broadcast.CANCELLED";

    private static final String EXTRA_FILENAME = "com.galdezo.Aitana.extra.FILENAME";

    private static final String EXTRA_MERGE_AND_DELETE =
            "com.galdezo.Aitana.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcastManager;

    private Handler mainHandler;

    private ExecutorService executor;

    // loads started and not finished; main thread only
    private int runningJobs;

    private int lastStartId;

    // set by onDestroy; loads that have not finished by then are cancelled
    private volatile boolean cancelled;

    /**
     * Reads the cache file with this name from the app's private storage.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        synchronized (AudioCacheMap.FILE_LOCK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(fileName), StandardCharsets.UTF_8));
            try {
                return AudioCacheMap.read(reader);
            } finally {
                reader.close();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
        // one job at a time; the thread ends when it has been idle for a while
        executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String fileName = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
        if (fileName == null || fileName.length() == 0) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        runningJobs++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadFile(fileName, mergeAndDelete);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runningJobs--;
                        stopIfIdle();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread.
     */
    private void loadFile(String fileName, boolean mergeAndDelete) {
        String result;
        try {
            AudioCacheMap map = load(this, fileName);
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(reply);
    }

    private void stopIfIdle() {
        if (runningJobs == 0 && !cancelled) {
            stopSelf(lastStartId);
        }
    }
}
