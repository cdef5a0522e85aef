/*
 * Failure end of a track info request: a Runnable that closes the progress dialog and shows a long
 * Toast, so it must be run on the main thread.
 */
package com.galdezo.Aitana;

import android.widget.Toast;

final class Audio459921_ClearPendingRunnable implements Runnable {
	final Audio459921 activity;

	Audio459921_ClearPendingRunnable(Audio459921 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is closed before the user is told that track info could not be
		// fetched.
		activity.removeDialog(Audio459921.DIALOG_TRACK_INFO_PROGRESS);
		// The message comes from a string resource, so it follows the device language.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
