package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Fills the owner's track fields from loaded metadata. Dialog 3 is closed before dialog 2 opens.
 */
final class TrackInfoCallback implements MetadataListener {
    final Audio455676 this$0;
    final AudioItem val$item;
    
    TrackInfoCallback(Audio455676 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata  trackMetadata) {
    	this$0.removeDialog(3);
        this$0.markDialogRemoved();
        this$0.trackInfoTitle = val$item.title;
        
        // With null metadata the fields are set to empty strings rather than null, so the details
        // show blanks.
        if ( trackMetadata != null )
        {
          this$0.trackInfoArtist = trackMetadata.artist;
          this$0.trackInfoAlbum = trackMetadata.album;
          this$0.trackInfoYear = trackMetadata.year;
        }
        else
        {
          this$0.trackInfoArtist = "";
          this$0.trackInfoAlbum = "";
          this$0.trackInfoYear = "";
        }
        
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.clearAlbumArt();
        // Set before the details and dialog 2 are shown.
        this$0.showingTrackInfo = true;
        this$0.showItemDetails();
        this$0.showDialog(2);
    }
}
