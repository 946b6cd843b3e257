/*
 * Runnable that carries one item to outer for when a track's details cannot be read. Running it
 * resets outer's lookup state through clearTrackInfo and rewrites every trackInfo field, so
 * nothing from an earlier track remains when dialog 2 opens.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361454_TrackInfoFallback implements Runnable {
	 final Audio361454 outer;
	 final AudioItem item;
	 
	 Audio361454_TrackInfoFallback(Audio361454 outer, AudioItem audioItem) { this.outer = outer; item = audioItem; }
	 
	/** Shows the track info dialog with only the item's own title and description. */
	@Override
	public final void run() {
		// Same result as the track info listener with no trackInfo. Every extra field is emptied,
		// so only the title and description remain.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;		
		outer.showDialog(2);
	}
}
