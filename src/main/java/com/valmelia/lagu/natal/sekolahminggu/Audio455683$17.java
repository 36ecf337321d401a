package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455683$17 implements MetadataListener {
    final Audio455683 activity;
    final AudioItem item;

    Audio455683$17(Audio455683 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio455683.access$4500(activity);
        activity.infoTitle = item.title;
        // Without metadata, the artist, album and year are cleared to empty strings so that values
        // from a previously shown track do not appear.
        if (metadata != null) {
            activity.infoArtist = metadata.artist;
            activity.infoAlbum = metadata.album;
            activity.infoYear = metadata.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio455683.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio455683.access$4700(activity);
        // All fields are filled before the dialog is shown, so it reads the new values.
        activity.showDialog(2);
    }
}
