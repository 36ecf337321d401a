/*
 * Removes dialog 3 from its Audio455738 owner, then shows a long toast with the
 * unable_to_get_track_info string, using the owner as the toast's context.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

    final Audio455738 owner;

    ErrorToastRunnable(Audio455738 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
