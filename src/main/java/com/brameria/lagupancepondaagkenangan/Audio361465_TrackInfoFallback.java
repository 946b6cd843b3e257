/*
 * Runnable that closes dialog 3 and opens dialog 2 on an Audio361465 screen with only the item's
 * title and description. Artist, album, year and shoutcast become empty strings.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361465_TrackInfoFallback implements Runnable {
	final Audio361465 audio;
	final AudioItem item;

	Audio361465_TrackInfoFallback(Audio361465 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
