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
        this.outer.itemTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackExtra = "";
        this.outer.itemSubtitle = this.item.subtitle;
        this.outer.clearAlbumArt();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
