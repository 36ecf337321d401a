/*
 * Replaces the activity's track info with the captured item's title and description and then opens
 * dialog 2, after closing dialog 3 and clearing pending info.
 */
package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Shows the item's title and description in dialog 2, with all other info fields cleared.
 */
final class Audio455681_TitleInfoRunnable implements Runnable {
	final Audio455681 activity;
	final AudioItem item;
	
	Audio455681_TitleInfoRunnable(Audio455681 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearPendingInfo();
		activity.updateInfoLayout();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Runs after all six fields are assigned, so the views show this item and not an earlier
		// one.
		activity.updateInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
