package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

final class Audio455681$19 implements Runnable {
	final Audio455681 this$0;
	
	Audio455681$19(Audio455681 audio455681) {
		this$0 = audio455681;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 and tells the user the track info could not be loaded.
		this$0.removeDialog(3);
		Toast.makeText(
				this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
			 )
			 .show();		
	}
}
