package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The owner itself is the Context that Toast needs.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio455676 this$0;
    
    TrackInfoErrorTask(Audio455676 audio) {
        super();
        this.this$0 = audio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, com.valmelia.lagu.natal.sekolahminggu.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
