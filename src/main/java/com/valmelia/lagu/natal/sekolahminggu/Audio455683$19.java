package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

/**
 * Removes dialog 3, then tells the user the track info could not be obtained.
 */
final class Audio455683$19 implements Runnable {
    final Audio455683 activity;

    Audio455683$19(Audio455683 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
