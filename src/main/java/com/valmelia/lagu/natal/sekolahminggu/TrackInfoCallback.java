/*
 * Fills the activity's track info fields for one item when metadata arrives, then shows dialog 2.
 * Title and description always come from the item; artist, album and year come from the metadata,
 * or are empty strings when it is null.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class TrackInfoCallback implements MetadataListener {
    final Audio455676 activity;
    final AudioItem item;
    
    TrackInfoCallback(Audio455676 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata  trackMetadata) {
    	activity.removeDialog(3);
        activity.clearPendingInfo();
        activity.trackInfoTitle = item.title;
        
        if ( trackMetadata != null )
        {
          activity.trackInfoArtist = trackMetadata.artist;
          activity.trackInfoAlbum = trackMetadata.album;
          activity.trackInfoYear = trackMetadata.year;
        }
        else
        {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateInfoViews();
        activity.showingTrackInfo = true;
        // This runs after the fields and views are set and showingTrackInfo is true.
        activity.updateInfoLayout();
        activity.showDialog(2);
    }
}
