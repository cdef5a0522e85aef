package com.galdezo.Aitana;

/**
 * Opens the track-info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Audio459888$18 implements Runnable {

    final AudioItem audioItem;

    final Audio459888 this$0;

    Audio459888$18(Audio459888 paramAudio459888, AudioItem audioitem) {
        this$0 = paramAudio459888;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.setupTrackInfoDialog();
        this$0.updateTrackInfoDialog();
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoAlbum = this$0.trackInfoArtist = this$0.trackInfoYear = this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.setupTrackInfoShareIntent();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
