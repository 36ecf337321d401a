package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Shows the item's title and description in dialog 2, with all other info fields cleared.
 */
final class Audio455681$18 implements Runnable {
	final Audio455681 this$0;
	final AudioItem val$audioItem;
	
	Audio455681$18(Audio455681 audio455681, AudioItem audioitem) {
		this$0 = audio455681;
		val$audioItem = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearPendingInfo();
		this$0.updateInfoLayout();
		
		this$0.infoTitle = val$audioItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$audioItem.description;
		
		this$0.updateInfoViews();

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
