/*
 * Bridges a stream info lookup to the activity: success passes the captured item and the
 * ShoutcastInfo on, and an error may record the failing stream url on the activity.
 */
package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Callback that hands loaded info for the captured item back to the activity.
 */
final class Audio455683_StreamInfoCallback implements MetadataFetchTask.TrackLoadCallback {
    final Audio455683 activity;
    final AudioItem item;

    Audio455683_StreamInfoCallback(Audio455683 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(ShoutcastInfo info) {
        // Unlike the other activities' callbacks, this one hands the result to loadTrackInfo.
        activity.loadTrackInfo(item, info);
    }

    @Override
    public void onError(String streamUrl, int status) {
        // Only these two status codes store the stream url in lastBad7HtmlUrl; other codes leave it
        // unchanged.
        if (status == -3 || status == -1) {
            activity.lastBad7HtmlUrl = streamUrl;
        }
    }
}
