/*
 * Runnable that opens the owner's dialog 2 with only the item's own title and description, for
 * when no detailed track info can be read. It removes dialog 3 and calls clearTrackInfo before it
 * fills the fields.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361453_TrackInfoFallback implements Runnable {
	final Audio361453 owner;
	final AudioItem item;

	Audio361453_TrackInfoFallback(Audio361453 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();

		// These are the same fields as the info callback, but there are no track details, so
		// everything except the title and description is blank.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
