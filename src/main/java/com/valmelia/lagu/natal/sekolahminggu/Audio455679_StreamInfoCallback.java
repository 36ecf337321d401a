/*
 * Receives the outcome of a stream info lookup for one item: a loaded ShoutcastInfo goes to the
 * activity's showTrackInfo together with that item, and an error may record the failing stream url
 * on the activity.
 */
package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Passes a Shoutcast lookup result for the captured item back to the activity.
 */
final class Audio455679_StreamInfoCallback implements MetadataFetchTask.TrackLoadCallback {
	final Audio455679 activity;
	final AudioItem item;
	
	Audio455679_StreamInfoCallback(Audio455679 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String streamUrl, int errorCode)
	{
		// Only codes -3 and -1 (no usable 7.html) keep the stream url; other failures leave lastBad7HtmlUrl as it was.
		if (errorCode == -3 || errorCode == -1)
			activity.lastBad7HtmlUrl = streamUrl;
	}
}
