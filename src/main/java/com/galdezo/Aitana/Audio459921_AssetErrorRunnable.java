/*
 * Fallback Runnable for an audio item whose tags can't be read. It opens the track info dialog
 * from the item's title and description alone, with every tag field blank.
 */
package com.galdezo.Aitana;

final class Audio459921_AssetErrorRunnable implements Runnable {
	final Audio459921 activity;
	final AudioItem audioItem;

	Audio459921_AssetErrorRunnable(Audio459921 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// The progress dialog is closed first, as in the track info callback.
		activity.removeDialog(Audio459921.DIALOG_TRACK_INFO_PROGRESS);
		// The pending request is cleared here as well, just as on the path where tags arrive.
		activity.clearTrackInfoRequest();
		activity.resetTrackInfoScroll();
		activity.trackInfoTitle = audioItem.title;
		// No track info is looked up on this path, so artist, album and year are always blank.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// The share intent is prepared only after all trackInfo fields hold this item's values.
		activity.setupTrackInfoShareIntent();
		// showingTrackInfo is raised before showDialog, as in the tag-result callback.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio459921.DIALOG_TRACK_INFO);
	}
}
