/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio455684 audio;

	TrackInfoErrorRunnable(Audio455684 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
