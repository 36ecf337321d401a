package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455681$17 implements MetadataListener {
	final Audio455681 this$0;
	final AudioItem val$audioItem;
	
	Audio455681$17(Audio455681 audio455681, AudioItem audioitem) {
		this$0 = audio455681;
		val$audioItem = audioitem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata tm)
	{
		// Dialog 3 is closed and pending state cleared before the fields are filled and dialog 2
		// is shown.
		this$0.removeDialog(3);
		this$0.clearPendingInfo();
		
		this$0.infoTitle = val$audioItem.title;
		
		// A null result still opens dialog 2, with artist, album and year left blank.
		if(tm != null)
		{
			this$0.infoArtist = tm.artist;
			this$0.infoAlbum = tm.album;
			this$0.infoYear = tm.year;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$audioItem.description;
		
		this$0.updateInfoViews();
		
		this$0.showingTrackInfo = true;
		this$0.updateInfoLayout();
		this$0.showDialog(2);
	}
}
