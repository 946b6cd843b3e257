/*
 * Passes AssetInfoLoader results for one captured item to showTrackInfo on an Audio361469 screen.
 * For two codes, errors update lastBadHtml with the first onError argument; otherwise they do
 * nothing.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361469_StreamInfoListener implements AssetInfoLoader.ResultListener {
	final Audio361469 outer; final AudioItem item;

	Audio361469_StreamInfoListener(Audio361469 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult( StreamInfo streamInfo) {
		// Shows the loaded stream info for the item captured at construction.
		outer.showTrackInfo( item, streamInfo);
	}

	@Override
	public final void onError( String url, int code) {
		// Only codes -3 and -1 keep the text. Other codes are ignored.
		if( code == -3 || code == -1) outer.lastBadHtml = url;
	}
}
