/*
 * Callback pair for a stream info load of one item. Success forwards the StreamInfo with the item
 * to outer.fetchTrackInfo, while an error can only record the failing string in outer.lastBadHtml
 * and never shows anything to the user.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * A listener for a single item that passes the download result, together with that item, to outer.
 */
final class Audio361454_StreamInfoListener implements AssetInfoLoader.ResultListener {
	final Audio361454 outer;
	final AudioItem item;

	Audio361454_StreamInfoListener(Audio361454 outer, AudioItem audioItem) { this.outer = outer; item = audioItem; }
	
	@Override
	public final void onResult(StreamInfo result) {
		outer.fetchTrackInfo(item, result);
	}

	@Override
	public final void onError(String badContentOrUrl, int code) {
		// Only codes -3 and -1 keep the content in lastBadHtml. Other values are ignored.
		if (code == -3 || code == -1)
			outer.lastBadHtml = badContentOrUrl;
	}
}
