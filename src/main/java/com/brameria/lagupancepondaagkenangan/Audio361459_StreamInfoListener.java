/*
 * Adapts an AssetInfoLoader.ResultListener to one Audio361459 screen. The item is fixed at
 * construction, and a result is forwarded with it to showTrackInfo. An error reaches the screen
 * only as text stored in lastBadHtml.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * Receives the stream-info result for one item and passes it to the outer activity.
 */
final class Audio361459_StreamInfoListener implements AssetInfoLoader.ResultListener {

	final Audio361459 activity;
	final AudioItem item;

	Audio361459_StreamInfoListener(Audio361459 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streaminfo) {
		activity.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML. Other errors are ignored.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = html;
		}
	}
}
