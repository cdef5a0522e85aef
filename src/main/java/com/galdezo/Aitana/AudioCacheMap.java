/*
 * Holds the offline cache's records in memory, one CacheItem per track url in insertion order, and
 * saves and restores them as tab-separated text with write and read. Every setter creates a
 * missing record through getRecord, so setting a value never fails for a new key. getItem hands
 * out copies, so callers never hold a live record. setStatus and merge do their bookkeeping under
 * the map's lock and call listeners only after releasing it, so a listener never runs with the
 * lock held. createPath derives download paths from the url.
 */
package com.galdezo.Aitana;

import android.app.ActivityThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The records of one cache file: each track's url (the key) to its CacheItem. Downloaded files
 * live in a folder of the app's cache folder. Every change of a record's state is reported to the
 * statusListener; files the map deletes itself are reported to the mapListener. The map is shared
 * with the helper services' threads, so every member is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told about the files that the map deletes.
     */
    public interface MapListener {
        /**
         * success is the result of File.delete; this is called only for files that existed.
         */
        void onFileDeleted(String keyURI, String filePath, boolean success);
    }

    // stands for no map
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // held by the helper services while they read or write a cache file, so one at a time does
    static final Object FILE_LOCK = new Object();

    // first line of a cache file
    private static final String FILE_HEADER = "AudioCacheMap 1";

    // folder of the downloaded files, inside the app's cache folder
    private static final String DIRECTORY_NAME = "audio";

    // set by the owner of the map; volatile since helper threads fire them
    volatile AudioCacheEvents.StatusListener statusListener;

    /**
     * Set at construction and replaceable later; merge reads it once for each deleted file.
     */
    volatile MapListener mapListener;

    // records by key, in the order they were added
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * mapListener may be null, and maps built by read have none.
     */
    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * This tells only whether a record exists, whatever its state.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Sets a record's state, adding the record when the key is new. A new record or a changed
     * state is reported to the statusListener, outside the map's lock.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        // A null key is ignored silently and nothing is reported.
        if (key == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            // The old state is read before getRecord creates or updates the record, so a new key
            // counts as a change even when its state is NONE.
            changed = item == null || item.state != state;
            getRecord(key).state = state;
        }
        // The listener is copied once into a local, so a concurrent reset between the null check
        // and the call can't cause a NullPointerException.
        AudioCacheEvents.StatusListener listener = statusListener;
        if (changed && listener != null) {
            // The map may have changed again by the time the listener runs, since the lock is
            // already released.
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * The record's state, NONE for an unknown key.
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /**
     * Sets whether the record's file is downloaded, adding the record when the key is new.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            // The downloaded flag is stored in pinned, which isCached, merge and write read.
            getRecord(key).pinned = downloaded;
        }
    }

    /**
     * Sets the playback position saved for the track, adding the record when the key is new.
     */
    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            // There is no range check, so any int is stored, including negatives.
            getRecord(key).position = progress;
        }
    }

    /**
     * Sets where the record's file is written, adding the record when the key is new.
     */
    public synchronized void setPath(String key, String path) {
        if (key != null) {
            // Null becomes an empty path, which keeps path non-null for merge's length checks and
            // for write.
            getRecord(key).path = path == null ? "" : path;
        }
    }

    /**
     * A copy of the record, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers always get a non-null item, and changes they make to it never reach the map.
        return item == null ? CacheItem.empty() : new CacheItem(item);
    }

    /**
     * True when the record has a downloaded file.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The record's file path, "" for an unknown key or a record without a file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    /**
     * The folder of the downloaded files, in the app's cache folder.
     */
    public String getDirectory() {
        // The folder is only named here; nothing in this method creates it.
        File cacheDir = ActivityThread.currentApplication().getCacheDir();
        return new File(cacheDir, DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * The path to download a key's file to: a name made from the key, so the same url always gets
     * the same file, with the extension of the url's file name (if it has a short one).
     */
    public String createPath(String key) {
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        String extension = "";
        int dot = name.lastIndexOf('.');
        // A name without a dot, one ending in a dot, or one whose extension is longer than five
        // characters or not alphanumeric (such as track.download) gets no extension.
        if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = name.substring(dot);
        }
        // nameUUIDFromBytes gives a type 3, MD5-based UUID, so the name is the same on every run
        // and differs between keys except on a hash collision.
        String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), id + extension).getAbsolutePath();
    }

    /**
     * Folds another map's records into this one. Its records win, except that one without a file
     * path keeps this map's path and downloaded flag. A file that a record no longer points to is
     * deleted and reported to the mapListener.
     */
    public void merge(AudioCacheMap other) {
        // Null or the same map changes nothing.
        if (other == null || other == this) {
            return;
        }
        // The other map's records are copied under its own lock before this map's lock is taken,
        // so the two locks are never held together.
        List<CacheItem> theirs = other.copyItems();
        List<CacheItem> dropped = new ArrayList<CacheItem>();
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.url);
                if (mine == null) {
                    // A new key takes the fresh copy as it is, including its path and downloaded
                    // flag.
                    items.put(item.url, item);
                    continue;
                }
                // State and position always come from the other map.
                mine.state = item.state;
                mine.position = item.position;
                // Example: an incoming record with an empty path, against one here at /c/a.mp3
                // that is downloaded, keeps /c/a.mp3 and its flag.
                if (item.path.length() > 0) {
                    // The old file is queued only when its path differs from the new one; an equal
                    // path keeps the file.
                    if (mine.path.length() > 0 && !mine.path.equals(item.path)) {
                        // A copy is queued because mine.path is overwritten just below.
                        dropped.add(new CacheItem(mine));
                    }
                    mine.path = item.path;
                    mine.pinned = item.pinned;
                }
            }
        }
        // Files are deleted after the lock is released, so file I/O and listener calls don't hold
        // up other users of the map.
        for (CacheItem item : dropped) {
            File file = new File(item.path);
            // Files that don't exist are skipped and not reported.
            if (file.exists()) {
                boolean deleted = file.delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(item.url, item.path, deleted);
                }
            }
        }
    }

    /**
     * Writes the records as text: a header line, then one line per record with its state, its
     * downloaded flag (1 or 0), its position, its key and its path, separated by tabs.
     */
    synchronized void write(Writer writer) throws IOException {
        writer.write(FILE_HEADER);
        writer.write('\n');
        for (CacheItem item : items.values()) {
            // The key comes fourth and the path last, so the split limit in read leaves any extra
            // tabs inside the path.
            writer.write(item.state.name() + '\t' + (item.pinned ? "1" : "0") + '\t'
                    + item.position + '\t' + item.url + '\t' + item.path + '\n');
        }
    }

    /**
     * Reads the records that write wrote into a new map without listeners.
     */
    static AudioCacheMap read(BufferedReader reader) throws IOException {
        // A wrong or missing header fails the whole read, and so does an empty file, whose first
        // readLine returns null.
        if (!FILE_HEADER.equals(reader.readLine())) {
            throw new IOException("Not a cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        String line;
        while ((line = reader.readLine()) != null) {
            // Blank lines are skipped rather than treated as bad records.
            if (line.length() == 0) {
                continue;
            }
            // With a positive limit, split keeps trailing empty fields. So a record with no path,
            // such as a state, 0, 0, the key and an empty path, still gives five fields.
            String[] fields = line.split("\t", 5);
            if (fields.length < 5) {
                throw new IOException("Bad cache record: " + line);
            }
            CacheItem item = new CacheItem(fields[3]);
            try {
                item.state = CacheItem.CacheState.valueOf(fields[0]);
                item.position = Integer.parseInt(fields[2]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache record: " + line);
            }
            // Any value other than 1 reads as not downloaded.
            item.pinned = "1".equals(fields[1]);
            item.path = fields[4];
            // A repeated key replaces the earlier record but keeps that key's first place in the
            // LinkedHashMap order.
            map.items.put(item.url, item);
        }
        return map;
    }

    /**
     * Copies of all the records.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<CacheItem>();
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    /**
     * The key's record, added when the key is new. The caller holds the map's lock.
     */
    private CacheItem getRecord(String key) {
        // Every setter goes through here, which is how setting a value for an unknown key creates
        // its record.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
}
