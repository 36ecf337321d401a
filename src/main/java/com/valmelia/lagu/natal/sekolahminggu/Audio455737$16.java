package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455737$16 implements MetadataFetchTask.TrackLoadCallback {
    final Audio455737 outer;
    final AudioItem item;

    Audio455737$16(final Audio455737 audio455737, final AudioItem audioItem) {
        this.outer = audio455737;
        this.item = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(final ShoutcastInfo streamMetadata) {
        this.outer.showTrackInfo(this.item, streamMetadata);
    }
    
    /**
     * Only codes -3 and -1 keep the HTML; all other codes are ignored.
     */
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }
}
