/*
 * Runs playlist work in the background, one request at a time. It loads a playlist file, expands a
 * playlist with tracks from string-array resources, and saves a playlist to a file. Each outcome
 * is reported through local broadcasts and a status stored in shared preferences. Load and expand
 * results replace the static currentPlaylist, which expand and save then read. Cancel intents are
 * handled in onStartCommand on the main thread, so they can mark the loader or expander of a task
 * already running in onHandleIntent as cancelled. Static helpers let other components read the
 * last status and build a load intent.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous tasks
 * in a service on a separate handler thread.
 */
public class Audio455737_PlaylistManager extends IntentService {

	/**
	 * Request actions checked in onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast actions sent through the LocalBroadcastManager, each with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Unlike getActionPrefix(), this prefix has no Audio455737 segment, so extra keys and action
	 * names use different namespaces.
	 */
	private static final String EXTRA_PREFIX = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * String-array resource ids read by ACTION_EXPAND; a missing extra becomes 0, which is not a
	 * valid resource id, so callers must supply all four.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Public key under which error and not-loaded broadcasts carry the PlaylistStatus name.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Name of the shared preferences holding the current status
	private static final String STATE = "com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	public static String getActionPrefix() {

		return "com.valmelia.lagu.natal.sekolahminggu.Audio455737.PlaylistManager.";
	}

	/**
	 * loader and expander are written on the worker thread in onHandleIntent and read or cancelled
	 * on the main thread in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and never reset in this instance, so every later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared with other classes through the accessors below; replaced after a successful load or
	 * expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	// Broadcaster to broadcast events
	private LocalBroadcastManager broadcaster;

	/**
	 * Last value given to setStatus; error and not-loaded broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio455737_PlaylistManager() {
		super("Audio455737_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Obtain the BroadcastManager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is left running so a save in progress is not marked cancelled;
		// otherwise a loading or saving loader is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null)
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		// A pending or running expander is cancelled in every case.
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so it reaches the loader
			// or expander of the task already running in onHandleIntent; super still queues the
			// intent, which onHandleIntent then ignores.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent passes 0, which loadPlaylist
				// treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	// Defaults to 1 day
				// A null or empty filename goes straight to ERROR_LOADING with no load attempt.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns, from the service flag, the
					// loader, or the expander field, which may still hold the expander of an
					// earlier expand.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null result without cancellation means loadPlaylist left STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING after a failed load, and the
						// not-loaded broadcast carries that status.
						if (playlist != null)
							handlePlaylistLoaded(filename, playlist);
						else
							handlePlaylistNotLoaded(filename);
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is current; with none, the request ends as
				// ERROR_EXPANDING with no ids in the broadcast.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so saving can still be requested;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded = null;
					// A cancel already received stops the request before any expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {

						final Resources resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's metadata; the
								// id and title were given to the constructor.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								expander.folder = playlist.folder;
								expanded = expander.addTracks(files, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over a non-null result, so nothing is published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the original playlist here, before
						// handlePlaylistExpanded replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						handlePlaylistExpanded(expanded);
						// Saving comes after the expanded broadcast, so listeners see EXPANDED
						// before SAVING and SAVED.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves currentPlaylist as it is; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handle low-level playlist loading tasks.
	 * @param filename
	 * @param maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Each load gets a new loader in the field, so a cancel arriving meanwhile reaches this
		// one.
		loader = new Playlist.PlaylistLoader();
		Playlist loaded = null;
		if (loader != null)
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status.
				if (loader.isCancelled() || loader.isFailed())
					;
				else {
					final long ageMillisecs = (now - loader.lastModified);
					// With maxAge 0 or less, any age is accepted. With maxAge 86,400,000 ms and a
					// file modified two days earlier, the age is 172,800,000, so the result is
					// STALE and null is returned. A negative age, from a lastModified in the
					// future, is also STALE unless there is no limit.
					if (!(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loaded = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return loaded;
	}

	/**
	 * Handle playlist save tasks.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field; onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Success returns here; an IOException falls through to ERROR_SAVING and an error
				// broadcast carrying the filename.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Invoked when playlist has been loaded.
	 * @param filename
	 */
	private void handlePlaylistLoaded(String filename, Playlist playlist) {

		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
			// see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Invoked when playlist has been expanded.
	 * @param expanded
	 */
	private void handlePlaylistExpanded(Playlist expanded) {

		if (expanded != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// As in handlePlaylistLoaded, the expanded playlist becomes current before receivers
			// are told.
			currentPlaylist = expanded;
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Invoked when playlist has not been loaded.
	 */
	private void handlePlaylistNotLoaded(String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is whatever loadPlaylist left, e.g. STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		// The status is persisted so that readStatus can answer from any context. commit() writes
		// synchronously, so the value is stored before any broadcast that follows.
		final SharedPreferences preferences = getSharedPreferences(STATE, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Helper method to read the last status written to a shared preference.
	 * @param contextWrapper
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// UNKNOWN is returned when nothing has been stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(STATE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE_KEY)) {
			String statusName = preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusName);
		}
		return readStatus;
	}

	/**
	 * These checks read the stored status, so they still answer after the service has stopped and
	 * from any component.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {

		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio455737_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so the file is accepted however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Load regardless of age
		return loadIntent;
	}

	/**
	 * Broadcast error.
	 */
	private void broadcastError(String filename, String playlistId) {

		// The status is always attached; the filename and playlist id are added only when
		// non-null.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
