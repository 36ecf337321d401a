package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Callback that hands loaded info for the captured item back to the activity.
 */
final class Audio455683$16 implements ShoutcastInfoRequest.TrackLoadCallback {
    final Audio455683 activity;
    final AudioItem item;

    Audio455683$16(Audio455683 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(ShoutcastInfo info) {
        Audio455683.access$2900(activity, item, info);
    }

    @Override
    public void onStatus(String html, int status) {
        // Only these two status codes store the HTML in lastMetadataHtml; other codes leave it
        // unchanged.
        if (status == -3 || status == -1) {
            activity.lastMetadataHtml = html;
        }
    }
}
