package com.brameria.lagupancepondaagkenangan;

/**
 * Closes dialog 3 and shows dialog 2 with only the item's title and description. Artist, album and
 * year are left blank.
 */
final class Audio361459$18 implements Runnable {

	final Audio361459 this$0;
	final AudioItem val$item;

	Audio361459$18(Audio361459 audio361459, AudioItem audioitem) {
		this$0 = audio361459;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
