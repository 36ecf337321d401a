package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model: play order rules, building from track arrays and the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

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

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals("the end of a track repeats it", 2, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals("a skip always moves", 0, p.getCurrentIndex());

		p.setCurrentIndex(-1);
		p.previous();
		assertEquals("from none back to the last", 2, p.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceAndKeepsTheRows() {
		Playlist p = playlist(6);
		Playlist twin = playlist(6);
		p.setCurrentIndex(3);
		p.shuffle();
		assertEquals(3, p.getCurrentIndex());
		assertEquals("song4.mp3", p.getItem(4).uri);

		// Set without shuffle(), as the screens do: the first step makes an order.
		twin.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> visited = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			assertTrue(twin.next(Playlist.AdvanceReason.MANUAL));
			visited.add(twin.getCurrentIndex());
		}
		assertEquals(6, visited.size());
		assertFalse(twin.next(Playlist.AdvanceReason.MANUAL));

		assertTrue(p.isSameAs(p));
		assertTrue(p.matches(twin));
		assertFalse(p.isIdentical(twin));
		assertFalse(p.matches(null));
		assertFalse(p.isSameAs(playlist(5)));
	}

	@Test
	public void tracksAreBuiltFromTheFourArrays() {
		// As a screen builds its list in place.
		assertFalse(Playlist.isExpandable(context, R.array.Audio455676_track_types, R.array.Audio455676_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.folder = "Audio455676/playlist_882550_245788_455676";
		expander = expander.addTracks(context, R.array.Audio455676_track_files, R.array.Audio455676_track_titles,
			R.array.Audio455676_track_descriptions, R.array.Audio455676_track_types);
		expander.id = "Audio455676";
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist p = expander.build();
		assertEquals("Audio455676/playlist_882550_245788_455676", p.folder);
		assertEquals(-1, p.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Stopped, p.playerState);
		String[] files = context.getResources().getStringArray(R.array.Audio455676_track_files);
		assertEquals(files.length, p.size());
		AudioItem asset = p.getItem(1);
		assertEquals(files[1], asset.uri);
		assertEquals(context.getResources().getStringArray(R.array.Audio455676_track_descriptions)[1], asset.description);
		assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.hasShareableUri());
		assertNull(p.getItem(files.length));

		p = new Playlist.PlaylistExpander("Screen", null).addTracks(new String[] {"http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
			new String[] {"B", "Live"}, new String[] {"", ""}, new String[] {"url", "stream"}).build();
		AudioItem file = p.getItem(0), live = p.getItem(1);
		assertTrue(file.isCacheable() && file.hasShareableUri() && !file.type.isLiveStream());
		assertTrue(live.type.isLiveStream() && !live.isCacheable() && live.hasShareableUri());
		assertEquals(1, p.indexOfUri("http://127.0.0.1/live"));
		assertEquals(-1, p.indexOf(AudioItem.empty()));

		Parcel parcel = Parcel.obtain();
		live.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertTrue(live.isSame(AudioItem.CREATOR.createFromParcel(parcel)));

		try {
			new Playlist.PlaylistExpander(context).addTracks(new String[] {"x"}, new String[] {"x"}, new String[] {""}, new String[] {"mp3"});
			fail("a track type that is not one of the four");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void theFileKeepsIndexModesStateAndOrder() throws IOException {
		Playlist p = playlist(4);
		p.folder = "Screen/folder";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		p.setCurrentIndex(2);
		p.playerState = AudioService.PlayerState.Paused;
		new Playlist.PlaylistLoader(p).save(context, "Screen_playlist.json");
		assertFalse(context.getFileStreamPath("Screen_playlist.json.tmp").exists());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Screen_playlist.json");
		assertEquals(context.getFileStreamPath("Screen_playlist.json").lastModified(), loader.lastModified);
		Playlist read = loader.toPlaylist(context);
		assertFalse(loader.isFailed());
		assertEquals("Screen", read.id);
		assertEquals("Title", read.title);
		assertEquals("Screen/folder", read.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(AudioService.PlayerState.Paused, read.playerState);
		assertEquals(2, read.getCurrentIndex());
		assertTrue("same tracks in the same play order", read.isSameAs(p));
	}

	@Test
	public void aCancelledSaveLeavesNoFile() {
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist(1));
		saver.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		try {
			saver.save(context, "cancelled.json");
			fail();
		} catch (IOException expected) {
			assertTrue(saver.isFailed());
			assertFalse(context.getFileStreamPath("cancelled.json").exists());
			assertFalse(context.getFileStreamPath("cancelled.json.tmp").exists());
		}
	}
}
