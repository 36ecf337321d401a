/*
 * Removes dialog 3 and shows dialog 2 with only the AudioItem's title and description. Artist,
 * album, year and Shoutcast fields are blanked after clearing the pending lookup.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class InfoDialogRunnable implements Runnable {
    final Audio455738 owner;
    final AudioItem item;

    InfoDialogRunnable(Audio455738 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio455738.clearPendingLookup(owner);
        // The scroll is reset before the views are refreshed here, whereas InfoDialogListener
        // resets it afterwards.
        Audio455738.resetTrackInfoScroll(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio455738.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
