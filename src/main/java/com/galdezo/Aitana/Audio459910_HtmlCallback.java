/*
 * Listener for an HtmlFetchTask started for one audio item. A failure shows nothing to the user
 * here; it only updates lastFailedUrl.
 */
package com.galdezo.Aitana;

/**
 * Callback for one item's stream fetch. On success, that same item is passed to showStreamInfo
 * along with its stream info.
 */
final class Audio459910_HtmlCallback implements HtmlFetchTask.Listener {
	final Audio459910 activity;
	final AudioItem audioItem;

	Audio459910_HtmlCallback(Audio459910 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		// Shows the captured item, not whatever is current when the fetch ends.
		activity.showStreamInfo(audioItem, info);
	}

	@Override
	public final void onError(final String url, final int code) {
		// only the urls of these two error codes are kept
		switch (code) {
		// Both cases share one assignment by falling through; any other code leaves lastFailedUrl
		// as it was.
		case HtmlFetchTask.ERROR_NOT_STATUS_LINE:
		case HtmlFetchTask.ERROR_FETCH:
			// A later failure overwrites this, so only the most recent url is kept.
			activity.lastFailedUrl = url;
		}
	}
}
