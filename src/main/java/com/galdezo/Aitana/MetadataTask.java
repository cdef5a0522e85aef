/*
 * Adds two static helpers for MediaMetadataRetriever to AsyncTask. readTags turns a retriever's
 * artist, album and year into a TrackInfo, or null when none is present. release frees the
 * retriever while swallowing the checked exception that newer SDKs declare.
 */
package com.galdezo.Aitana;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background look-ups behind the track info dialog: a live stream's status page
 * (HtmlFetchTask) and a file's tags (AssetLoadTask, UrlLoadTask). The screens hold the running
 * one to cancel it; a cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     *
     * @return the tags, or null when the file has none of them
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null and "" count alike. A file with only a year still gets a TrackInfo, whose artist
        // and album are passed as they came back from the retriever.
        if (isEmpty(artist) && isEmpty(album) && isEmpty(year)) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // declared from API 29 on; nothing is left to free
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

}
