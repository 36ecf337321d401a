package com.valmelia.lagu.natal.sekolahminggu;

final class AudioTrackLoadCallback implements MetadataFetchTask.TrackLoadCallback {

	final Audio455684 audio;
	final AudioItem item;

	AudioTrackLoadCallback(Audio455684 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		audio.onTrackInfoLoaded(item, shoutcastInfo);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only codes -3 and -1 keep the stream url in lastBad7HtmlUrl; other errors are
		// dropped.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBad7HtmlUrl = streamUrl;
		}
	}

}
