package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455737$18 implements Runnable {
    final Audio455737 outer;
    final AudioItem item;

    Audio455737$18(final Audio455737 audio455737, final AudioItem audioItem) {
        this.outer = audio455737;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // Here the view is prepared before the fields are filled, unlike the metadata path.
        this.outer.prepareTrackInfoView();
        final Audio455737 outer = this.outer;
        final String title = this.item.title;
        outer.trackInfoTitle = title;
        final Audio455737 outer2 = this.outer;
        final String trackInfoArtist = "";
        outer2.trackInfoArtist = trackInfoArtist;
        final Audio455737 outer3 = this.outer;
        final String trackInfoAlbum = "";
        outer3.trackInfoAlbum = trackInfoAlbum;
        final Audio455737 outer4 = this.outer;
        final String trackInfoYear = "";
        outer4.trackInfoYear = trackInfoYear;
        final Audio455737 outer5 = this.outer;
        final String trackInfoShoutcast = "";
        outer5.trackInfoShoutcast = trackInfoShoutcast;
        final Audio455737 outer6 = this.outer;
        final String trackInfoDescription = this.item.description;
        outer6.trackInfoDescription = trackInfoDescription;
        // All fields are set before the text is rebuilt and dialog 2 is shown.
        this.outer.updateTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
