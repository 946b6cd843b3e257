package com.brameria.lagupancepondaagkenangan;

final class Audio361469$16 implements AssetInfoLoader.ResultListener {
	final Audio361469 outer; final AudioItem item;

	Audio361469$16(Audio361469 audio361469, AudioItem audioitem) {
		outer = audio361469;
		item = audioitem;
	}

	@Override
	public final void onResult( StreamInfo streamInfo2) {
		// Shows the loaded stream info for the item captured at construction.
		outer.showTrackInfo( item, streamInfo2);
	}

	@Override
	public final void onError( String s, int i) {
		// Only codes -3 and -1 keep the text. Other codes are ignored.
		if( i == -3 || i == -1) outer.lastBadHtml = s;
	}
}
