/*
 * Receives the result of a metadata lookup for the captured item and shows it in dialog 2: title
 * and description come from the item, artist, album and year from the metadata, and the Shoutcast
 * field is always emptied.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class Audio455679_TrackMetadataListener implements MetadataListener {
	final Audio455679 activity;
	final AudioItem item;
	
	Audio455679_TrackMetadataListener(Audio455679 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// Dialog 3 is closed and pending state cleared before the fields are filled and dialog 2
		// is shown.
		activity.removeDialog(3);
		activity.clearPendingInfo();
		
		activity.trackInfoTitle = item.title;
		
		// A null result still opens dialog 2, with artist, album and year left blank.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// updateInfoViews reads the fields, so it must follow the assignments above;
		// updateInfoLayout comes after it here, while the title-only runnable calls it first.
		activity.updateInfoViews();
		
		activity.showingTrackInfo = true;
		activity.updateInfoLayout();
		activity.showDialog(2);
	}
}
