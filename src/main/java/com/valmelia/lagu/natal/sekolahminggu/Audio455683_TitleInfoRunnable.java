/*
 * Builds a title-only track info display for the captured item and opens dialog 2.
 */
package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Shows track info with only the item's title and description. Every other field is cleared so
 * stale values from an earlier track do not appear.
 */
final class Audio455683_TitleInfoRunnable implements Runnable {
    final Audio455683 activity;
    final AudioItem item;

    Audio455683_TitleInfoRunnable(Audio455683 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is closed and pending info cleared before any field is written.
        activity.removeDialog(3);
        activity.clearPendingInfo();
        activity.updateInfoLayout();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Must follow all six assignments so the views show this item; showingTrackInfo is then
        // set before dialog 2 opens.
        activity.updateInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
