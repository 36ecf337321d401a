package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455679$17 implements MetadataListener {
	final Audio455679 this$0;
	final AudioItem val$ai;
	
	Audio455679$17(Audio455679 audio455679, AudioItem audioitem) {
		this$0 = audio455679;
		val$ai = audioitem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata tm)
	{
		// Dialog 3 is closed and pending state cleared before the fields are filled and dialog 2
		// is shown.
		this$0.removeDialog(3);
		this$0.clearPendingInfo();
		
		this$0.trackInfoTitle = val$ai.title;
		
		// A null result still opens dialog 2, with artist, album and year left blank.
		if (tm != null) {
			this$0.trackInfoArtist = tm.artist;
			this$0.trackInfoAlbum = tm.album;
			this$0.trackInfoYear = tm.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		
		this$0.updateInfoViews();
		
		this$0.showingTrackInfo = true;
		this$0.updateInfoLayout();
		this$0.showDialog(2);
	}
}
