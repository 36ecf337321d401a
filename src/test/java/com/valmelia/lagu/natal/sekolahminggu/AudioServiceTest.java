/*
 * Drives AudioService with start intents built as the screens build them, and reads the outcome
 * from local broadcasts and getters. setUp registers each of the three URIs with ShadowMediaPlayer
 * so that preparing succeeds with a 10000 ms duration. It also binds a live AudioCacheService for
 * the player's bind calls and loads a three-track url playlist. send() and sendPlayOf() clear
 * heard, deliver the intent through startCommand, then idle the main looper so player callbacks
 * and broadcasts land before the asserts; states() and nowPlaying() sum up what was heard. The
 * last test also runs the playlist manager the player starts, on that manager's own worker looper.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The player driven by its intents, as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Three streamed tracks; the third has an empty title, so its file name is what gets shown.
	 */
	static final String[] URIS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};
	/**
	 * Length in ms of every registered track; finishTrack advances the clock one ms past it.
	 */
	static final int DURATION = 10000;

	private final List<Intent> heard = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioCacheService cache;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	/**
	 * All three tracks have type "url", which is why a played track reports isStreaming.
	 */
	static Playlist urlPlaylist(String id) {
		return new Playlist.PlaylistExpander(id, null).addTracks(URIS, new String[] {"Song A", "Song B", ""}, new String[] {"", "", ""},
			new String[] {"url", "url", "url"}).build();
	}

	@Before
	public void setUp() {
		for (String uri : URIS) {
			// Without media info for a data source, the shadow player could not prepare it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binding to AudioCacheService hands back the real binder of the cache created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		playlist = urlPlaylist("Screen");
		service.setPlaylist(playlist);
		IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
		filter.addAction(AudioService.NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.POSITION_CHANGED);
		filter.addAction(AudioService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Clears the cache map registered under the default index name so the next test starts
		// empty.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** The next service the app started of this type; the others are left to their own tests. */
	private Intent nextStarted(Class<?> type) {
		Intent intent;
		// Discards started services of other types until one of the given type comes up.
		while (!(intent = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(type.getName())) {
		}
		return intent;
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, service, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		heard.clear();
		// Every start uses startId 1, and the main looper is idled so the state broadcasts are
		// heard before returning.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the loaded track to its end. */
	private void finishTrack() {
		heard.clear();
		// Advancing the clock past DURATION lets the shadow player reach the end of the track and
		// fire its completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
	}

	/** The states broadcast since the last step, in order. */
	private String states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : heard) {
			if (AudioService.STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		// The states in broadcast order, joined by spaces; an empty string when none came.
		return String.join(" ", states);
	}

	private String nowPlaying() {
		// The last title broadcast wins; null if none was sent since heard was cleared.
		String text = null;
		for (Intent intent : heard) {
			if (AudioService.NOW_PLAYING_TEXT_CHANGED.equals(intent.getAction())) {
				text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
			}
		}
		return text;
	}

	@Test
	public void playIntentPlaysTheTrackAndBroadcastsItsStateAndTitle() {
		send(service.getPlayAction(), 1);
		// Starting a track passes through Preparing before Playing.
		assertEquals("Preparing Playing", states());
		assertEquals("Song B", nowPlaying());
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(URIS[1], service.getCurrentItem().uri);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		assertEquals(DURATION, service.getDuration());

		// An index past the end plays the current track, which is already playing.
		send(service.getPlayAction(), 7);
		assertEquals("", states());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void pauseResumeSeekNextPreviousAndStop() {
		send(service.getPlayAction(), 0);
		// Actions that ignore the index are sent with -1.
		send(service.getPauseAction(), -1);
		assertEquals("Paused", states());
		// PLAY of the paused track resumes it, so only Playing is broadcast, with no Preparing.
		send(service.getPlayAction(), 0);
		assertEquals("resumed, not restarted", "Playing", states());

		heard.clear();
		service.seekTo(4000);
		shadowOf(Looper.getMainLooper()).idle();
		// The first broadcast after the seek carries the new position, 4000 ms.
		assertEquals(4000, heard.get(0).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
		assertEquals(4000, service.getCurrentPosition());

		send(service.getNextAction(), -1);
		assertEquals("Song B", nowPlaying());
		send(service.getNextAction(), -1);
		assertEquals("the file name stands for an empty title", "c.mp3", nowPlaying());
		send(service.getPreviousAction(), -1);
		assertEquals("Preparing Playing", states());
		assertEquals(1, playlist.getCurrentIndex());

		// Stop clears the loaded item and makes the position read -1, but keeps the playlist's
		// current index at 1.
		send(service.getStopAction(), -1);
		assertEquals("Stopped", states());
		assertEquals("", nowPlaying());
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void endOfTrackFollowsTheShuffleOrder() {
		// With shuffle on, next(MANUAL) picks the first track. Each finishTrack then advances in
		// shuffle order, and three distinct indices prove each track played once. After the last
		// one, playback stops rather than starting over.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.next(Playlist.AdvanceReason.MANUAL);
		send(service.getPlayAction(), playlist.getCurrentIndex());
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		for (int i = 1; i < URIS.length; i++) {
			finishTrack();
			assertTrue(service.isPlaying());
			played.add(playlist.getCurrentIndex());
		}
		assertEquals("each track once", URIS.length, played.size());
		finishTrack();
		assertTrue(service.isStopped());
	}

	@Test
	public void assetTracksPlayFromTheirFolderAndAMissingOneEndsInError() {
		// Every data source, asset paths included, now prepares with the same duration.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio455676.class.getName(), null);
		// Asset tracks are resolved under this folder, so track 2 plays locally and isStreaming is
		// false.
		expander.folder = "Audio455676/playlist_882550_245788_455676";
		Playlist assets = expander.addTracks(service, R.array.Audio455676_track_files, R.array.Audio455676_track_titles,
			R.array.Audio455676_track_descriptions, R.array.Audio455676_track_types).build();
		service.setPlaylist(assets);
		send(service.getPlayAction(), 2);
		assertEquals("Preparing Playing", states());
		assertFalse(service.isStreaming());

		// With the folder pointing at the wrong place, track 0 cannot start: the last broadcast is
		// ERROR with the start-failure message, and no track stays loaded.
		assets.folder = "Audio455676";
		send(service.getPlayAction(), 0);
		assertTrue(states().endsWith("Stopped"));
		Intent error = heard.get(heard.size() - 1);
		assertEquals(AudioService.ERROR, error.getAction());
		assertEquals(service.getString(R.string.error_unable_to_start_audio_service), error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertFalse(service.isTrackLoaded());
	}

	/** Download then play: the PLAY names a playlist the service lacks, so its manager loads it first. */
	@Test
	public void playOfAnotherPlaylistWaitsForItsManagersLoad() throws IOException {
		// The expansion is announced and the playlist saved to the file the LOAD names. PLAY then
		// only reaches Preparing, with the title taken from EXTRA_TITLE; runManagerLoad delivers
		// the playlist and playback goes on.
		AudioService.onPlaylistExpanded(urlPlaylist("Audio455676"));
		new Playlist.PlaylistLoader(urlPlaylist("Audio455676")).save(service, "Audio455676_playlist.json");
		sendPlayOf("Audio455676_playlist.json");
		assertEquals("Preparing", states());
		assertEquals("Song B", service.getNowPlayingText());

		assertEquals("Preparing Playing", runManagerLoad());
		assertEquals("Audio455676", service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(URIS[1], service.getCurrentItem().uri);

		// An expand of that playlist supersedes the loaded copy, so the service waits for a load again.
		AudioService.onPlaylistExpanded(urlPlaylist("Audio455676"));
		service.setPlaylist(playlist);
		sendPlayOf("none.json");
		assertEquals("a file that is not there drops the request", "Stopped", runManagerLoad());
		assertEquals("", nowPlaying());
	}

	private void sendPlayOf(String filename) {
		Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.audio.action.PLAY", null, service, AudioService.class);
		intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
		intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio455676");
		intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio455676_PlaylistManager.getActionPrefix());
		intent.putExtra(AudioService.EXTRA_TITLE, "Song B");
		// The request code comes from the file name, so PendingIntents for different files are not
		// treated as one; their extras alone would not keep them apart.
		intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
			PendingIntent.getService(service, filename.hashCode(), Audio455676_PlaylistManager.createLoadIntent(service, filename), 0));
		heard.clear();
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host starts the manager with the LOAD the service sent, and the service hears its outcome. */
	private String runManagerLoad() {
		// The LOAD the player sent is delivered to a newly built manager. Its IntentService worker
		// looper, read from mServiceLooper, is idled to handle the load, then the main looper
		// delivers the player's reaction.
		Intent load = nextStarted(Audio455676_PlaylistManager.class);
		ServiceController<Audio455676_PlaylistManager> manager = Robolectric.buildService(Audio455676_PlaylistManager.class).create();
		manager.withIntent(load).startCommand(0, 1);
		heard.clear();
		shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return states();
	}
}
