package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Reaches the same end state as a null-metadata load. Here, though, showItemDetails runs before
 * the title fields are set.
 */
final class ShowTrackDialogTask implements Runnable {
    final AudioItem item;
    final Audio455676 outer;
    
    ShowTrackDialogTask(Audio455676 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.markDialogRemoved();
        this.outer.showItemDetails();
        // All track fields are blanked, so no metadata from an earlier item remains.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.clearAlbumArt();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
