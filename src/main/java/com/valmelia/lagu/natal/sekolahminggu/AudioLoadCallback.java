/*
 * Passes the results of a metadata fetch for one AudioItem to the Audio455676 activity: loaded
 * info goes to loadTrackInfo with the bound item, and some error codes record the failing stream
 * url.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class AudioLoadCallback implements MetadataFetchTask.TrackLoadCallback {
    final Audio455676 activity;
    final AudioItem item;
    
    AudioLoadCallback(Audio455676 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
         activity.loadTrackInfo(this.item, info);
    }
    
    @Override
    public final void onError(String streamUrl, int code) {
         // Only codes -3 and -1 keep the stream url. Other codes are dropped silently.
         if(-3 == code || -1 == code) {
              activity.lastBad7HtmlUrl = streamUrl;
         }
    }
}
