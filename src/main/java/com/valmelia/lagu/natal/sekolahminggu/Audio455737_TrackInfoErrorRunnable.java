/*
 * Runnable for a failed track info lookup: it touches no info field, only closing dialog 3 and
 * showing a long toast with the unable_to_get_track_info message.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

final class Audio455737_TrackInfoErrorRunnable implements Runnable {
    final Audio455737 activity;

    Audio455737_TrackInfoErrorRunnable(final Audio455737 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
