/*
 * Handles a failed track info lookup for its activity; no info field and not showingTrackInfo is
 * changed, only the dialog and a long toast.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

/**
 * Removes dialog 3, then tells the user the track info could not be obtained.
 */
final class Audio455683_TrackInfoErrorRunnable implements Runnable {
    final Audio455683 activity;

    Audio455683_TrackInfoErrorRunnable(Audio455683 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
