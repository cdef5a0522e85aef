/*
 * Fallback used when an item's tags can't be read. It still opens the track info dialog, filling
 * the activity's trackInfo fields from the AudioItem alone.
 */
package com.galdezo.Aitana;

/**
 * Opens the track-info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Audio459888_AssetErrorRunnable implements Runnable {

    final AudioItem audioItem;

    final Audio459888 activity;

    Audio459888_AssetErrorRunnable(Audio459888 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the track info dialog is shown.
        activity.removeDialog(Audio459888.GET_TRACK_INFO_DIALOG_ID);
        activity.clearTrackInfoRequest();
        activity.resetTrackInfoScroll();
        activity.trackInfoTitle = audioItem.title;
        // The chained assignment gives all four fields the same empty string, so nothing from an
        // earlier track stays visible.
        activity.trackInfoAlbum = activity.trackInfoArtist = activity.trackInfoYear = activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The share intent is prepared only after every trackInfo field holds this item's values.
        activity.setupTrackInfoShareIntent();
        // showingTrackInfo is raised before showDialog, matching the order in the tag-result
        // callback.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio459888.TRACK_INFO_DIALOG_ID);
    }

}
