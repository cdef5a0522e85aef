package com.galdezo.Aitana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the live audio cache map for the current cache file. Starts the downloader, loader, saver
 * and updater services and turns their local broadcasts into map updates and broadcasts of its
 * own. Its receivers run on the main thread, like the service callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheEvents
{
    // Count of active jobs
    private int activeJobs;

    // Listener notified of status changes of cache items
    private AudioCacheEvents.StatusListener listener;

    // Last time the cache map was saved
    private long lastSaveTime; // UTC milliseconds

    // Time the save in progress started: it holds the changes made before then
    private long saveStartTime; // UTC milliseconds

    // Last time we modified the cache state
    private long lastChangeTime; // UTC milliseconds

    // Name of the cache file that is being loaded, if any
    private String loadingFile;

    // This will contain the name of the cache file that will be loaded next
    private String nextFile = "";

    // Name of the cache file that is currently in use
    private String currentFile = "";

    // Name of the cache file that is being saved, if any
    private String savingFile;

    // Cache map listener, reporting the result of file deletions made by the cache map.

    private AudioCacheMap.MapListener mapListener =
        new AudioCacheMap.MapListener()
        {
            // Shared by every map this service adopts. Deletions the map makes are reported as
            // DELETED on success, or as ERROR with a message naming the path.
            @Override
            public void onFileDeleted(
                String keyURI,
                String filePath,
                boolean success
            ) {
                if (success) {
                    broadcastDeleted(keyURI, filePath);
                } else {
                    broadcastFileError(
                        keyURI,
                        getString(R.string.unable_to_delete_file, filePath)
                    );
                }
            }
        };

    // The cache map in use
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change of the live map passes here. lastChangeTime is what makes hasChanges
     * true and lets a save start. The client listener runs after the timestamp and broadcast, so
     * anything it does happens after this change is recorded.
     */
    private StatusListener statusListener =
        new StatusListener()
        {
            @Override
            public void onStatusChanged(
                String keyURI,
                CacheItem.CacheState newState
            ) {
                // Update modification timestamp
                lastChangeTime = System.currentTimeMillis();

                // Broadcast status changes
                Intent intent = new Intent();
                intent.setAction("com.galdezo.Aitana.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.galdezo.Aitana.extra.STATUS", newState.name());
                intent.putExtra("com.galdezo.Aitana.extra.FILE", keyURI);
                broadcastManager.sendBroadcast(intent);

                // Notify clients of status change.
                // This should be the last instruction in this callback.
                if (listener != null) {
                    listener.onStatusChanged(
                        keyURI,
                        newState
                    );
                }
            }
        };

    // Notification builder
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Hands a download made for another cache file to the AudioCacheUpdater service so it is
     * registered there. Requests missing a file name, key or path are dropped.
     */
    private void requestSetDownloaded(
        String fileName,
        String keyURI,
        String filePath,
        Intent downloadedBroadcast // May be null
    ) {
        // Do nothing if any of the arguments passed is not meaningful on its own.
        if (
            fileName == null ||
            fileName.isEmpty() ||
            keyURI == null ||
            keyURI.isEmpty() ||
            filePath == null ||
            filePath.isEmpty()
        ) {
            return;
        }
        // Request the startup of the AudioCache Updater service.
        Intent serviceIntent = new Intent(
            "com.galdezo.Aitana.AudioCacheUpdater.action.SET_DOWNLOADED",
            null,
            getApplicationContext(),
            AudioCacheUpdater.class
        );
        // Keep all extras passed to the Downloaded broadcast, including the autoplay ones.
        if (downloadedBroadcast != null) {
            // Copied first so the three extras set below replace same-named ones from the
            // downloader's broadcast. The autoplay extras are kept.
            serviceIntent.putExtras(downloadedBroadcast.getExtras());
        }
        serviceIntent.putExtra("com.galdezo.Aitana.extra.AUDIO_CACHE_FILENAME", fileName);
        serviceIntent.putExtra("com.galdezo.Aitana.extra.KEY", keyURI);
        serviceIntent.putExtra("com.galdezo.Aitana.extra.PATH", filePath);
        // Started as a foreground service, so on Android 8.0 and later the Updater must call
        // startForeground shortly after it starts.
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Static registry of cache maps by file name, shared by all instances and read through
     * getCacheMap. Created on the first put. A null map removes the entry; a null or empty name is
     * ignored.
     */
    public static void putCacheMap(
        String fileName,
        AudioCacheMap cacheMap
    ) {
        // Check preconditions
        if (
            fileName == null ||
            fileName.length() <= 0
        ) {
            return;
        }
        // Get cache map list
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        // Add/replace item
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        }
        else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or before the first put.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (
            fileName == null ||
            fileName.length() <= 0 ||
            cacheMaps == null
        ) {
            return null;
        }
        return cacheMaps.get(fileName);
    }
    /**
     * Saves the live map under currentFile only when a status change is newer than the start of
     * the last finished save. startSaver ignores the request while currentFile is empty.
     */
    private void saveIfChanged() {
        // Check whether we have modified the cache map since we saved it
        if (!hasChanges()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Start saving the current audio cache map
        startSaver(currentFile, cacheMap);
    }

    /**
     * Stores "notfound_" plus the name as true in the service's private preferences, which is the
     * flag loadIfNotCached reads. apply writes to disk later, but the value is readable at once.
     */
    private static void markNotFound(
        Context context,
        String fileName
    ) {
        if (
            fileName == null ||
            fileName.length() <= 0
        ) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(
            "AudioCacheService",
            MODE_PRIVATE
        );
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Registers the map in the static registry before starting the Saver, which gets only the file
     * name. One save per file name runs at a time. A second request for that name is dropped, not
     * queued, until SAVED, CANCELLED or ERROR for it clears savingFile.
     */
    private void startSaver(
        String fileName,
        AudioCacheMap cacheMap
    ) {
        // Check preconditions
        if (
            fileName == null ||
            fileName.length() <= 0 ||
            cacheMap == null
        ) {
            return;
        }
        // Skip if this file is already being saved
        if (fileName.equals(savingFile)) {
            return;
        }
        // Start saver service
        Intent saverIntent = new Intent(
            this,
            AudioCacheSaver.class
        );

        // Register the cache map we want the Saver to save
        putCacheMap(fileName, cacheMap);

        saverIntent.putExtra(
            "com.galdezo.Aitana.extra.FILENAME",
            fileName
        );
        // Update name of the cache file currently being saved
        savingFile = fileName;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, so on Android 8.0 and later the Saver must call
        // startForeground shortly after it starts.
        ContextCompat.startForegroundService(
            this,
            saverIntent
        );
    }

    /**
     * Makes fileName the current file. A map already registered under the name is reused and gets
     * this service's listeners back. Otherwise a fresh map is registered and filled by the Loader,
     * whose LOADED reply, matching currentFile, calls this again and finds the registered map.
     * With save true the previous live map is merged into the registered one; with false its
     * entries stay behind, which is why setCurrentFile saves them first.
     */
    private void switchFile(
        String fileName,
        boolean save
    ) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            // Start using a new cache map instance
            if (!save || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            // Set the map listeners
            cacheMap.statusListener = statusListener;
            // Register the new map under the file name
            putCacheMap(fileName, cacheMap);
            // Load the cache map from the file
            loadFile(fileName);
        } else {
            // Restore map listeners
            newMap.mapListener = mapListener;
            newMap.statusListener = statusListener;
            // Merge our current map if caller wants to and there is a live instance running
            if (
                save &&
                cacheMap != null &&
                newMap != cacheMap
            ) {
                newMap.merge(cacheMap);
            }
            // Use the registered cache map as the new cache map.
            cacheMap = newMap;
        }
        // Set current file to newly loaded file
        currentFile = fileName;
    }

    /**
     * Both stamps are wall-clock milliseconds. Changes count only when strictly newer than the
     * start of the last finished save, so a new service, with both at 0, has none.
     */
    private boolean hasChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * Folds the live map into the map loaded for fileName, makes that map live under currentFile,
     * then deletes fileName's file and forgets the name. Returns false and changes nothing for an
     * empty name, the current file, or a name with no registered map.
     */
    private boolean mergeAndDelete(String fileName) {
        if (
            fileName == null ||
            fileName.length() <= 0 ||
            fileName.equals(currentFile)
        ) {
            return false;
        }
        AudioCacheMap tempMap = getCacheMap(fileName);
        if (tempMap == null) {
            return false;
        }
        // Merge our current map into the map we just loaded and are about to delete
        if (tempMap != null) {
            tempMap.mapListener = mapListener;
            tempMap.statusListener = statusListener;
            // If the loaded map is already the live cache map, we skip the merging.
            if (
                tempMap != cacheMap &&
                cacheMap != null
            ) {
                tempMap.merge(cacheMap);
            }
            // Use the merged cache map as the new cache map.
            cacheMap = tempMap;
            // Register the merged map under the current file name
            putCacheMap(
                currentFile,
                cacheMap
            );
        }
        // Delete the merged cache file, on a background thread
        File file = getFileStreamPath(fileName);
        // Deletion runs in the background and its result is ignored. The file is marked not found
        // and dropped from the registry either way.
        final String filePath = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(
                new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        // Nothing to do once the file is deleted
                    }
                }
            ).execute(filePath);
        }
        // Remember that this cache file no longer exists
        markNotFound(
            this,
            fileName
        );
        // Unregister this instance of the cache map
        if (
            fileName != null &&
            fileName.length() > 0 &&
            cacheMaps != null
        ) {
            cacheMaps.remove(fileName);
        }
        return true;
    }

    /**
     * Built once and reused, so every download and progress update edits the same notification.
     * "audio_cache" must match the channel id created in onCreate. setOnlyAlertOnce keeps progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
                )
                .setContentTitle(
                    getString(R.string.status_downloading)
                )
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Pending download requests.
     */
    private Set<String> pendingUrls;

    /**
     * An emptied set is dropped to null. isPending and markPending both accept null.
     */
    private void removePending(String keyUrl) {
        if (pendingUrls != null) {
            pendingUrls.remove(keyUrl);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Called once per finished download. When the last one ends, pending changes are saved and the
     * notification removed. While downloads remain, the service stays in the foreground.
     */
    private void onJobFinished()
    {
        // Decrement active jobs counter, make sure it doesn't go below zero to avoid logic
        // errors breaking things.
        activeJobs--;
        if (activeJobs <= 0) {
            activeJobs = 0;
            // Save cache map if there is any changes pending.
            saveIfChanged();
            // Leave the foreground state and remove the notification.
            stopForeground(true);
        }
    }
    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'.
     * "/music/a.mp3" gives "a.mp3", "dir\b.ogg" gives "b.ogg", "dir/" gives "" and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        // Find the last slash, or else the last backslash
        int lastSeparator = path.lastIndexOf('/');
        if (lastSeparator < 0) {
            lastSeparator = path.lastIndexOf('\\');
        }
        if (lastSeparator >= 0) {
            // +1 skips the actual separator character
            path = path.substring(lastSeparator + 1);
        }
        return path;
    }

    // Cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives the broadcasts of the FileDownloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context ctx,
            Intent intent
        ) {
            String keyURI;
            String filePath;
            String action = intent.getAction();
            // Name of the cache file that was in use when the download was requested
            String serviceFilename = intent.getStringExtra(
                "com.galdezo.Aitana.extra.AUDIO_CACHE_FILENAME"
            );

            // True only when the download was requested while the same cache file was current.
            // Downloads from another file still update the live map when it tracks the same key,
            // because the map is keyed by URL.
            boolean sameFile = (
                serviceFilename != null &&
                serviceFilename.equals(currentFile)
            );

            if ("com.galdezo.Aitana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Read the URL sent by the Downloader Service
                keyURI = intent.getStringExtra("com.galdezo.Aitana.extra.FROM_URI");

                if (keyURI != null && keyURI.length() > 0) {
                    if (
                        (sameFile) ||
                        (
                            !sameFile &&
                            cacheMap.contains(keyURI)
                        )
                    ) {
                        // Get the file path where the service is saving the file
                        filePath = intent.getStringExtra("com.galdezo.Aitana.extra.TO_PATH");
                        // Mark the item as downloading and broadcast the event
                        {
                            cacheMap.setStatus(
                                keyURI,
                                CacheItem.CacheState.DOWNLOADING
                            );
                            // Marking the key pending here means its later DOWNLOADED, CANCELLED
                            // or ERROR ends a job.
                            markPending(keyURI);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.galdezo.Aitana.AudioCache.broadcast.DOWNLOADING"
                            );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                "com.galdezo.Aitana.extra.FROM_URI",
                                keyURI
                            );
                            broadcastIntent.putExtra(
                                "com.galdezo.Aitana.extra.TO_PATH",
                                filePath
                            );
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }

            if ("com.galdezo.Aitana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                keyURI = intent.getStringExtra("com.galdezo.Aitana.extra.FROM_URI");
                if (keyURI == null || keyURI.length() <= 0) {
                    return;
                }
                if (
                    sameFile ||
                    (
                        !sameFile &&
                        cacheMap.contains(keyURI)
                    )
                ) {
                    // Read final file path from Broadcast
                    filePath = intent.getStringExtra("com.galdezo.Aitana.extra.TO_PATH");
                    // Set the file as downloaded
                    cacheMap.setDownloaded(
                        keyURI,
                        true
                    );
                    cacheMap.setStatus(
                        keyURI,
                        CacheItem.CacheState.DOWNLOADED
                    );
                    if (intent.getBooleanExtra(
                        "com.galdezo.Aitana.extra.AUTOPLAY",
                        false
                    )) {
                        // send on a cancelled PendingIntent throws CanceledException. It is
                        // swallowed so a stale autoplay request does not stop the status handling
                        // below.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.galdezo.Aitana.extra.AUTOPLAY_INTENT"
                        );
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException caught) {
                            }
                        }
                    }
                    // Read before removePending below. Downloads for the current file always end a
                    // job even when the key is no longer pending. onJobFinished never lets the
                    // counter go below zero, so an extra end is absorbed.
                    boolean pending = (
                        sameFile ||
                        isPending(keyURI)
                    );
                    // Unregister keyURI as a pending file
                    removePending(keyURI);
                    // Local Broadcast
                    broadcastDownloaded(
                        keyURI,
                        filePath
                    );
                    if (pending) {
                        onJobFinished();
                    }
                }
                // A download requested under another cache file is also handed to the Updater,
                // even when the live map took it above, so that file records it too.
                if (!sameFile) {
                    // The download belongs to another cache file: let the Updater service
                    // register it there.
                    filePath = intent.getStringExtra(
                        "com.galdezo.Aitana.extra.TO_PATH"
                    );
                    requestSetDownloaded(
                        serviceFilename,
                        keyURI,
                        filePath,
                        intent
                    );
                }
            }

            if ("com.galdezo.Aitana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Read full URL sent by the Downloader Service
                keyURI = intent.getStringExtra("com.galdezo.Aitana.extra.FROM_URI");
                if (keyURI == null || keyURI.length() <= 0) {
                    return;
                }
                if (
                    sameFile ||
                    cacheMap.contains(keyURI)
                ) {
                    // Read Progress status sent by the Downloader Service
                    long progressBytes = intent.getLongExtra("com.galdezo.Aitana.extra.PROGRESS_BYTES", 0);
                    // Read Total Bytes status sent by the Downloader Service
                    long totalBytes = intent.getLongExtra("com.galdezo.Aitana.extra.TOTAL_BYTES", 0);
                    // Read the current file path where the service is saving the file, which is sent along with the progress update
                    filePath = intent.getStringExtra("com.galdezo.Aitana.extra.TO_PATH");
                    // Send progress to status bar notification
                    String fileName = "";
                    if (filePath != null) {
                        fileName = baseName(filePath);
                    }
                    // The builder is shared, so this text stays on it until startDownload clears
                    // it. setProgress takes ints, hence the casts.
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress(
                            (int) totalBytes,
                            (int) progressBytes,
                            false
                        )
                        .build();
                    // Posting under the id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(
                        R.id.audio_download_notification,
                        notification
                    );
                }
            }

            if ("com.galdezo.Aitana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Read full URL sent by the Downloader Service
                keyURI = intent.getStringExtra("com.galdezo.Aitana.extra.FROM_URI");
                if (keyURI == null || keyURI.length() <= 0) {
                    return;
                }
                if (
                    sameFile ||
                    (
                        !sameFile &&
                        cacheMap.contains(keyURI)
                    )
                ) {
                    cacheMap.setStatus(
                        keyURI,
                        CacheItem.CacheState.CANCELLED
                    );
                    boolean pending = (
                        sameFile ||
                        isPending(keyURI)
                    );
                    // Unregister keyURI as a pending file
                    removePending(keyURI);

                    if (pending) {
                        onJobFinished();
                    }
                }
            }

            if ("com.galdezo.Aitana.FileDownloader.broadcast.ERROR".equals(action)) {
                // Read full URL sent by the Downloader Service
                keyURI = intent.getStringExtra("com.galdezo.Aitana.extra.FROM_URI");
                if (keyURI == null || keyURI.length() <= 0) {
                    return;
                }
                if (
                    sameFile ||
                    (
                        !sameFile &&
                        cacheMap.contains(keyURI)
                    )
                ) {
                    cacheMap.setStatus(
                        keyURI,
                        CacheItem.CacheState.ERROR
                    );
                    // Broadcast the error message, if there is one
                    String errorMessage = intent.getStringExtra("com.galdezo.Aitana.extra.ERROR_MESSAGE");

                    if (
                        errorMessage != null &&
                        errorMessage.length() > 0
                    ) {
                        broadcastFileError(keyURI, errorMessage);
                    }
                    else {
                        // Broadcast a generic error
                        broadcastGenericError();
                    }
                    boolean pending = (
                        sameFile ||
                        isPending(keyURI)
                    );
                    // Unregister keyURI as a pending file
                    removePending(keyURI);

                    if (pending) {
                        onJobFinished();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receivers.
     */
    private FileDownloaderReceiver
        downloaderReceiver;

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context ctx,
            Intent intent
        ) {
            String action = intent.getAction();
            if ("com.galdezo.Aitana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.FILENAME"
                );
                // Replies for any name other than savingFile are ignored, so a late reply from an
                // earlier save cannot release the current lock or move lastSaveTime.
                if (
                    fileName != null &&
                    fileName.equals(savingFile)
                ) {
                    // Update last saved state timestamp; a change made while saving is newer
                    lastSaveTime = saveStartTime;
                    // Notify all clients of the state change
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                        "com.galdezo.Aitana.AudioCache.broadcast.SAVED"
                    );
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(
                        "com.galdezo.Aitana.extra.FILENAME",
                        fileName
                    );
                    broadcastManager.sendBroadcast(resultIntent);
                    // Release the lock on the file being saved, so another save can start after
                    // this.
                    savingFile = "";
                    // If a new file must be loaded, start loading it
                    if (
                        nextFile != null &&
                        nextFile.length() > 0
                    ) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if ("com.galdezo.Aitana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.FILENAME"
                );
                if (
                    fileName != null &&
                    fileName.equals(savingFile)
                ) {
                    // Notify all clients of the state change
                    broadcastCancelled(fileName);
                    // Release the lock on the file being saved, so another save can start after
                    // this.
                    savingFile = "";
                    // If a new file must be loaded, start loading it
                    if (
                        nextFile != null &&
                        nextFile.length() > 0
                    ) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if ("com.galdezo.Aitana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.FILENAME"
                );
                if (
                    fileName != null &&
                    fileName.equals(savingFile)
                ) {
                    // Notify all clients of a general error
                    broadcastGenericError();
                    // Release the lock on the file being saved, so another save can start after
                    // this.
                    savingFile = "";
                    // If a new file must be loaded, start loading it
                    if (
                        nextFile != null &&
                        nextFile.length() > 0
                    ) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receivers.
     */
    private AudioCacheSaverReceiver
        saverReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context ctx,
            Intent intent
        ) {
            String action = intent.getAction();
            if ("com.galdezo.Aitana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.FILENAME"
                );
                if (
                    fileName != null &&
                    fileName.length() > 0
                ) {
                    // MERGE_AND_DELETE comes from loadIfNotCached. The loaded map is folded into
                    // the live one and its file removed; it does not become current.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.galdezo.Aitana.extra.MERGE_AND_DELETE",
                        false
                    );
                    if (mergeAndDelete) {
                        // We must not switch to the file we just loaded. Instead, we must merge
                        // our current map with the map we just loaded and delete the file.
                        if (
                            mergeAndDelete(fileName)
                        ) {
                            // Update modification timestamp
                            lastChangeTime = System.currentTimeMillis();
                            // Notify listeners that the file was loaded
                            broadcastLoaded(
                                fileName
                            );
                            return;
                        }
                    } else if (fileName.equals(currentFile)) {
                        // Switch to the file we just loaded
                        switchFile(
                            fileName,
                            true
                        );
                        // If this is the file we are about to load, release the lock
                        if (fileName.equals(nextFile)) {
                            nextFile = "";
                        }
                        // Update modification timestamp
                        lastChangeTime = System.currentTimeMillis();
                        // Notify listeners that the file was loaded
                        broadcastLoaded(
                            fileName
                        );
                        // Release the lock on the file being loaded, so another load can start after
                        // this.
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.galdezo.Aitana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.FILENAME"
                );
                if (
                    fileName != null &&
                    fileName.equals(loadingFile)
                ) {
                    // Notify all clients of the state change
                    broadcastCancelled(fileName);
                    // Release the lock on the file being loaded, so another load can start after
                    // this.
                    loadingFile = "";
                }
                return;
            }
            if ("com.galdezo.Aitana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.galdezo.Aitana.extra.MERGE_AND_DELETE",
                    false
                );
                // A missing file for a merge-and-delete request is recorded so loadIfNotCached
                // stops asking for it. Clients get no error.
                if (mergeAndDelete) {
                    // Silently mark the file as not found
                    markNotFound(
                        AudioCacheService.this,
                        fileName
                    );
                }
                else if (
                    fileName != null &&
                    fileName.equals(loadingFile)
                ) {
                    // Notify all clients of a general error
                    broadcastGenericError();
                    // Release the lock on the file being loaded, so another load can start after
                    // this.
                    loadingFile = "";
                }
                return;
            }
            if ("com.galdezo.Aitana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.galdezo.Aitana.extra.MERGE_AND_DELETE",
                    false
                );
                // Loader errors for merge-and-delete requests are dropped without a broadcast.
                if (
                    !mergeAndDelete &&
                    fileName != null &&
                    fileName.equals(loadingFile)
                ) {
                    // Notify all clients of a general error
                    broadcastGenericError();
                    // Release the lock on the file being loaded, so another load can start after
                    // this.
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Broadcast receivers.
     */
    private AudioCacheLoaderReceiver
        loaderReceiver;

    /*
     * Receives the broadcasts of the AudioCacheUpdater service, which registers downloads
     * made for other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context ctx,
            Intent intent
        ) {
            String action = intent.getAction();
            String keyURI;
            String filePath;
            if (
                "com.galdezo.Aitana.AudioCacheUpdater.broadcast.SAVED".equals(action)
            ) {
                // Read the URL sent by the Updater Service
                keyURI = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.KEY"
                );
                if (
                    keyURI == null ||
                    keyURI.length() <= 0
                ) {
                    return;
                }
                // Read the path where the file was saved
                filePath = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.PATH"
                );
                // Run the Autoplay Intent from the Downloaded Broadcast extras, if any.
                if (
                    intent.getBooleanExtra(
                        "com.galdezo.Aitana.extra.AUTOPLAY",
                        false
                    )
                ) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "com.galdezo.Aitana.extra.AUTOPLAY_INTENT"
                    );
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException caught) {
                        }
                    }
                }
                // Finish the job if this download is one of our pending ones
                if (isPending(keyURI)) {
                    // Unregister keyURI as a pending file
                    removePending(keyURI);
                    // Notify listeners of the Downloaded state.
                    broadcastDownloaded(
                        keyURI,
                        filePath
                    );
                    // Conclude this job
                    onJobFinished();
                    return;
                }
                // Notify listeners of the Downloaded state.
                broadcastDownloaded(
                    keyURI,
                    filePath
                );
                return;
            } // End of SAVED broadcast
            if (
                "com.galdezo.Aitana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
            ) {
                // Read the URL sent by the Updater Service
                keyURI = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.KEY"
                );
                if (
                    keyURI == null ||
                    keyURI.length() <= 0
                ) {
                    return;
                }
                // Finish the job if this download is one of our pending ones
                if (isPending(keyURI)) {
                    // Unregister keyURI as a pending file
                    removePending(keyURI);
                    onJobFinished();
                }
                return;
            } // End of CANCELLED broadcast
            if (
                "com.galdezo.Aitana.AudioCacheUpdater.broadcast.ERROR".equals(action)
            ) {
                // Read the URL sent by the Updater Service
                keyURI = intent.getStringExtra(
                    "com.galdezo.Aitana.extra.KEY"
                );
                if (
                    keyURI == null ||
                    keyURI.length() <= 0
                ) {
                    return;
                }
                // Finish the job if this download is one of our pending ones
                if (isPending(keyURI)) {
                    // Unregister keyURI as a pending file
                    removePending(keyURI);
                    onJobFinished();
                }
            } // End of ERROR broadcast
        }
    }

    /**
     * Broadcast receivers.
     */
    private AudioCacheUpdaterReceiver
        updaterReceiver;

    private void saveCache(String fileName) {
        // Save our cache map under the given file name
        startSaver(
            fileName,
            cacheMap
        );
    }

    /**
     * ArraySet keeps one entry per key, so marking a URL twice leaves a single pending entry.
     */
    private void markPending(String keyUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        // Register this keyUrl as a pending download
        pendingUrls.add(keyUrl);
    }

    /**
     * Notifies the calling activity of an AudioCacheService error.
     */
    final void broadcastGenericError() {
        // Pass an empty string as file.
        Intent broadcastIntent = new Intent();
        // Same ERROR action as broadcastFileError, but FILE is empty and ERROR_MESSAGE absent.
        broadcastIntent.setAction(
            "com.galdezo.Aitana.AudioCache.broadcast.ERROR"
        );
        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        broadcastIntent.putExtra(
            "com.galdezo.Aitana.extra.FILE",
            ""
        );
        broadcastManager.sendBroadcast(
            broadcastIntent
        );
    }

    /**
     * Starts the Loader for fileName unless that file is already being loaded. loadingFile is set
     * before startService and released by the Loader's replies for that name. Clearing nextFile
     * keeps a waiting load from starting a second time after the next save.
     */
    final void loadFile(
        String fileName
    ) {
        // Load a cache map from its file
        if (
            fileName == null ||
            fileName.length() <= 0
        ) {
            return;
        }
        if (fileName.equals(loadingFile)) {
            return;
        }
        // Start loader service
        Intent loaderIntent = new Intent(
            this,
            AudioCacheLoader.class
        );
        loaderIntent.putExtra(
            "com.galdezo.Aitana.extra.FILENAME",
            fileName
        );
        loadingFile = fileName;
        startService(
            loaderIntent
        );

        // The next file is now being loaded
        if (fileName.equals(nextFile)) {
            nextFile = "";
        }
    }

    final void broadcastDownloaded(
        String keyURI,
        String filePath
    ) {
        Intent intent = new Intent();
        intent.setAction(
            "com.galdezo.Aitana.AudioCache.broadcast.DOWNLOADED"
        );
        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        intent.putExtra(
            "com.galdezo.Aitana.extra.FROM_URI",
            keyURI
        );
        intent.putExtra(
            "com.galdezo.Aitana.extra.TO_PATH",
            filePath
        );
        broadcastManager.sendBroadcast(
            intent
        );
    }

    /**
     * These accessors return defaults, and the setters below do nothing, once onDestroy has
     * cleared the map.
     */
    public CacheItem getCacheItem(String keyURI) {
        return cacheMap == null
            ? CacheItem.empty()
            : cacheMap.getItem(keyURI);
    }

    public boolean isTracked(String keyURI) {
        return cacheMap == null
            ? false
            : cacheMap.contains(keyURI);
    }

    public boolean isCached(String keyURI) {
        return cacheMap == null
            ? false
            : cacheMap.isCached(keyURI);
    }

    public String getFilePath(String keyURI) {
        return cacheMap == null
            ? ""
            : cacheMap.getPath(keyURI);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
            "com.galdezo.Aitana.AudioCache.broadcast.LOADED"
        );
        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        intent.putExtra(
            "com.galdezo.Aitana.extra.FILENAME",
            fileName
        );
        broadcastManager.sendBroadcast(
            intent
        );
    }

    public void updateProgress(
        String keyURI,
        int progress
    ) {
        if (cacheMap != null) {
            cacheMap.setProgress(
                keyURI,
                progress
            );
        }
    }

    public void updateStatus(
        String keyURI,
        CacheItem.CacheState newStatus
    ) {
        if (cacheMap != null) {
            cacheMap.setStatus(
                keyURI,
                newStatus
            );
        }
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.galdezo.Aitana.AudioCache.broadcast.CANCELLED"
        );
        intent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        intent.putExtra(
            "com.galdezo.Aitana.extra.FILENAME",
            fileName
        );
        broadcastManager.sendBroadcast(
            intent
        );
    }

    public void updateFlag(String keyURI, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(
                keyURI,
                downloaded
            );
        }
    }

    public boolean startDownload(
        String keyUrl,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent
    ) {
        // A key already in the pending set counts as success without a second request or a second
        // job count, so repeated calls for one URL end only one job.
        if (isPending(keyUrl)) {
            // Already being downloaded
            return true;
        }
        // Build the download notification to start the foreground service, clearing any
        // previous text.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // The counter rises and the service enters the foreground with the shared notification
        // before the checks below. onJobFinished lowers the counter and leaves the foreground only
        // at zero, so with two downloads running the notification stays up until both end.
        activeJobs++;
        startForeground(
            R.id.audio_download_notification,
            notification
        );
        if (
            cacheMap != null &&
            keyUrl != null &&
            keyUrl.length() > 0
        ) {
            // Only skip download if we are not forced to overwrite it
            if (!overwrite) {
                // Check if we already have a Cached copy with the same URL.
                if (cacheMap.isCached(keyUrl)) {
                    // Skip the download if the cached file exists on disk.
                    String cachedPath = cacheMap.getPath(
                        keyUrl
                    );
                    File file = new File(
                        cachedPath
                    );
                    // A cached entry whose file is gone from disk falls through and is downloaded
                    // again.
                    if (file.exists()) {
                        // Update the file status to Ready
                        cacheMap.setStatus(
                            keyUrl,
                            CacheItem.CacheState.READY
                        );
                        // Tell clients that the file is already in the cache
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.galdezo.Aitana.AudioCache.broadcast.ALREADY_IN_CACHE"
                        );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                            "com.galdezo.Aitana.extra.FROM_URI",
                            keyUrl
                        );
                        broadcastIntent.putExtra(
                            "com.galdezo.Aitana.extra.TO_PATH",
                            cachedPath
                        );
                        broadcastManager.sendBroadcast(
                            broadcastIntent
                        );
                        onJobFinished();
                        return true;
                    } // end if
                } // end if
            } // end if

            // If we do not have network, then do not try to send the request.
            if (!NetworkState.isAvailable()) {
                onJobFinished();
                return false;
            }
            // Update the file status to Queued
            cacheMap.setStatus(
                keyUrl,
                CacheItem.CacheState.QUEUED
            );
            // Make sure the cache directory exists
            File file = new File(
                this.cacheMap.getDirectory()
            );
            // mkdirs returns false when the directory already exists. The result is ignored
            // because only the directory's existence matters.
            file.mkdirs();
            // Get a new file path for this key
            String savePath = cacheMap.createPath(
                keyUrl
            );
            // Register the file path in the cache map
            cacheMap.setPath(
                keyUrl,
                savePath
            );
            // Start the download service
            Intent downloadIntent = new Intent(
                this,
                FileDownloader.class
            );
            downloadIntent.putExtra(
                "com.galdezo.Aitana.extra.FROM_URI",
                keyUrl
            );
            // TO_PATH is read back from the map, so it is whatever the map stored for this key.
            String filePath = cacheMap.getPath(
                keyUrl
            );
            downloadIntent.putExtra(
                "com.galdezo.Aitana.extra.TO_PATH",
                filePath
            );

            downloadIntent.putExtra(
                "com.galdezo.Aitana.extra.ACCEPT_HEADER",
                "audio/*"
            );
            downloadIntent.putExtra(
                "com.galdezo.Aitana.extra.AUTOPLAY",
                autoplay
            );
            // The cache file that is current at request time travels with the download. The
            // receiver compares it with currentFile to tell this file's downloads from those
            // started before a switch.
            downloadIntent.putExtra(
                "com.galdezo.Aitana.extra.AUDIO_CACHE_FILENAME",
                currentFile
            );
            downloadIntent.putExtra(
                "com.galdezo.Aitana.extra.TIMESTAMP",
                System.currentTimeMillis()
            );
            if (autoplayIntent != null) {
                downloadIntent.putExtra(
                    "com.galdezo.Aitana.extra.AUTOPLAY_INTENT",
                    autoplayIntent
                );
            }
            downloadIntent.putExtra(
                "com.galdezo.Aitana.extra.OVERWRITE",
                false
            );
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add(
                "text/html"
            );
            downloadIntent.putStringArrayListExtra(
                "com.galdezo.Aitana.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes
            );
            // startService is allowed on Android 8.0 and later here because this service has just
            // entered the foreground, which counts the app as in the foreground.
            startService(downloadIntent);
            // The key joins the pending set after the request is sent. LocalBroadcastManager
            // delivers the downloader's broadcasts through the main looper, after this call
            // returns.
            markPending(keyUrl);
            return true;
        }
        onJobFinished();
        return false;
    }

    /**
     * Same as startDownload without overwrite or autoplay, so a cached file still on disk is
     * reused.
     */
    public boolean enqueueDownload(String keyURI)
    {
        return startDownload(
            keyURI,
            false,
            false,
            null
        );
    }

    /**
     * Asks the Loader to read fileName only to merge it into the live map and delete its file.
     * Files flagged as not found and the current file are skipped. Unlike loadFile, it neither
     * sets nor checks loadingFile. fileName must not be null.
     */
    public void loadIfNotCached(String fileName) {
        // Check preconditions
        if (fileName.length() <= 0) {
            return;
        }
        // Check whether this cache file was marked as not found
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = getSharedPreferences(
                "AudioCacheService",
                MODE_PRIVATE
            );
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        if (notFound) {
            return;
        }
        if (fileName.equals(currentFile)) {
            // We have already loaded this cache file
            return;
        }
        // Start loader service
        Intent loaderIntent = new Intent(
            this,
            AudioCacheLoader.class
        );
        loaderIntent.putExtra(
            "com.galdezo.Aitana.extra.FILENAME",
            fileName
        );
        // Ask for the loaded map to be merged into ours and its file to be deleted
        loaderIntent.putExtra(
            "com.galdezo.Aitana.extra.MERGE_AND_DELETE",
            true
        );
        startService(loaderIntent);
    }

    /**
     * Switches the current cache file. With no current file yet, the live map is merged into
     * fileName's registered map. Otherwise the live map is registered and saved under the old name
     * first, then the switch happens without merging. With no live map it switches at once.
     * fileName must not be null.
     */
    public void setCurrentFile(String fileName)
    {
        // Check preconditions
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFile)) {
                // We have already loaded this cache file
                return;
            }
            if (
                currentFile == null ||
                currentFile.length() <= 0
            ) {
                switchFile(fileName, true);
                return;
            }
            // Save the current cache map before switching
            putCacheMap(
                currentFile,
                cacheMap
            );
            saveCache(currentFile);
        }
        switchFile(fileName, false);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED broadcast
     * then sets the status and ends the job. Other states are left alone.
     */
    public void cancelDownload(String keyUrl)
    {
        if (
            cacheMap == null ||
            keyUrl == null ||
            keyUrl.length() <= 0
        ) {
            return;
        }
        // Check status to send Cancel Intent for Queued and Downloading.
        CacheItem.CacheState status = cacheMap.getStatus(
            keyUrl
        );
        if (
            status == CacheItem.CacheState.QUEUED ||
            status == CacheItem.CacheState.DOWNLOADING
        ) {
            // Create intent to cancel the download
            Intent cancelIntent = new Intent(
                "com.galdezo.Aitana.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class
            );
            cancelIntent.putExtra(
                "com.galdezo.Aitana.extra.FROM_URI",
                keyUrl
            );
            cancelIntent.putExtra(
                "com.galdezo.Aitana.extra.TIMESTAMP",
                System.currentTimeMillis()
            );
            cancelIntent.putExtra(
                "com.galdezo.Aitana.extra.AUDIO_CACHE_FILENAME",
                currentFile
            );
            startService(cancelIntent);
        }
    }

    /**
     * Returns false when nothing is done: no map, empty key, no network, or an item that is not
     * cached. true means the request was taken, even when the stored path is empty and nothing
     * changes, or when deletion is still running.
     */
    public boolean deleteCachedFile(final String keyURI)
    {
        if (
            cacheMap == null ||
            keyURI == null ||
            keyURI.length() <= 0 ||
            !NetworkState.isAvailable() ||
            !cacheMap.isCached(keyURI)
        ) {
            return false;
        }
        final String filePath = cacheMap.getPath(
            keyURI
        );
        if (
            filePath == null ||
            filePath.length() <= 0
        ) {
            return true;
        }
        File file = new File(
            filePath
        );
        // Delete the file, then unregister it from the cache map.
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // The map changes only after a successful deletion. On failure the entry
                        // stays downloaded and an error is broadcast.
                        if (success) {
                            // Unregister file from cache map
                            cacheMap.setDownloaded(
                                keyURI,
                                false
                            );
                            cacheMap.setStatus(
                                keyURI,
                                CacheItem.CacheState.READY
                            );
                            broadcastDeleted(
                                keyURI,
                                filePath
                            );
                        } else {
                            // Report that the file could not be deleted
                            broadcastFileError(
                                keyURI,
                                getString(
                                    R.string.unable_to_delete_file,
                                    filePath
                                )
                            );
                        }
                    }
                }
            );
            task.execute(filePath);
            return true;
        }
        // The file is missing: just unregister it from the cache map.
        cacheMap.setDownloaded(
            keyURI,
            false
        );
        cacheMap.setStatus(
            keyURI,
            CacheItem.CacheState.READY
        );
        return true;
    }

    final void broadcastDeleted(
        String keyURI,
        String filePath
    ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.galdezo.Aitana.AudioCache.broadcast.DELETED"
        );
        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        broadcastIntent.putExtra(
            "com.galdezo.Aitana.extra.FROM_URI",
            keyURI
        );
        broadcastIntent.putExtra(
            "com.galdezo.Aitana.extra.TO_PATH",
            filePath
        );
        broadcastManager.sendBroadcast(
            broadcastIntent
        );
    }

    /**
     * Local broadcast manager.
     */
    LocalBroadcastManager
        broadcastManager;

    /**
     * A null set or null key counts as not pending.
     */
    final boolean isPending(String urlKey)
    {
        return (
            pendingUrls != null &&
            urlKey != null &&
            pendingUrls.contains(urlKey)
        );
    }

    /**
     * Reports under the same ERROR action as broadcastGenericError, with the text in ERROR_MESSAGE
     * and the item name in FILE.
     */
    final void broadcastFileError(
        String keyURI,
        String errorMessage
    ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.galdezo.Aitana.AudioCache.broadcast.ERROR"
        );
        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        broadcastIntent.putExtra(
            "com.galdezo.Aitana.extra.ERROR_MESSAGE",
            errorMessage
        );
        broadcastIntent.putExtra(
            "com.galdezo.Aitana.extra.FILE",
            keyURI
        );
        broadcastManager.sendBroadcast(
            broadcastIntent
        );
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Get the local Broadcast Manager, used to report the state of download requests.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the notification channel on Android 8.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the download notification without sound. Channels exist only
            // from Android 8.0. Creating a channel with an existing id keeps the user's settings
            // for it.
            NotificationChannel mChannel = new NotificationChannel(
                "audio_cache",
                getString(
                    R.string.audio_manager_notification_channel
                ),
                NotificationManager.IMPORTANCE_LOW
            );
            // VISIBILITY_SECRET keeps the notification off the lock screen.
            mChannel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET
            );
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Make sure we have a cache map of our own
        if (
            cacheMap == null ||
            cacheMap == AudioCacheMap.EMPTY
        ) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Register our broadcast receivers on the local broadcast manager.
        // Download Receiver
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter =
                new IntentFilter(
                    "com.galdezo.Aitana.FileDownloader.broadcast.DOWNLOADED"
                );
            // Downloading Receiver
            downloaderIntentFilter.addAction("com.galdezo.Aitana.FileDownloader.broadcast.DOWNLOADING");
            // Progress Receiver
            downloaderIntentFilter.addAction("com.galdezo.Aitana.FileDownloader.broadcast.PROGRESS");
            // Cancelled Receiver
            downloaderIntentFilter.addAction("com.galdezo.Aitana.FileDownloader.broadcast.CANCELLED");
            // Error Receiver
            downloaderIntentFilter.addAction("com.galdezo.Aitana.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                    downloaderReceiver,
                    downloaderIntentFilter
                );
            }
        } // end initialization of FileDownloaderReceiver and filter
        // Saver Receiver
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter =
                new IntentFilter(
                    "com.galdezo.Aitana.AudioCacheSaver.broadcast.SAVED"
                );
            saverIntentFilter.addAction(
                "com.galdezo.Aitana.AudioCacheSaver.broadcast.CANCELLED"
            );
            saverIntentFilter.addAction(
                "com.galdezo.Aitana.AudioCacheSaver.broadcast.ERROR"
            );
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                    saverReceiver,
                    saverIntentFilter
                );
                // No file is being saved yet
                savingFile = "";
            }
        } // end initialization of AudioCacheSaverReceiver and filter
        // Loader Receiver
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter =
                new IntentFilter(
                    "com.galdezo.Aitana.AudioCacheLoader.broadcast.LOADED"
                );
            loaderIntentFilter.addAction(
                "com.galdezo.Aitana.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            );
            loaderIntentFilter.addAction(
                "com.galdezo.Aitana.AudioCacheLoader.broadcast.CANCELLED"
            );
            loaderIntentFilter.addAction(
                "com.galdezo.Aitana.AudioCacheLoader.broadcast.ERROR"
            );
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                    loaderReceiver,
                    loaderIntentFilter
                );
                // No file is being loaded yet
                loadingFile = "";
            }
        } // end initialization of AudioCacheLoaderReceiver and filter
        // Updater Receiver
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter =
                new IntentFilter(
                    "com.galdezo.Aitana.AudioCacheUpdater.broadcast.SAVED"
                );
            updaterIntentFilter.addAction("com.galdezo.Aitana.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction(
                "com.galdezo.Aitana.AudioCacheUpdater.broadcast.ERROR"
            );
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                    updaterReceiver,
                    updaterIntentFilter
                );
            } // end if
        } // end initialization of AudioCacheUpdaterReceiver and filter
    } // end onCreate

    /**
     * Receivers go first, so replies to the save started by saveIfChanged below are not handled by
     * this instance. Listeners are then detached because the map can stay in the static registry
     * after the service is gone and must not call back into it.
     */
    @Override
    public void onDestroy() {
        // Unregister our broadcast receivers.
        // Download Receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Saver Receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // Loader Receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // Updater Receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save cache map if there is any changes pending.
        saveIfChanged();
        // Detach the listeners from the cache map.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    ) {
        // With START_NOT_STICKY the system does not restart the service with a null intent. Every
        // start request here must carry an action.
        String action = intent.getAction();

        if (action.equals("com.galdezo.Aitana.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                "com.galdezo.Aitana.extra.FILENAME"
            );
            // An empty or missing FILENAME falls back to currentFile. With neither, saveCache and
            // loadFile ignore the request.
            if (
                (
                    fileName == null ||
                    fileName.length() == 0
                ) &&
                currentFile != null &&
                currentFile.length() > 0
            ) {
                fileName = currentFile;
            }
            boolean saverShouldCheckChanges = intent.getBooleanExtra(
                "com.galdezo.Aitana.extra.ONLY_IF_CHANGED",
                false
            );
            // If requested to save the cache map only when it has changed, do not
            // update the cache file if we did not modify the map.
            boolean saveCache = true;
            // ONLY_IF_CHANGED makes the save depend on hasChanges. Otherwise the save always
            // starts.
            if (saverShouldCheckChanges) {
                saveCache = hasChanges();
            }
            if (saveCache) {
                saveCache(fileName);
            }
        }

        if (action.equals("com.galdezo.Aitana.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                "com.galdezo.Aitana.extra.FILENAME"
            );
            if (
                (
                    fileName == null ||
                    fileName.length() == 0
                ) &&
                currentFile != null &&
                currentFile.length() > 0
            ) {
                fileName = currentFile;
            }
            loadFile(fileName);
        }

        if (action.equals("com.galdezo.Aitana.AudioCache.action.DOWNLOAD")) {
            // Download file to disk, unless it is already cached.
            String url = intent.getStringExtra(
                "com.galdezo.Aitana.extra.FROM_URI"
            );
            // Download even if the file is already cached
            boolean force = intent.getBooleanExtra(
                "com.galdezo.Aitana.extra.OVERWRITE",
                false
            );
            // Start playback once downloaded
            boolean autoplay = intent.getBooleanExtra(
                "com.galdezo.Aitana.extra.AUTOPLAY",
                false
            );
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.galdezo.Aitana.extra.AUTOPLAY_INTENT"
            );
            startDownload(
                url,
                force,
                autoplay,
                autoplayIntent
            );
        }

        if (action.equals("com.galdezo.Aitana.AudioCache.action.DELETE")) {
            final String keyURI = intent.getStringExtra(
                "com.galdezo.Aitana.extra.FROM_URI"
            );
            deleteCachedFile(keyURI);
        }
        // After the process is killed, the service is not restarted until a new start request
        // arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }
}
