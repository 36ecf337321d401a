package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Passes a Shoutcast lookup result for the captured item back to the activity.
 */
final class Audio455679$16 implements MetadataFetchTask.TrackLoadCallback {
	final Audio455679 this$0;
	final AudioItem val$ai;
	
	Audio455679$16(Audio455679 audio455679, AudioItem audioitem) {
		this$0 = audio455679;
		val$ai = audioitem;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo s)
	{
		this$0.showTrackInfo(val$ai, s);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the HTML; other failures leave lastBadHtml as it was.
		if (errorCode == -3 || errorCode == -1)
			this$0.lastBadHtml = html;
	}
}
