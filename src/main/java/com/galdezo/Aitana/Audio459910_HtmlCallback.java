package com.galdezo.Aitana;

/**
 * Callback for one item's stream fetch. On success, that same item is passed to showStreamInfo
 * along with its stream info.
 */
final class Audio459910$16 implements HtmlFetchTask.Listener {
	final Audio459910 this$0;
	final AudioItem val$audioItem;

	Audio459910$16(Audio459910 audio459910, AudioItem audioItem) {
		this$0 = audio459910;
		val$audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		// Shows the captured item, not whatever is current when the fetch ends.
		this$0.showStreamInfo(val$audioItem, info);
	}

	@Override
	public final void onError(final String message, final int extra) {
		// only the messages of error codes -3 and -1 are kept
		switch (extra) {
		case -3:
		case -1:
			this$0.lastErrorHtml = message;
		}
	}
}
