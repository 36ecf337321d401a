package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455737$17 implements MetadataListener {
    final Audio455737 outer;
    final AudioItem item;

    Audio455737$17(final Audio455737 audio455737, final AudioItem audioItem) {
        this.outer = audio455737;
        this.item = audioItem;
    }
    
    /**
     * Title and description always come from the item. Artist, album and year come from the
     * metadata, or become empty strings when none arrived.
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        final Audio455737 outer = this.outer;
        final String title = this.item.title;
        outer.trackInfoTitle = title;
        if (trackMetadata != null) {
            final Audio455737 outer2 = this.outer;
            final String artist = trackMetadata.artist;
            outer2.trackInfoArtist = artist;
            final Audio455737 outer3 = this.outer;
            final String album = trackMetadata.album;
            outer3.trackInfoAlbum = album;
            final Audio455737 outer4 = this.outer;
            final String year = trackMetadata.year;
            outer4.trackInfoYear = year;
        }
        else {
            final Audio455737 outer5 = this.outer;
            final String trackInfoArtist = "";
            outer5.trackInfoArtist = trackInfoArtist;
            final Audio455737 outer6 = this.outer;
            final String trackInfoAlbum = "";
            outer6.trackInfoAlbum = trackInfoAlbum;
            final Audio455737 outer7 = this.outer;
            final String trackInfoYear = "";
            outer7.trackInfoYear = trackInfoYear;
        }
        final Audio455737 outer8 = this.outer;
        // Cleared on every path.
        final String trackInfoShoutcast = "";
        outer8.trackInfoShoutcast = trackInfoShoutcast;
        final Audio455737 outer9 = this.outer;
        final String trackInfoDescription = this.item.description;
        outer9.trackInfoDescription = trackInfoDescription;
        // Every field is assigned before updateTrackInfoText() runs and before dialog 2 is shown.
        this.outer.updateTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoView();
        this.outer.showDialog(2);
    }
}
