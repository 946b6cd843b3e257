package com.brameria.lagupancepondaagkenangan;

/**
 * A listener for a single item that passes the download result, together with that item, to outer.
 */
final class Audio361454$16 implements AssetInfoLoader.ResultListener {
	final Audio361454 outer;
	final AudioItem item;

	Audio361454$16(Audio361454 outer2, AudioItem audioItem) { outer = outer2; item = audioItem; }
	
	@Override
	public final void onResult(StreamInfo result) {
		outer.fetchTrackInfo(item, result);
	}

	@Override
	public final void onError(String badContentOrUrl, int failedAttempts) {
		// Only failedAttempts of -3 or -1 keep the content in lastBadHtml. Other values are
		// ignored.
		if (failedAttempts == -3 || failedAttempts == -1)
			outer.lastBadHtml = badContentOrUrl;
	}
}
