package com.galdezo.Aitana;

/**
 * Track-info callback for one audio item. It fills the trackInfo fields and then opens dialog 2.
 */
final class Audio459888$17
        implements TrackInfoListener {

    final AudioItem audioItem;

    final Audio459888 this$0;

    Audio459888$17(Audio459888 paramAudio459888, AudioItem audioitem) {
        this$0 = paramAudio459888;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.setupTrackInfoDialog();
        this$0.trackInfoTitle = audioItem.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // A null result still opens the dialog, with artist, album and year blanked so no
            // earlier track's values remain.
            this$0.trackInfoAlbum = this$0.trackInfoArtist = this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.setupTrackInfoShareIntent();
        // All fields are assigned before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoDialog();
        this$0.showDialog(2);
    }

}
