/*
 * Runnable that shows only the captured item's title and description as track info in dialog 2,
 * clearing artist, album, year and Shoutcast so an earlier track's values do not remain.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455737_TitleInfoRunnable implements Runnable {
    final Audio455737 activity;
    final AudioItem item;

    Audio455737_TitleInfoRunnable(final Audio455737 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is closed and the old track info cleared before any new value is written.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Here the view is prepared before the fields are filled, unlike the metadata path.
        this.activity.prepareTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are set before the text is rebuilt and dialog 2 is shown.
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
