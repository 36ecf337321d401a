package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

final class Audio455737$19 implements Runnable {
    final Audio455737 outer;

    Audio455737$19(final Audio455737 audio455737) {
        this.outer = audio455737;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast. The duration value 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
