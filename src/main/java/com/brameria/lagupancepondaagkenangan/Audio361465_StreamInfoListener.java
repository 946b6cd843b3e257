/*
 * Connects an AssetInfoLoader to an Audio361465 screen for one item fixed at construction. Results
 * are passed on with that item. Errors change nothing but lastBadHtml, which receives the first
 * onError argument.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * Download listener for one item. A completed result is passed to onTrackInfoReady with that item.
 */
final class Audio361465_StreamInfoListener implements AssetInfoLoader.ResultListener {
	final Audio361465 audio;
	final AudioItem item;

	Audio361465_StreamInfoListener(Audio361465 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo result) {
		audio.onTrackInfoReady(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the url in lastBadHtml. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
