/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against each of seven manager classes. Each
 * row gives the class along with the names of its status getter and busy check, which differ
 * between classes. Static methods are reached by name through ReflectionHelpers, since the classes
 * share no type. Tests start intents on a created service; run() idles the IntentService's worker
 * looper, then the main looper, and turns each broadcast heard into "ACTION STATUS", joined by
 * commas. TrackArrays lets arrays that hold the server's URL sit under fixed ids. setUp clears the
 * manager's static current playlist, and tearDown empties those arrays.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * LOAD, EXPAND, SAVE and CANCEL of the seven playlist managers (one template), started with their own intents. A list
 * entry names the stand-in server's port, which no resource file can hold: such arrays reach getStringArray under test ids.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.TrackArrays.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra the managers read and send, FILENAME and STATUS among them.
	 */
	static final String EXTRA = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.";
	/**
	 * Ids for the four arrays an EXPAND reads; TrackArrays answers for them from ARRAYS.
	 */
	static final int FILES = 0x7f7f0001, TITLES = 0x7f7f0002, DESCRIPTIONS = 0x7f7f0003, TYPES = 0x7f7f0004;

	/** Resources.getStringArray with the test's arrays under their ids; every other id as usual. */
	@Implements(Resources.class)
	public static class TrackArrays extends ShadowResources {
		/**
		 * Static, so it is shared by every test and must be cleared in tearDown.
		 */
		static final Map<Integer, String[]> ARRAYS = new HashMap<>();
		@RealObject Resources real;

		@Implementation
		protected String[] getStringArray(int id) {
			String[] array = ARRAYS.get(id);
			// Ids not in ARRAYS go to the real Resources method through a @Direct reflector, which
			// skips this shadow and so avoids calling itself.
			return array != null ? array : reflector(ResourcesReflector.class, real).getStringArray(id);
		}

		@ForType(Resources.class)
		interface ResourcesReflector {
			@Direct
			String[] getStringArray(int id);
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row: the manager class, its status getter, and its busy check. Audio455737 names
		// its getter readStatus, and Audio455683 checks only isLoading.
		return Arrays.asList(new Object[][] {
			{Audio455676_PlaylistManager.class, "getStatus", "isLoadingOrExpanding"},
			{Audio455679_PlaylistManager.class, "getStatus", "isLoadingOrExpanding"},
			{Audio455681_PlaylistManager.class, "getStatus", "isLoadingOrExpanding"},
			{Audio455683_PlaylistManager.class, "getStatus", "isLoading"},
			{Audio455684_PlaylistManager.class, "getStatus", "isLoadingOrExpanding"},
			{Audio455737_PlaylistManager.class, "readStatus", "isLoadingOrExpanding"},
			{Audio455738_PlaylistManager.class, "getStatus", "isLoadingOrExpanding"}});
	}

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Class<? extends IntentService> manager;
	private final String getStatus, isLoadingOrExpanding;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> heard = new ArrayList<>();
	private ServiceController<? extends IntentService> controller;
	private StandInServer server;
	/**
	 * Raised on every start, so each startCommand gets its own id.
	 */
	private int startId;

	public PlaylistManagerTest(Class<? extends IntentService> manager, String getStatus, String isLoadingOrExpanding) {
		this.manager = manager;
		this.getStatus = getStatus;
		this.isLoadingOrExpanding = isLoadingOrExpanding;
	}

	@Before
	public void setUp() throws IOException {
		server = new StandInServer(folder.getRoot());
		// The current playlist is a static of the manager class, so a value left by an earlier
		// test is cleared first.
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(manager).create();
	}

	@After
	public void tearDown() {
		server.close();
		TrackArrays.ARRAYS.clear();
	}

	private String prefix() {
		return ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
	}

	private <T> T callStatic(String name) {
		// The status and busy methods are looked up with a ContextWrapper parameter and handed the
		// application.
		return ReflectionHelpers.callStaticMethod(manager, name, ClassParameter.from(ContextWrapper.class, app));
	}

	private void setCurrentPlaylist(Playlist playlist) {
		ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
	}

	private Playlist currentPlaylist() {
		return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
	}

	private Intent intent(String action, String filename) {
		Intent intent = new Intent(prefix() + "action." + action, null, app, manager);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private Intent expandIntent(String filename, boolean save, String[] files, String[] types) {
		TrackArrays.ARRAYS.put(FILES, files);
		// The titles repeat the file names, and the descriptions are an array of nulls of the same
		// length.
		TrackArrays.ARRAYS.put(TITLES, files.clone());
		TrackArrays.ARRAYS.put(DESCRIPTIONS, new String[files.length]);
		TrackArrays.ARRAYS.put(TYPES, types);
		return expandIntent(filename, save, FILES, TITLES, DESCRIPTIONS, TYPES);
	}

	private Intent expandIntent(String filename, boolean save, int files, int titles, int descriptions, int types) {
		Intent intent = intent("EXPAND", filename);
		intent.putExtra(EXTRA + "FILES_RES_ID", files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
		return intent;
	}

	/** The id of the manager's screen's track array, e.g. R.array.Audio455676_track_files. */
	private int screenArray(String name) {
		// For example, Audio455676_PlaylistManager with "files" becomes Audio455676_track_files,
		// looked up as an array in the app package.
		return app.getResources().getIdentifier(manager.getSimpleName().replace("PlaylistManager", "track_") + name, "array", app.getPackageName());
	}

	private void start(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private Looper worker() {
		// The IntentService handles its intents on this looper, read from its private
		// mServiceLooper field.
		return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
	}

	/** Lets the worker handle what is queued, then delivers the broadcasts it sent. */
	private String run(Intent... intents) {
		for (Intent intent : intents) {
			start(intent);
		}
		// heard is cleared after the starts, so only broadcasts sent while the queued intents are
		// handled are reported.
		heard.clear();
		shadowOf(worker()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> outcomes = new ArrayList<>();
		for (Intent intent : heard) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// For example, the action ending "broadcast.ERROR" with status ERROR_SAVING becomes
			// "ERROR ERROR_SAVING".
			outcomes.add(intent.getAction().substring(prefix().length() + "broadcast.".length()) + (status != null ? " " + status : ""));
		}
		return String.join(", ", outcomes);
	}

	/** A screen's playlist before expanding. */
	private Playlist shell() {
		// Two asset tracks with id "Screen" and folder "Screen/tracks"; the expand test checks
		// that the folder survives.
		Playlist playlist = new Playlist.PlaylistExpander(app).addTracks(new String[] {"x.mp3", "y.mp3"}, new String[] {"X", "Y"},
			new String[] {"", ""}, new String[] {"asset", "asset"}).build();
		playlist.id = "Screen";
		playlist.folder = "Screen/tracks";
		return playlist;
	}

	@Test
	public void saveThenLoadWhileFreshAndTellWhyNotOtherwise() throws IOException {
		assertEquals(PlaylistStatus.UNKNOWN, callStatic(getStatus));
		Playlist written = shell();
		setCurrentPlaylist(written);
		// A SAVE with an empty file name fails with ERROR_SAVING; a real name then saves and sets
		// SAVED.
		assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "")));
		assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "Screen_playlist.json")));
		assertEquals(PlaylistStatus.SAVED, callStatic(getStatus));

		setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED", run(intent("LOAD", "Screen_playlist.json")));
		assertEquals("Screen", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, callStatic(getStatus));
		assertFalse(callStatic(isLoadingOrExpanding));
		// The loaded playlist matches the one written, and its PLAYLIST_ID extra carries the saved
		// id.
		assertTrue(currentPlaylist().isSameAs(written));

		// The file is dated two days back, past the default one-day age, so a plain LOAD reports
		// STALE; the intent from createLoadIntent loads it anyway.
		app.getFileStreamPath("Screen_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals("older than the default day", "PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "Screen_playlist.json")));
		Intent anyAge = ReflectionHelpers.callStaticMethod(manager, "createLoadIntent", ClassParameter.from(Context.class, app),
			ClassParameter.from(String.class, "Screen_playlist.json"));
		assertEquals("PLAYLIST_LOADED", run(anyAge));

		// A missing file gives NOT_FOUND, truncated JSON gives ERROR_LOADING, and an empty name is
		// an ERROR rather than a not-loaded result.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("LOAD", "none.json")));
		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{\"tracks\":".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent("LOAD", "broken.json")));
		assertEquals("ERROR ERROR_LOADING", run(intent("LOAD", "")));
	}

	@Test
	public void expandFetchesListEntriesAndSavesWhenAsked() throws IOException {
		// The list holds two URLs with a blank line between them. Expanded after a.mp3, it yields
		// three tracks in all, so the blank line adds no entry.
		Files.write(new File(folder.getRoot(), "list.txt").toPath(),
			(server.url() + "/one.mp3\n\n" + server.url() + "/two.mp3\n").getBytes(StandardCharsets.UTF_8));
		Playlist shell = shell();
		setCurrentPlaylist(shell);
		// The screen's own arrays hold single tracks, which stay as they are.
		assertEquals("PLAYLIST_EXPANDED", run(expandIntent(null, false, screenArray("files"), screenArray("titles"),
			screenArray("descriptions"), screenArray("types"))));
		String[] screenFiles = app.getResources().getStringArray(screenArray("files"));
		assertEquals(screenFiles.length, currentPlaylist().size());
		assertEquals(screenFiles[1], currentPlaylist().getItem(1).uri);

		setCurrentPlaylist(shell);
		String[] files = {"a.mp3", server.url() + "/list.txt"};
		String[] types = {"asset", "list"};

		// A file name with save off writes nothing, though the status becomes EXPANDED.
		assertEquals("PLAYLIST_EXPANDED", run(expandIntent("Screen_playlist.json", false, files, types)));
		assertEquals("Screen", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.EXPANDED, callStatic(getStatus));
		assertFalse(app.getFileStreamPath("Screen_playlist.json").exists());
		Playlist expanded = currentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("its asset tracks keep their folder", "Screen/tracks", expanded.folder);
		assertEquals(server.url() + "/two.mp3", expanded.getItem(2).uri);
		// A track that came from the list is cacheable.
		assertTrue(expanded.getItem(2).isCacheable());

		setCurrentPlaylist(shell);
		assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(expandIntent("Screen_playlist.json", true, files, types)));
		assertTrue(app.getFileStreamPath("Screen_playlist.json").exists());
		setCurrentPlaylist(shell);
		// Save requested with an empty file name: the expand succeeds but no PLAYLIST_SAVED
		// follows.
		assertEquals("an empty file name saves nothing", "PLAYLIST_EXPANDED", run(expandIntent("", true, files, types)));

		setCurrentPlaylist(shell);
		// A list the server lacks fails the expand and leaves the same shell instance current;
		// with no current playlist, there is nothing to expand.
		assertEquals("ERROR ERROR_EXPANDING", run(expandIntent(null, false, new String[] {server.url() + "/none.txt"}, new String[] {"list"})));
		assertEquals("Screen", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertSame(shell, currentPlaylist());
		setCurrentPlaylist(null);
		assertEquals("nothing to expand", "ERROR ERROR_EXPANDING", run(expandIntent(null, false, files, types)));
	}

	@Test
	public void cancelStopsARunningExpandAndAQueuedLoad() throws Exception {
		Files.write(new File(folder.getRoot(), "list.txt").toPath(), (server.url() + "/one.mp3\n").getBytes(StandardCharsets.UTF_8));
		Playlist shell = shell();
		setCurrentPlaylist(shell);
		// The server holds its answers until release(). The loop waits, for up to 10 s, until the
		// first list request arrives, so the expand is mid-fetch when the busy flags are read.
		server.hold();
		start(expandIntent(null, false, new String[] {server.url() + "/list.txt", server.url() + "/list.txt"}, new String[] {"list", "list"}));
		for (long end = System.currentTimeMillis() + 10000; server.requests() == 0 && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		assertTrue(callStatic("isExpanding"));
		assertTrue(callStatic(isLoadingOrExpanding));
		assertTrue(callStatic("isSavingOrExpanding"));
		// CANCEL is started while the worker still waits on the held request; after release, the
		// expand stops before the second list, so the server sees only one request.
		start(intent("CANCEL", null));
		server.release();
		assertEquals("ERROR CANCELLED_EXPANDING", run());
		assertEquals("Screen", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("the second list is never fetched", 1, server.requests());
		assertSame(shell, currentPlaylist());

		// A new service whose worker looper is paused keeps the LOAD queued until CANCEL has also
		// been started; the load is then reported as cancelled and the shell stays current.
		controller = Robolectric.buildService(manager).create();
		shadowOf(worker()).pause();
		assertEquals("ERROR CANCELLED_LOADING", run(intent("LOAD", "Screen_playlist.json"), intent("CANCEL", null)));
		assertSame(shell, currentPlaylist());
	}
}
