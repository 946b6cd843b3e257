/*
 * Shows track info built from the audio item alone: it clears the owner's previous info, sets
 * title and description, blanks every other field, then swaps dialog 3 for dialog 2.
 */
package com.brameria.lagupancepondaagkenangan;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio361473 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio361473 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();

		this.owner.trackInfoTitle       = this.item.title;
		this.owner.trackInfoArtist      = "";
		this.owner.trackInfoAlbum       = "";
		this.owner.trackInfoYear        = "";
		this.owner.trackInfoShoutcast   = "";
		this.owner.trackInfoDescription = this.item.description;
		// The flag is set before showDialog, so the owner treats track info as visible.
		this.owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
