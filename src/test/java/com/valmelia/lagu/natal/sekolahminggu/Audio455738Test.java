/*
 * Drives the Audio455738 screen through ScreenHost. The test saves a playlist file built from the
 * screen's track resources and marks the screen's playlist manager as LOADING in its preferences.
 * It then opens the screen asking it to auto-play track 1, starts the manager's load and waits
 * until that track plays. The try-with-resources closes the host whether the test passes or fails.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What Audio455738 does apart from the shared ScreenTest: the track its launch names plays once a
 * playlist the manager was still loading arrives, while the player is stopped.
 */
@RunWith( RobolectricTestRunner.class )
public class Audio455738Test {
	@Test
	public void playsTheLaunchedTrackOfAPlaylistThatArrivesLate() throws Exception {
		try ( ScreenHost host = new ScreenHost( "Audio455738" ) ) {
			String file = "Audio455738_playlist.json";
			Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander( Audio455738.class.getName(), null ).addTracks( host.app,
					R.array.Audio455738_track_files, R.array.Audio455738_track_titles, R.array.Audio455738_track_descriptions, R.array.Audio455738_track_types );
			saved.folder = host.folder;
			new Playlist.PlaylistLoader( saved.build() ).save( host.app, file );
			// The manager is still loading: the screen meets the stopped player before it has a list.
			host.app.getSharedPreferences( ScreenHost.PACKAGE + ".Audio455738.PlaylistManager", Context.MODE_PRIVATE ).edit().putString( "STATUS", "LOADING" ).commit();
			host.open( new Intent().putExtra( "AutoPlayTrack", 1 ) );
			// The screen must not start playback before a playlist exists.
			assertFalse( host.audioService.isPlaying() );
			host.app.startService( Audio455738_PlaylistManager.createLoadIntent( host.app, file ) );
			host.waitFor( "the launched track to play", host.audioService::isPlaying );
			// Index 1 is the track that the AutoPlayTrack extra named.
			assertEquals( 1, host.audioService.getPlaylist().getCurrentIndex() );
		}
	}
}
