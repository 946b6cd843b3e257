package com.brameria.lagupancepondaagkenangan;

final class Audio361465$17 implements TrackInfoListener{
	final Audio361465 audio;
	final AudioItem item;
	
	Audio361465$17(Audio361465 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
			audio.removeDialog(3);
			Audio361465.access$4500(audio);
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
			Audio361465.access$4300(audio);
			audio.showingTrackInfo = true;
			Audio361465.access$4700(audio);
			audio.showDialog(2);
	}
}
