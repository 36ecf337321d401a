/*
 * Shows the result of a metadata lookup for the captured item in dialog 2: title and description
 * from the item, artist, album and year from the metadata, and an empty Shoutcast field.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455683_TrackMetadataListener implements MetadataListener {
    final Audio455683 activity;
    final AudioItem item;

    Audio455683_TrackMetadataListener(Audio455683 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 goes and pending info is cleared before any field is written.
        activity.removeDialog(3);
        activity.clearPendingInfo();
        activity.trackInfoTitle = item.title;
        // Without metadata, the artist, album and year are cleared to empty strings so that values
        // from a previously shown track do not appear.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateInfoViews();
        activity.showingTrackInfo = true;
        // Here updateInfoLayout follows updateInfoViews, the reverse of the order in the
        // title-only runnable.
        activity.updateInfoLayout();
        // All fields are filled before the dialog is shown, so it reads the new values.
        activity.showDialog(2);
    }
}
