package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Passes a Shoutcast lookup result for the captured item back to the activity.
 */
final class Audio455681$16 implements MetadataFetchTask.TrackLoadCallback {
	final Audio455681 this$0;
	final AudioItem val$audioItem;
	
	Audio455681$16(Audio455681 audio455681, AudioItem audioitem) {
		this$0 = audio455681;
		val$audioItem = audioitem;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo s)
	{
		this$0.showTrackInfo(val$audioItem, s);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 store the HTML; other failures leave lastMetadataHtml as it was.
		if(errorCode == -3 || errorCode == -1)
		{
			this$0.lastMetadataHtml = html;
		}
	}
}
