package com.brameria.lagupancepondaagkenangan;

/**
 * Receives the stream-info result for one item and passes it to the outer activity.
 */
final class Audio361459$16 implements AssetInfoLoader.ResultListener {

	final Audio361459 this$0;
	final AudioItem val$item;

	Audio361459$16(Audio361459 audio361459, AudioItem audioitem) {
		this$0 = audio361459;
		val$item = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streaminfo) {
		this$0.showTrackInfo(val$item, streaminfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML. Other errors are ignored.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
