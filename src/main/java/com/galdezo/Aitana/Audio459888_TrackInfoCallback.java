/*
 * Turns the tags read for one audio item into the activity's track info dialog. It removes the
 * progress dialog, clears the pending request and rebuilds every trackInfo field from the item and
 * the TrackInfo. It then prepares the share intent and shows the dialog.
 */
package com.galdezo.Aitana;

/**
 * Track-info callback for one audio item. It fills the trackInfo fields and then opens the track
 * info dialog.
 */
final class Audio459888_TrackInfoCallback
        implements TrackInfoListener {

    final AudioItem audioItem;

    final Audio459888 activity;

    Audio459888_TrackInfoCallback(Audio459888 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown.
        activity.removeDialog(Audio459888.GET_TRACK_INFO_DIALOG_ID);
        activity.clearTrackInfoRequest();
        // Title and description always come from the AudioItem, never from the tags.
        activity.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            // The tag values are copied exactly as TrackInfo holds them, with no defaults applied
            // here.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, with artist, album and year blanked so no
            // earlier track's values remain.
            activity.trackInfoAlbum = activity.trackInfoArtist = activity.trackInfoYear = "";
        }
        // Shoutcast is blank on this path whether or not tags were found.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.setupTrackInfoShareIntent();
        // All fields are assigned before the dialog is shown.
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        // For a dialog the activity has already built, Activity runs onPrepareDialog before
        // showing it, which is where the new field values can be applied.
        activity.showDialog(Audio459888.TRACK_INFO_DIALOG_ID);
    }

}
