package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455679$19 implements Runnable {
	final Audio455679 this$0;
	
	Audio455679$19(Audio455679 audio455679) {
		this$0 = audio455679;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and tells the user the track info could not be loaded.
		this$0.removeDialog(3);
		android.widget.Toast
		.makeText(this$0, R.string.unable_to_get_track_info,
				  android.widget.Toast.LENGTH_LONG)
		.show();
	}
}
