/*
 * Turns a TrackInfo callback for one item into dialog 2 on an Audio361465 screen. Dialog 3 is
 * closed first. Artist, album and year come from the TrackInfo when it is not null, and title and
 * description always come from the item.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361465_TrackInfoListener implements TrackInfoListener{
	final Audio361465 audio;
	final AudioItem item;
	
	Audio361465_TrackInfoListener(Audio361465 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
			audio.removeDialog(3);
			audio.clearTrackInfo();
			audio.trackInfoTitle = item.title;
			if (track != null) {
				audio.trackInfoArtist = track.artist;
				audio.trackInfoAlbum = track.album;
				audio.trackInfoYear = track.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
	}
}
