/*
 * Receives a TrackInfo result for one fixed item and writes it into an Audio361459 screen's
 * track-info fields. Title and description always come from the AudioItem; only artist, album and
 * year are read from the TrackInfo.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * Closes dialog 3, fills the track-info fields for the item, then shows dialog 2.
 */
final class Audio361459_TrackInfoListener implements TrackInfoListener {
	final Audio361459 activity;
	final AudioItem item;

	Audio361459_TrackInfoListener(Audio361459 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blanked on both paths, so no earlier shoutcast value is shown
		// with this track.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
