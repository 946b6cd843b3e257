/*
 * Shows track info once a lookup reports back: it clears the owner's previous info, takes title
 * and description from the item, and takes artist, album and year from the TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package com.brameria.lagupancepondaagkenangan;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio361473 owner;
	final AudioItem item;

	TrackInfoLoadedListener( Audio361473 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();

		this.owner.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with the artist, album and year fields left blank.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist   = "";
			this.owner.trackInfoAlbum    = "";
			this.owner.trackInfoYear     = "";
		}

		this.owner.trackInfoShoutcast   = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
