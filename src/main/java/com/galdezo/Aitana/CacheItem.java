/*
 * Holds one mutable record per track url, with public fields that callers read and set directly.
 * The copy constructor makes a separate record with the same five values, so a caller can change
 * the copy's state or position without touching the original.
 */
package com.galdezo.Aitana;

/**
 * One record of the offline cache, kept under its track's url: the state of the track's download
 * or playback, whether its file is downloaded, where that file is and the playback position saved
 * for the track.
 */
public class CacheItem {

    /**
     * What the cache or the player is doing with a track.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // the cache key: the track's url, which AudioCacheService.getFilePath looks up
    public String url;

    /**
     * Download states (QUEUED to ERROR) and playback states (PLAYING to STOPPED) share this one
     * field, so a record shows only whichever of the two was set last.
     */
    public CacheState state = CacheState.NONE;

    // true while a downloaded file of the track is on record
    public boolean pinned;

    // where the downloaded file is (or is being) written, "" when there is none
    public String path = "";

    // the playback position saved for the track, in milliseconds
    public int position;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * A copy of another record.
     */
    CacheItem(CacheItem item) {
        url = item.url;
        state = item.state;
        pinned = item.pinned;
        path = item.path;
        position = item.position;
    }

    /**
     * A new record for no track: key "", state NONE, nothing downloaded, position 0.
     */
    public static CacheItem empty() {
        // The key is the empty string, so this record is never equal by url to a record made for a
        // real track.
        return new CacheItem("");
    }
}
