package com.galdezo.Aitana;

import android.widget.Toast;

final class Audio459910$19 implements Runnable {
	final Audio459910 this$0;

	Audio459910$19(Audio459910 audio459910) {
		this$0 = audio459910;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the user is told that track info could not be fetched.
		this$0.removeDialog(3);
		Toast.makeText(this$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
