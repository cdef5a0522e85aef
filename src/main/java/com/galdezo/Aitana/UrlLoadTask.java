/*
 * Any RuntimeException while reaching or reading the file becomes a null result, so the listener
 * still hears about a failed read. readTags and release come from MetadataTask.
 */
package com.galdezo.Aitana;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed with its url, and reports them to its
 * TrackInfoListener on the UI thread.
 */
public class UrlLoadTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public UrlLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the variant with headers is the one that takes a url; the other takes a file path
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // Only the first url is read; any further arguments are ignored.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // the native retriever throws IllegalArgumentException or RuntimeException for a file
            // it can't reach or read
            return null;
        } finally {
            // The retriever is released on every path, including the null return.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

}
