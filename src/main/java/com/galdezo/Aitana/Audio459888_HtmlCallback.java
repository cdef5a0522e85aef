package com.galdezo.Aitana;

/**
 * Result callback for one HTML fetch made for audioItem.
 */
final class Audio459888$16 implements HtmlFetchTask.Listener {

    final AudioItem audioItem;

    final Audio459888 this$0;

    Audio459888$16(Audio459888 paramAudio459888, AudioItem audioitem) {
        this$0 = paramAudio459888;
        audioItem = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        this$0.showTrackInfoAndDialog(audioItem, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml; all other error codes are dropped.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }

    }

}
