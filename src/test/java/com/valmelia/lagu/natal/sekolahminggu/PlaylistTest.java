/*
 * Tests the Playlist model on its own. It checks how next and previous move the current index
 * under each repeat mode, and that a save followed by a load brings back every field and the
 * shuffled play order. It also checks that a cancelled save throws and leaves no file behind. The
 * helper builds playlists of asset tracks, so each test picks its own size.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model: play order rules, building from track arrays and the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Robolectric's application gives save and load a real private files directory, and
	 * getFileStreamPath resolves bare names inside it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a playlist of size asset tracks that reuses each file name as its title: size 3 gives
	 * song0.mp3, song1.mp3 and song2.mp3 at indexes 0 to 2.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "song" + i + ".mp3";
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("Screen", "Title").addTracks(files, files, types.clone(), types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatRules() {
		// A fresh playlist has no current track, so the first next counts as a move and lands on
		// index 0.
		Playlist p = playlist(3);
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals("from none to the first", 0, p.getCurrentIndex());
		p.previous();
		assertEquals("repeat off: stays at the first", 0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals("repeat off: stays at the last", 2, p.getCurrentIndex());
		p.setCurrentIndex(5);
		assertEquals("an index past the end is ignored", 2, p.getCurrentIndex());

		// Under repeat all the ends wrap: next from 2 goes to 0, and previous from 0 goes back to
		// 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		// Repeat one holds only for END_OF_TRACK; a MANUAL next from 2 still wraps to 0, as it
		// would under repeat all.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals("the end of a track repeats it", 2, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals("a skip always moves", 0, p.getCurrentIndex());

		// -1 is the "no track" index a fresh playlist starts with, and previous from there goes to
		// the last track.
		p.setCurrentIndex(-1);
		p.previous();
		assertEquals("from none back to the last", 2, p.getCurrentIndex());
	}

	@Test
	public void theFileKeepsIndexModesStateAndOrder() throws IOException {
		Playlist p = playlist(4);
		p.folder = "Screen/folder";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(2);
		p.shuffle();
		// A shuffle changes the play order only.
		assertEquals(2, p.getCurrentIndex());
		// getItem reads by list position, not play order, so track 3 is still song3.mp3 after the
		// shuffle.
		assertEquals("song3.mp3", p.getItem(3).uri);
		p.playerState = AudioService.PlayerState.Paused;
		// No .tmp file may remain once save returns, so any temporary file the save uses is gone
		// by then.
		new Playlist.PlaylistLoader(p).save(context, "Screen_playlist.json");
		assertFalse(context.getFileStreamPath("Screen_playlist.json.tmp").exists());

		// A loader built without a playlist reads the file with load, and toPlaylist then builds a
		// new Playlist from what it read.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Screen_playlist.json");
		Playlist read = loader.toPlaylist(context);
		assertEquals("Screen", read.id);
		assertEquals("Title", read.title);
		assertEquals("Screen/folder", read.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(AudioService.PlayerState.Paused, read.playerState);
		assertEquals(2, read.getCurrentIndex());
		// The copy counts as the same and as matching, but not as identical; matches is false for
		// null, and a five-track list is not the same as a four-track one.
		assertTrue("same tracks in the same play order", read.isSameAs(p));
		assertTrue(read.matches(p));
		assertFalse(read.isIdentical(p));
		assertFalse(p.matches(null));
		assertFalse(p.isSameAs(playlist(5)));
	}

	@Test
	public void aCancelledSaveLeavesNoFile() {
		// Marking the loader CANCELLED before the save makes the save throw IOException and flag
		// the loader as failed; neither the target nor its .tmp file is left.
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist(1));
		saver.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		try {
			saver.save(context, "cancelled.json");
			// Getting here means the save returned normally, which this test counts as a failure.
			fail();
		} catch (IOException expected) {
			assertTrue(saver.isFailed());
			assertFalse(context.getFileStreamPath("cancelled.json").exists());
			assertFalse(context.getFileStreamPath("cancelled.json.tmp").exists());
		}
	}
}
