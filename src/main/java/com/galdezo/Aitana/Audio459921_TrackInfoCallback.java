/*
 * Turns the tags read for one audio item into the activity's track info dialog. It clears the
 * pending request and rebuilds the trackInfo fields from the captured item and the TrackInfo. It
 * then prepares the share intent and shows the dialog.
 */
package com.galdezo.Aitana;

final class Audio459921_TrackInfoCallback implements TrackInfoListener {
	final Audio459921 activity;
	final AudioItem audioItem;

	Audio459921_TrackInfoCallback(Audio459921 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is dismissed before the track info dialog is rebuilt and shown with this
		// track's details.
		activity.removeDialog(Audio459921.DIALOG_TRACK_INFO_PROGRESS);
		activity.clearTrackInfoRequest();

		// Title and description always come from the AudioItem, whatever the tags say.
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			// The tag values are copied exactly as TrackInfo holds them, with no defaults applied
			// here.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, the fields are blanked so an earlier track's artist, album and
			// year don't linger.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blank on this path in both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		// This runs only after every trackInfo field holds this track's values.
		activity.setupTrackInfoShareIntent();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoScroll();
		activity.showDialog(Audio459921.DIALOG_TRACK_INFO);
	}
}
