/*
 * Fallback Runnable for an audio item whose tags can't be read. It shows the track info dialog
 * with only the item's title and description and leaves every tag field blank.
 */
package com.galdezo.Aitana;

final class Audio459910_AssetErrorRunnable implements Runnable {
	final Audio459910 activity;
	final AudioItem audioItem;

	Audio459910_AssetErrorRunnable(Audio459910 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed first, as in the track info callback.
		activity.removeDialog(3);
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
		activity.showDialog(2);
	}
}
