package com.galdezo.Aitana;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class Audio459888$19
        implements Runnable {

    final Audio459888 this$0;

    Audio459888$19(Audio459888 paramAudio459888) {
        this$0 = paramAudio459888;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(
                this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
