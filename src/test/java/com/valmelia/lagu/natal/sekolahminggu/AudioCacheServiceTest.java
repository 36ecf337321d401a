/*
 * Exercises AudioCacheService's download, delete, index-saving and merge paths, with a
 * StandInServer serving files from a temporary folder. Each test drives the service through its
 * public methods or onStartCommand. host() then runs the intent services it started, such as the
 * loader, downloader, saver and updater, one by one in start order, so their work is finished
 * before the asserts. Broadcasts arrive through LocalBroadcastManager and are kept in received.
 * The cache map registered under each index name is static and outlives a test, so tearDown clears
 * both names and destroys every tracked controller.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The audio cache jobs through AudioCacheService, with the services it starts run as the host
 * runs them and the remote host played by StandInServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action and extra name the cache and downloader use; received(action)
	 * and the extras are all looked up with it.
	 */
	private static final String P = "com.valmelia.lagu.natal.sekolahminggu.";
	/**
	 * The two index file names a test switches between, to check that what is recorded under one
	 * never leaks into the other.
	 */
	private static final String INDEX = "audio_cache.dat", SCREEN_INDEX = "Audio455681_cache.dat";

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Filled with 7 in setUp and served as song.mp3; the cached file must hold these exact bytes,
	 * and the PROGRESS total must equal its 40000 length.
	 */
	private final byte[] song = new byte[40000];
	/**
	 * Every matching broadcast in arrival order; received(action) returns the first one with that
	 * action.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Controllers built during a test, destroyed in tearDown so no service outlives its test.
	 */
	private final List<ComponentController<?, ?>> started = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Application app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// Every test runs with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		Arrays.fill(song, (byte) 7);
		Files.write(new File(folder.getRoot(), "song.mp3").toPath(), song);
		// A non-audio page, used to check that an answer of the wrong kind ends in ERROR.
		Files.write(new File(folder.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
		server = new StandInServer(folder.getRoot());
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		// Listens for the downloader's progress and the four cache outcomes; any other broadcast
		// is ignored.
		for (String event : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR"}) filter.addAction(P + "AudioCache.broadcast." + event);
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		for (ComponentController<?, ?> controller : started) controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Clearing the static registrations makes the next test start with no cache map for either
		// index.
		AudioCacheService.putCacheMap(INDEX, null);
		AudioCacheService.putCacheMap(SCREEN_INDEX, null);
		server.close();
	}

	/**
	 * The service is created and tracked, so tearDown destroys it.
	 */
	private AudioCacheService cacheService() {
		return track(Robolectric.buildService(AudioCacheService.class).create()).get();
	}

	private <C extends ComponentController<?, ?>> C track(C controller) {
		started.add(controller);
		return controller;
	}

	private String url(String name) {
		return server.url() + "/" + name;
	}

	/** Runs the intent services the app started, one after the other as their host does; returns their names. */
	@SuppressWarnings("unchecked")
	private List<String> host() throws ClassNotFoundException {
		List<String> ran = new ArrayList<>();
		// Pending main-thread work runs first, so services started from it are already queued
		// before the loop reads them.
		shadowOf(getMainLooper()).idle();
		// Each pass takes the oldest started service, builds it from its component class name,
		// runs handleIntent on this thread and destroys it. The main looper is then idled, so
		// services it started or broadcasts it posted are queued before the next check. The loop
		// ends when none remain, and the names in run order let a test assert the whole chain.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
			ran.add(type.getSimpleName());
		}
		return ran;
	}

	private Intent received(String action) {
		for (Intent intent : received) if (intent.getAction().equals(P + action)) return intent;
		return null;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms for up to 10 s, idling the main looper each round so broadcasts posted
		// from other threads get delivered; fails with "timed out".
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idle();
		}
	}

	/**
	 * The broadcast the cache is handed to fire when a download ends; tests check it is the first
	 * broadcast the app sent.
	 */
	private PendingIntent play() {
		return PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
	}

	@Test
	public void downloadFillsTheCacheReportsAndPlaysWhenDone() throws Exception {
		AudioCacheService cache = cacheService();
		cache.setCurrentFile(INDEX);
		String url = url("song.mp3");
		assertTrue(cache.startDownload(url, false, true, play()));
		// The chain is: read the chosen index, fetch the file, then write the index back.
		assertEquals(Arrays.asList("AudioCacheLoader", "FileDownloader", "AudioCacheSaver"), host());

		CacheItem item = cache.getItem(url);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertArrayEquals(song, Files.readAllBytes(new File(item.filePath).toPath()));
		assertEquals(song.length, received("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertEquals(item.filePath, received("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());
		// the index was saved once the last download ended
		assertTrue(AudioCacheLoader.read(new AtomicFile(app.getFileStreamPath(INDEX))).isInCache(url));
	}

	@Test
	public void aUrlPendingOrCachedIsNotDownloadedAgain() throws Exception {
		AudioCacheService cache = cacheService();
		String url = url("song.mp3");
		// A second request for a URL still pending is accepted but starts no second downloader, so
		// only one FileDownloader runs.
		assertTrue(cache.downloadFile(url));
		assertTrue(cache.downloadFile(url));
		assertEquals(Arrays.asList("FileDownloader"), host());

		// Once the file is cached, the same request starts nothing and reports ALREADY_IN_CACHE
		// with the URL instead.
		assertTrue(cache.downloadFile(url));
		assertTrue(host().isEmpty());
		assertEquals(url, received("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		// no "Downloading" notification is left behind for the file already there
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesACachedFileOnly() throws Exception {
		AudioCacheService cache = cacheService();
		String url = url("song.mp3");
		cache.downloadFile(url);
		host();
		String path = cache.getFilePath(url);

		// DELETE goes through onStartCommand like a real start; its outcome is only awaited, not
		// read at once.
		cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 1);
		await(() -> received("AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(cache.getItem(url).downloaded);
		assertEquals(CacheItem.CacheState.NONE, cache.getItem(url).state);
		// With the entry cleared, deleting again and deleting an unknown URL both return false.
		assertFalse(cache.deleteCachedFile(url));
		assertFalse(cache.deleteCachedFile(url("other.mp3")));
	}

	@Test
	public void indexIsSavedLoadedBackAndMerged() throws Exception {
		// The controller is kept so this first service can be destroyed halfway through the test.
		ComponentController<?, AudioCacheService> before = track(Robolectric.buildService(AudioCacheService.class).create());
		AudioCacheService first = before.get();
		first.setCurrentFile(SCREEN_INDEX);
		// "a" is recorded only in the screen's index, which is written out when the current file
		// changes on the next line.
		first.setStatus("a", CacheItem.CacheState.STOPPED);
		// leaving the screen's index saves it
		first.setCurrentFile(INDEX);
		first.setCached("b", true);
		first.setProgress("b", 1234);
		first.setStatus("b", CacheItem.CacheState.DOWNLOADING);
		// SAVE_CACHE writes INDEX while b is marked DOWNLOADING, so the reload below shows how a
		// broken-off download comes back.
		first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		host();
		before.destroy();
		// a new process: nothing registered
		AudioCacheService.putCacheMap(INDEX, null);
		AudioCacheService.putCacheMap(SCREEN_INDEX, null);

		AudioCacheService cache = cacheService();
		// Set before any index is chosen; the loader started by setCurrentFile merges the file
		// into the map without dropping it.
		cache.setStatus("c", CacheItem.CacheState.QUEUED);
		cache.setCurrentFile(INDEX);
		assertEquals(Arrays.asList("AudioCacheLoader"), host());
		CacheItem b = cache.getItem("b");
		assertTrue(b.downloaded);
		assertEquals(1234, b.progress);
		// the download broken off by the save is queued again
		assertEquals(CacheItem.CacheState.QUEUED, b.state);
		// an entry set before the first file was chosen is kept
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("c").state);

		// Merging the screen's index brings in "a" and keeps b's cached flag.
		cache.loadAndMerge(SCREEN_INDEX);
		host();
		assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("a").state);
		assertTrue(cache.getItem("b").downloaded);
		// The merged index file is removed afterwards, so a second merge finds nothing and starts
		// no service.
		await(() -> !app.getFileStreamPath(SCREEN_INDEX).exists());
		cache.loadAndMerge(SCREEN_INDEX);
		assertTrue(host().isEmpty());
	}

	@Test
	public void aDownloadEndingAfterTheIndexChangedIsRecordedInItsOwnIndex() throws Exception {
		AudioCacheService cache = cacheService();
		// The download starts under the screen's index, and the index is switched before host()
		// runs the services.
		cache.setCurrentFile(SCREEN_INDEX);
		String url = url("song.mp3");
		cache.startDownload(url, false, true, play());
		cache.setCurrentFile(INDEX);
		// Because the index changed while the download ran, AudioCacheUpdater records it in
		// SCREEN_INDEX, and the current index does not list the URL.
		assertTrue(host().contains("AudioCacheUpdater"));

		assertTrue(AudioCacheLoader.read(new AtomicFile(app.getFileStreamPath(SCREEN_INDEX))).isInCache(url));
		assertFalse(cache.isInCache(url));
		assertNotNull(received("AudioCache.broadcast.DOWNLOADED"));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void badRequestsAndAnswersEndInErrorWithoutAFile() throws Exception {
		AudioCacheService cache = cacheService();
		// An empty URL is refused before any foreground notification is posted; cancelling a URL
		// never requested starts nothing.
		assertFalse(cache.startDownload("", false, false, null));
		assertNull(shadowOf(cache).getLastForegroundNotification());
		cache.cancelDownload(url("unknown.mp3"));
		assertTrue(host().isEmpty());

		// Three failures: a file the server lacks, a page of the wrong kind, and a scheme no
		// downloader handles. Each must end in ERROR with no file at the cache path.
		for (String url : new String[] {url("missing.mp3"), url("page.html"), "no-such-scheme:song"}) {
			cache.downloadFile(url);
			host();
			assertEquals(url, CacheItem.CacheState.ERROR, cache.getItem(url).state);
			assertFalse(url, new File(cache.getFilePath(url)).exists());
		}
		assertNotNull(received("AudioCache.broadcast.ERROR"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
