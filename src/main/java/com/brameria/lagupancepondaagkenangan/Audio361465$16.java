package com.brameria.lagupancepondaagkenangan;

/**
 * Download listener for one item. A completed result is passed to access$2900 with that item.
 */
final class Audio361465$16 implements MetadataLoadTask.DownloadListener {
	final Audio361465 audio;
	final AudioItem item;

	Audio361465$16(Audio361465 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio361465.access$2900(audio, item, result);
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {
		// Only error codes -3 and -1 record the url in lastBadHtml. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
