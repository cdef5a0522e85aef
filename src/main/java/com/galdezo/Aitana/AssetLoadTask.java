/*
 * Extracts tags for one asset off the main thread. doInBackground opens a MediaMetadataRetriever
 * on the descriptor's byte range and hands it to readTags from MetadataTask. It releases the
 * retriever and closes the descriptor whatever the outcome. onPostExecute forwards the result to
 * the listener, and that result is null when reading failed.
 */
package com.galdezo.Aitana;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the app's assets, executed with its AssetFileDescriptor
 * (which it closes), and reports them to its TrackInfoListener on the UI thread.
 */
public class AssetLoadTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's slice, since assets packed in
            // the APK share the APK's file descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // the native retriever throws IllegalArgumentException or RuntimeException for a file
            // it can't read
            return null;
        } finally {
            // This runs on success and failure alike, so the native retriever and the descriptor
            // are freed even when null is returned.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // This runs on the UI thread, and the listener must accept a null TrackInfo.
        listener.onTrackInfo(trackInfo);
    }

}
