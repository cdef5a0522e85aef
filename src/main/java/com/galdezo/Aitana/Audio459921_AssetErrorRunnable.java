package com.galdezo.Aitana;

final class Audio459921$18 implements Runnable {
	final Audio459921 this$0;
	final AudioItem val$audioItem;

	Audio459921$18(Audio459921 audio459920, AudioItem audioItem) {
		this$0 = audio459920;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed first, as in the track info callback.
		this$0.removeDialog(3);
		this$0.setupTrackInfoDialog();
		this$0.updateTrackInfoDialog();
		this$0.trackInfoTitle = val$audioItem.title;
		// No track info is looked up on this path, so artist, album and year are always blank.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.setupTrackInfoShareIntent();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
