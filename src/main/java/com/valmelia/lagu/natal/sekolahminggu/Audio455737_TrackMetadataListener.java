/*
 * Receives the metadata lookup result for the captured item and shows it as track info in dialog
 * 2, using this activity's clearTrackInfo, updateTrackInfoText and prepareTrackInfoView where the
 * other activities use clearPendingInfo, updateInfoViews and updateInfoLayout.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455737_TrackMetadataListener implements MetadataListener {
    final Audio455737 activity;
    final AudioItem item;

    Audio455737_TrackMetadataListener(final Audio455737 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Title and description always come from the item. Artist, album and year come from the
     * metadata, or become empty strings when none arrived.
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        // Dialog 3 is closed and the old track info cleared before the new fields are assigned.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared on every path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field is assigned before updateTrackInfoText() runs and before dialog 2 is shown.
        this.activity.updateTrackInfoText();
        this.activity.showingTrackInfo = true;
        // prepareTrackInfoView comes after the text update here, while the title-only runnable
        // calls it first.
        this.activity.prepareTrackInfoView();
        this.activity.showDialog(2);
    }
}
