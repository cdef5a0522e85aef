package com.galdezo.Aitana;

final class Audio459910$17 implements TrackInfoListener {
	final Audio459910 this$0;
	final AudioItem val$audioItem;

	Audio459910$17(Audio459910 audio459910, AudioItem audioItem) {
		this$0 = audio459910;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 is rebuilt and shown with this track's details.
		this$0.removeDialog(3);
		this$0.setupTrackInfoDialog();

		this$0.trackInfoTitle = val$audioItem.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, the fields are blanked so an earlier track's artist, album and
			// year don't linger.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;

		this$0.setupTrackInfoShareIntent();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoDialog();
		this$0.showDialog(2);
	}
}
