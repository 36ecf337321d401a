/*
 * Receives a MetadataFetchTask result: Shoutcast info goes to the owner's showTrackInfo with the
 * AudioItem, and errors may record the stream URL.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class TrackInfoLoadListener implements MetadataFetchTask.TrackLoadCallback {

    final Audio455738 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio455738 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String streamUrl, int responseCode) {
        // Only response codes -3 and -1 store the URL in lastTrackInfoUrl; any other code leaves
        // it unchanged.
        if (responseCode == -3 || responseCode == -1)
            owner.lastTrackInfoUrl = streamUrl;
    }
}
