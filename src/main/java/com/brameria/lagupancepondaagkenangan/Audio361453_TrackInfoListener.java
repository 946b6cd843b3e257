/*
 * Receives the result of a detailed track info lookup for one item and shows it in the owner's
 * dialog 2. Artist, album and year come from the TrackInfo when it is present and are emptied
 * otherwise. Title and description always come from the item itself.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361453_TrackInfoListener implements TrackInfoListener {
	final Audio361453 owner;
	final AudioItem item;

	Audio361453_TrackInfoListener(Audio361453 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared.
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		// This flag is set before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
