/*
 * Groups the listener interfaces through which the audio cache reports record changes.
 */
package com.galdezo.Aitana;

/**
 * The events of the offline cache that its clients can listen to.
 */
public interface AudioCacheEvents {

    /**
     * Told of every change of a cache record's state.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this outside its lock, possibly from a helper thread.
         */
        void onStatusChanged(String keyURI, CacheItem.CacheState newState);
    }
}
