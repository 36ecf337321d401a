/*
 * Runnable holding only its activity, run when track info could not be loaded; unlike the success
 * paths it leaves every info field untouched.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

final class Audio455681_TrackInfoErrorRunnable implements Runnable {
	final Audio455681 activity;
	
	Audio455681_TrackInfoErrorRunnable(Audio455681 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 and tells the user the track info could not be loaded.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
