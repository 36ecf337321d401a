package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Shows the item's title and description in dialog 2, with all other info fields cleared.
 */
final class Audio455679$18 implements Runnable {
	final Audio455679 this$0;
	final AudioItem val$ai;
	
	Audio455679$18(Audio455679 audio455679, AudioItem audioitem) {
		this$0 = audio455679;
		val$ai = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearPendingInfo();
		this$0.updateInfoLayout();
		
		this$0.trackInfoTitle = val$ai.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		
		this$0.updateInfoViews();
		
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
