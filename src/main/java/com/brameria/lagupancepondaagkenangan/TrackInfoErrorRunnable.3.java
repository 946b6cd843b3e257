package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in its place.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio361473 owner;
	
	TrackInfoErrorRunnable(Audio361473 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
