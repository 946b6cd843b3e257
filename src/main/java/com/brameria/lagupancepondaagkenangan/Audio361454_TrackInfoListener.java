/*
 * Delivers a TrackInfo result for one item to outer's track info dialog. The listener rewrites
 * every trackInfo field on outer, taking title and description from the item and artist, album and
 * year from the result. It then marks the dialog as showing and opens it.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361454_TrackInfoListener implements TrackInfoListener {
	final Audio361454 outer;
	final AudioItem item;
	
	Audio361454_TrackInfoListener(Audio361454 outer, AudioItem audioItem) { this.outer = outer; item = audioItem; }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This is always cleared, whether or not trackInfo is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;		
		outer.showDialog(2);
	}
}
