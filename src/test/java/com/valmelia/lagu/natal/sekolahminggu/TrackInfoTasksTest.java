/*
 * Runs MetadataFetchTask and CacheFileTask against a local StandInServer and Robolectric's shadow
 * MediaMetadataRetriever, recording every callback they make in one ordered list. The tests check
 * two cases: a stream's 7.html status page parsed into a ShoutcastInfo, and the artist and year
 * tags of a remote file. They also check the failure paths: an error code followed by the shared
 * empty info, or a null result. run blocks on the task and then drains the main looper so the
 * result callbacks have fired before the assertions.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups as the screens run them: a stream's 7.html, and the tags of a remote file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	@Rule public TemporaryFolder temp = new TemporaryFolder();

	/** Records what a screen's helper callbacks would get, in order. */
	static class Calls implements MetadataFetchTask.TrackLoadCallback, MetadataListener {
		/**
		 * onError adds two entries, the URL then the code, so a failed status lookup that also
		 * reports empty info leaves three entries.
		 */
		final List<Object> got = new ArrayList<>();
		public void onInfoLoaded(ShoutcastInfo info) { got.add(info); }
		public void onError(String url, int code) { got.add(url); got.add(code); }
		public void onMetadataLoaded(TrackMetadata metadata) { got.add(metadata); }
	}

	/** Waits for the started task and runs its result on the main looper. */
	private static void run(AsyncTask<?, ?, ?> task) throws Exception {
		// get blocks until the background work ends and rethrows its failure; the result callback
		// is posted to the main looper and runs only on idle.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamStatusIsReadAndParsed() throws Exception {
		try (StandInServer server = new StandInServer(temp.getRoot())) {
			// Seven fields; the title is everything after the sixth comma, so its own commas stay
			// in it, and "&amp;" must come out as "&".
			server.setStatus("12,1,40,500,9,128,Malam Kudus, Sunyi Senyap &amp; Gloria");
			Calls calls = new Calls();
			run(new MetadataFetchTask(calls).execute(server.url() + "/stream"));
			// Exactly one entry: a good page calls onInfoLoaded and nothing else.
			assertEquals(1, calls.got.size());
			ShoutcastInfo info = (ShoutcastInfo) calls.got.get(0);
			assertEquals(12, info.currentListeners);
			assertEquals(1, info.status);
			assertEquals(40, info.peakListeners);
			assertEquals(500, info.maxListeners);
			assertEquals(9, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Malam Kudus, Sunyi Senyap & Gloria", info.getSongTitle());
		}
	}

	@Test
	public void unreadablePageOrNoStatusPageGivesTheStreamUrlWithItsCodeThenEmptyInfo() throws Exception {
		// Not in try-with-resources because the server is closed partway through to test an
		// unreachable host.
		StandInServer server = new StandInServer(temp.getRoot());
		String url = server.url() + "/stream";
		// No status page set and no 7.html file: the reply is a 404, passed on as it is.
		Calls calls = new Calls();
		run(new MetadataFetchTask(calls).execute(url));
		assertEquals(url, calls.got.get(0));
		assertEquals(404, calls.got.get(1));
		// assertSame: the empty info must be one shared instance, not an equal copy.
		assertSame(ShoutcastInfo.empty(), calls.got.get(2));
		// A page that is no status page: too few fields, a field that is no number, no body.
		for (String page : new String[] { "<html><body>1,1,2</body></html>", "<HTML><BODY>1,x,2,3,4,5,t</BODY></HTML>", "ICY 200 OK" }) {
			// The file is served because no status is set; each pass overwrites it.
			Files.write(new File(temp.getRoot(), "7.html").toPath(), page.getBytes("ISO-8859-1"));
			calls = new Calls();
			run(new MetadataFetchTask(calls).execute(url));
			assertEquals(page, 3, calls.got.size());
			assertEquals(page, url, calls.got.get(0));
			assertEquals(page, -3, calls.got.get(1));
			assertSame(ShoutcastInfo.empty(), calls.got.get(2));
		}
		// The host is gone.
		server.close();
		calls = new Calls();
		run(new MetadataFetchTask(calls).execute(url));
		assertEquals(url, calls.got.get(0));
		// A refused connection gives -1, not an HTTP code.
		assertEquals(-1, calls.got.get(1));
		assertSame(ShoutcastInfo.empty(), calls.got.get(2));
	}

	@Test
	public void tagsOfARemoteFileAndNullForAnUnreadableOne() throws Exception {
		// These URLs are never fetched; the shadow retriever answers by data source alone.
		String song = "http://127.0.0.1/song.mp3", broken = "http://127.0.0.1/broken.mp3";
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anak Sekolah Minggu");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("not media"));
		Calls calls = new Calls();
		run(new CacheFileTask(calls).execute(song));
		// Both tasks share calls, so the good file's tags come first and the broken one's result
		// second.
		run(new CacheFileTask(calls).execute(broken));
		TrackMetadata tags = (TrackMetadata) calls.got.get(0);
		assertEquals("Anak Sekolah Minggu", tags.artist);
		// No album was registered, so it stays null.
		assertNull(tags.album);
		assertEquals("2001", tags.year);
		// A single null entry: the unreadable file reaches a callback as null, not through
		// onError, which would add a URL and a code.
		assertNull(calls.got.get(1));
	}
}
