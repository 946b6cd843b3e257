package com.brameria.lagupancepondaagkenangan;

/**
 * Closes dialog 3, fills the track-info fields for the item, then shows dialog 2.
 */
final class Audio361459$17 implements TrackInfoListener {
	final Audio361459 this$0;
	final AudioItem val$item;

	Audio361459$17(Audio361459 audio361459, AudioItem audioitem) {
		this$0 = audio361459;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
