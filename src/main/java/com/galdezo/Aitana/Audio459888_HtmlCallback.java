/*
 * Listener for an HtmlFetchTask started for one audio item. A result goes, together with the item
 * captured at creation, to showTrackInfoAndDialog; errors only record the url that failed.
 */
package com.galdezo.Aitana;

/**
 * Result callback for one HTML fetch made for audioItem.
 */
final class Audio459888_HtmlCallback implements HtmlFetchTask.Listener {

    final AudioItem audioItem;

    final Audio459888 activity;

    Audio459888_HtmlCallback(Audio459888 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The captured item is used rather than the activity's current one, so a fetch that
        // finishes late still shows the item it was started for.
        activity.showTrackInfoAndDialog(audioItem, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the url in lastFailedUrl; all other error codes are dropped.
        if (code == HtmlFetchTask.ERROR_NOT_STATUS_LINE || code == HtmlFetchTask.ERROR_FETCH) {
            // Only the most recent failing url is kept; a later failure overwrites it.
            activity.lastFailedUrl = url;
        }

    }

}
