package com.galdezo.Aitana;

/**
 * Receives the tags that an AssetLoadTask or UrlLoadTask read, on the UI thread.
 */
public interface TrackInfoListener {

    /**
     * @param trackInfo the file's tags, or null when it has none or can't be read
     */
    void onTrackInfo(TrackInfo trackInfo);

}
