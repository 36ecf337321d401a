package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Reaches the same end state as a null-metadata load. Here, though, updateInfoLayout runs before
 * the title fields are set.
 */
final class ShowTrackDialogTask implements Runnable {
    final AudioItem item;
    final Audio455676 activity;
    
    ShowTrackDialogTask(Audio455676 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearPendingInfo();
        this.activity.updateInfoLayout();
        // All track fields are blanked, so no metadata from an earlier item remains.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
