/*
 * When track metadata arrives, removes dialog 3 and clears the owner's pending lookup. It then
 * fills the owner's track-info fields from the AudioItem and the metadata, refreshes the views and
 * shows dialog 2.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class InfoDialogListener implements MetadataListener {

    final Audio455738 owner;
    final AudioItem item;

    InfoDialogListener(Audio455738 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio455738.clearPendingLookup(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio455738.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio455738.resetTrackInfoScroll(owner);
        owner.showDialog(2);
    }
}
