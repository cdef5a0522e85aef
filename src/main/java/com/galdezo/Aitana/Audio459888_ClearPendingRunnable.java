/*
 * Failure end of a track info request: a Runnable that works with a dialog and a Toast, so it must
 * be run on the main thread.
 */
package com.galdezo.Aitana;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info could be fetched.
 */
final class Audio459888_ClearPendingRunnable
        implements Runnable {

    final Audio459888 activity;

    Audio459888_ClearPendingRunnable(Audio459888 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog also drops the activity's saved instance of that dialog, so a later
        // showDialog builds it afresh.
        activity.removeDialog(Audio459888.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(
                activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
