package com.brameria.lagupancepondaagkenangan;

/**
 * Passes download results to the owner and keeps the HTML of some errors.
 */
final class TrackInfoDownloadListener implements DownloadUtility.DownloadListener
{
	final Audio361473 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio361473 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result)
	{
		this.owner.onTrackInfoLoaded(this.item, result);
	}

	@Override
	public final void onDownloadError(String html, int errorCode)
	{
		// Only these two codes store the HTML. Every other error is ignored.
		if( errorCode == -3 || errorCode == -1 )
		{
			this.owner.lastBadHtml = html;
		}
	}
}
