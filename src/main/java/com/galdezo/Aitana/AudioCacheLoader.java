/*
 * Background loader for the offline cache's saved files. A caller starts the IntentService with a
 * file name and a merge flag, and the file is read under AudioCacheMap.FILE_LOCK. The outcome goes
 * out as a local broadcast whose action names the result. The loaded map is registered with
 * AudioCacheService only when the service was not destroyed during the read. Receivers tell
 * replies apart by action, match them to requests through the FILENAME extra, and get the merge
 * flag back unchanged to act on.
 */
package com.galdezo.Aitana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file from the app's private storage on a background thread, registers the map it
 * holds with AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it can't be read, CANCELLED when the service is stopped first. Every reply
 * carries FILENAME and echoes MERGE_AND_DELETE. The loads run one after another; the service stops
 * itself when none is left.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * These are the reply actions; exactly one is sent for each request that has a non-empty file
     * name.
     */
    private static final String BROADCAST_LOADED =
            "com.galdezo.Aitana.AudioCacheLoader.broadcast.LOADED";

    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.galdezo.Aitana.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String BROADCAST_ERROR =
            "com.galdezo.Aitana.AudioCacheLoader.broadcast.ERROR";

    private static final String BROADCAST_CANCELLED =
            "com.galdezo.Aitana.AudioCacheLoader.broadcast.CANCELLED";

    /**
     * These extra keys are shared by requests and replies.
     */
    private static final String EXTRA_FILENAME = "com.galdezo.Aitana.extra.FILENAME";

    private static final String EXTRA_MERGE_AND_DELETE =
            "com.galdezo.Aitana.extra.MERGE_AND_DELETE";

    // set by onDestroy; a load that has not finished by then is cancelled
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        // The name labels the IntentService's worker thread.
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache file with this name from the app's private storage.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // Holding FILE_LOCK stops this read from overlapping another helper's write of a cache
        // file.
        synchronized (AudioCacheMap.FILE_LOCK) {
            // openFileInput throws FileNotFoundException for a missing file, and it passes
            // straight to the caller.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(fileName), StandardCharsets.UTF_8));
            try {
                return AudioCacheMap.read(reader);
            } finally {
                // The reader is closed even when read throws, and closing it also closes the file
                // stream.
                reader.close();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which a restarted service can receive, or a missing or empty name, sends
        // no reply at all.
        String fileName = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.length() > 0) {
            loadFile(fileName, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        }
    }

    @Override
    public void onDestroy() {
        // Only a load still in progress sees the flag. The read is not interrupted; its result is
        // simply discarded.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Runs on the worker thread.
     */
    private void loadFile(String fileName, boolean mergeAndDelete) {
        String result;
        try {
            AudioCacheMap map = load(this, fileName);
            // This is checked after the read, so a map is never registered once the service is
            // going away.
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught first because it is a subclass of IOException;
            // otherwise it would be reported as ERROR.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        Intent reply = new Intent(result);
        // The reply carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
