/*
 * Receives the outcome of a stream info load for one playlist item and hands a successful result,
 * paired with that item, to owner.showTrackInfo so the owner can display it.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361453_StreamInfoListener implements AssetInfoLoader.ResultListener {
	final Audio361453 owner;
	final AudioItem item;

	Audio361453_StreamInfoListener(Audio361453 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String metadataUrl, int status) {
		// Only statuses -3 and -1 record the URL. Other statuses leave the previous value in
		// place.
		if(status == -3 || status == -1) {
			owner.lastBadHtml = metadataUrl;
		}
	}
}
