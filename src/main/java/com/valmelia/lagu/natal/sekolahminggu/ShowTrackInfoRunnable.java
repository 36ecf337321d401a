/*
 * Shows track info without metadata: only the item's title and description are filled and every
 * other field is blanked. The dialog is reset before the fields are set rather than after.
 */
package com.valmelia.lagu.natal.sekolahminggu;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio455684 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio455684 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
