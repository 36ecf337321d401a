/*
 * Fills the track info fields of Audio455684 once metadata for an item arrives, then removes
 * dialog 3 and shows dialog 2. When the metadata is null, artist, album and year are blanked,
 * while the item's own title and description are still used.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class AudioMetadataListener implements MetadataListener {

	final Audio455684 audio;
	final AudioItem item;

	AudioMetadataListener(Audio455684 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
    	audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}
	
}
