/*
 * Reports the outcome of a stream info lookup for one item to its activity: success hands the item
 * and ShoutcastInfo to showTrackInfo, and failure may store the stream url in lastBad7HtmlUrl.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455737_StreamInfoCallback implements MetadataFetchTask.TrackLoadCallback {
    final Audio455737 activity;
    final AudioItem item;

    Audio455737_StreamInfoCallback(final Audio455737 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }
    
    /**
     * Only codes -3 and -1 keep the stream url; all other codes are ignored.
     */
    @Override
    public final void onError(final String streamUrl, final int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBad7HtmlUrl = streamUrl;
        }
    }
}
