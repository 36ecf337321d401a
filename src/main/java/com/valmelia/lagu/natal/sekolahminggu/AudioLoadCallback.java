package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Forwards stream info for one item to the owning screen.
 */
final class AudioLoadCallback implements MetadataFetchTask.TrackLoadCallback {
    final Audio455676 this$0;
    final AudioItem val$item;
    
    AudioLoadCallback(Audio455676 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
         this$0.loadTrackInfo(this.val$item, info);
    }
    
    @Override
    public final void onError(String message, int code) {
         // Only codes -3 and -1 keep the message. Other codes are dropped silently.
         if(-3 == code || -1 == code) {
              this$0.lastBadHtml = message;
         }
    }
}
