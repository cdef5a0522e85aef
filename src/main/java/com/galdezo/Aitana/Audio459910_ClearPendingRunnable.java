/*
 * Failure end of a track info request: a Runnable that closes a dialog and shows a long Toast, so
 * it must be run on the main thread.
 */
package com.galdezo.Aitana;

import android.widget.Toast;

final class Audio459910_ClearPendingRunnable implements Runnable {
	final Audio459910 activity;

	Audio459910_ClearPendingRunnable(Audio459910 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the user is told that track info could not be fetched.
		activity.removeDialog(3);
		// The message comes from a string resource, so it follows the device language.
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
