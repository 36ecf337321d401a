/*
 * Runnable for the activity that removes dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio455676 activity;
    
    TrackInfoErrorTask(Audio455676 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
