/*
 * Runnable bound to one screen and one item. Each run calls clearTrackInfo first, then overwrites
 * all six track-info strings and raises showingTrackInfo before showDialog(2), so the dialog opens
 * with this item's values.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * Closes dialog 3 and shows dialog 2 with only the item's title and description. Artist, album and
 * year are left blank.
 */
final class Audio361459_TrackInfoFallback implements Runnable {

	final Audio361459 activity;
	final AudioItem item;

	Audio361459_TrackInfoFallback(Audio361459 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
