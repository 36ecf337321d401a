package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Shows track info with only the item's title and description. Every other field is cleared so
 * stale values from an earlier track do not appear.
 */
final class Audio455683$18 implements Runnable {
    final Audio455683 activity;
    final AudioItem item;

    Audio455683$18(Audio455683 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio455683.access$4500(activity);
        Audio455683.access$4700(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio455683.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
