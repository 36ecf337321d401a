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
 * Background service that loads, expands and saves the shared current playlist. It stores its
 * status in SharedPreferences and reports each outcome through local broadcasts.
 */
public class Audio455681_PlaylistManager extends IntentService {

	// Intent actions and extras handled and sent by this service
	private static final String ACTION_PREFIX =
			"com.valmelia.lagu.natal.sekolahminggu.Audio455681.PlaylistManager";
	/**
	 * Extras use a different prefix from actions, so receivers must read them by the EXTRA_ names
	 * and not build them from getActionPrefix().
	 */
	private static final String EXTRA_PREFIX =
			"com.valmelia.lagu.natal.sekolahminggu.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String BROADCAST_ACTION_ERROR =
			ACTION_PREFIX + ".broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because these are written on the worker thread in onHandleIntent but read on the
	 * main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Static, so the playlist outlives this service instance and is shared with other classes in
	 * the package through the accessors below.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * As an intent service, requests are queued and handled one at a time
	 * on a background worker thread
	 */
	public Audio455681_PlaylistManager() {
		super("Audio455681_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This method provides access to the current playlist, if it has already
	 * been loaded. It can be called by other classes in this package to avoid
	 * the cost of loading a playlist if it has already been loaded
	 * @return  Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a playlist is being saved, stop a running load
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// We're loading a playlist
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// We're expanding a playlist
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Cancel is handled here because onStartCommand runs on the main thread before the intent is
	 * queued. If it waited for onHandleIntent, it would sit behind the very request it is meant to
	 * stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)	{
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)	{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is one day.
				// createLoadIntent always sets 0 instead, for no limit.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(
							filename, maxAgeMilliSecs);
					// Cancellation is checked before the result. A playlist read before the cancel
					// arrived is then dropped, and it does not replace the current playlist.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING. The status extra tells
						// receivers which one applies.
						broadcastPlaylistFileNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Take a local reference to the static playlist so that a concurrent
				// setCurrentPlaylist cannot swap it mid-expansion.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					// Kept so that error broadcasts can name the playlist being expanded.
					final String workingPlaylistId = unexpandedPlaylist.id;
					final int filesArrayId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String desiredFilename = intent.getStringExtra(
							EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns off saving after expansion, whatever the extra says.
					if (!"".equals(desiredFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(
										filesArrayId);
								String[] fileTitles = resources.getStringArray(
										titlesArrayId);
								String[] fileDescriptions = resources.getStringArray(
										descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(
										trackTypesArrayId);
								// Id and title go to the constructor; description, author, category,
								// artwork and folder are copied from the unexpanded playlist. The
								// track lists come from the four resource arrays.
								expander.description =
										unexpandedPlaylist.description;
								expander.author =
										unexpandedPlaylist.author;
								expander.category =
										unexpandedPlaylist.category;
								expander.artwork =
										unexpandedPlaylist.artwork;
								expander.folder =
										unexpandedPlaylist.folder;
								expandedPlaylist = expander.addTracks(
										fileNames, fileTitles, fileDescriptions,
										trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// Status is set before broadcasting so that a receiver calling getStatus
						// sees EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							// The expanded playlist is passed in directly;
							// broadcastPlaylistExpanded has already made it the current one.
							savePlaylist(expandedPlaylist, desiredFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, workingPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing for onHandleIntent to do here; cancelling is
				// handled in onStartCommand
			}
		}
	}

	/**
	 * This method loads a playlist from persistent storage, unless it is
	 * older than the allowed age.
	 * @param filename      name of playlist file in persistent storage
	 * @param maxAgeMilliSecs
	 *     maximum allowable age of unexpanded playlist in milliseconds;
	 *     0 or less for no limit
	 * @return              Playlist object, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening the file, so the time spent opening does not
				// count toward the playlist's age.
				final long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageMilliSecs = nowMilliSecs -
							loader.lastModified;
					// A timestamp in the future gives a negative age and is treated as stale too.
					// With a one-day limit, a playlist written 25 hours ago has an age of
					// 90,000,000 ms, which is over 86,400,000, so it is not read.
					if (maxAgeMilliSecs > 0 &&
							(ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Kept apart from other IO errors so that receivers can tell a missing file from
				// an unreadable one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * This method saves a Playlist object passed to it into a file in
	 * persistent storage and broadcasts the result
	 * @param playlist      Playlist to be saved
	 * @param filename      Name of playlist file to create in persistent
	 *      storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every failure path falls through to the ERROR_SAVING broadcast below. This includes a
		// null playlist and a null or empty filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistFileSaved(filename);
					// Returning here skips the error broadcast after a successful write.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * This method updates a SharedPreferences object with the current state
	 * of the PlaylistManager, so that other objects can find out whether a
	 * playlist is being loaded, expanded or saved.
	 * @param status        New status of PlaylistManager
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in a field for onDestroy and for the status extra of broadcasts. Also stored in
		// preferences so other components can query it with getStatus without binding to the
		// service.
		this.status = status;

		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() returns only after the write, so the stored status is current before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * This method gets the current state of the PlaylistManager from a
	 * SharedPreferences object.
	 * @param context
	 *     Context to use for retrieving PlaylistManager settings
	 * @return              PlaylistManager status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				ACTION_PREFIX, Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * This method checks the PlaylistManager's state and returns true if it is
	 * EXPANDING
	 * @param context
	 *     Context to use for retrieving PlaylistManager settings
	 * @return              true if EXPANDING status
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * This method checks the PlaylistManager's state and returns true if it is
	 * either LOADING or EXPANDING
	 * @param context
	 *     Context to use for retrieving PlaylistManager settings
	 * @return              true if LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * This method checks the PlaylistManager's state and returns true if it is
	 * either SAVING or EXPANDING
	 * @param context
	 *     Context to use for retrieving PlaylistManager settings
	 * @return              true if SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * This function makes the loaded playlist the current one and alerts
	 * other services and the user interface that it has been loaded.
	 * @param playlist      Loaded playlist
	 * @param filename      Filename of loaded playlist
	 */
	private void broadcastPlaylistLoaded(Playlist playlist,
			String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					currentPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * This function alerts other services and the user interface that the
	 * playlist couldn't be loaded
	 * @param filename      Filename that couldn't be loaded
	 */
	private void broadcastPlaylistFileNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This function makes the expanded playlist the current one and alerts
	 * other services and the user interface that it has been expanded
	 * @param playlist      Expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					currentPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * This function alerts other services and the user interface that the
	 * playlist has been saved
	 * @param filename      Filename that the playlist was saved as
	 */
	private void broadcastPlaylistFileSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This function broadcasts the current status when a request couldn't
	 * be completed
	 * @param filename      Filename of the playlist, or null
	 * @param playlistId    Unique playlist ID, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status first, since the broadcast carries the current status name.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// A null filename or id is left out of the intent rather than sent as a null extra.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This util function provides the action prefix for this service, so
	 * that it can be combined with a specific action, for example to set up
	 * the IntentFilter of a BroadcastReceiver.
	 * @return The action prefix
	 */
	public static String getActionPrefix() {
		// The trailing dot lets callers append a suffix, e.g. getActionPrefix() +
		// "broadcast.ERROR" equals BROADCAST_ACTION_ERROR.
		return ACTION_PREFIX + ".";
	}

	/**
	 * This method creates a Load Intent for the given file, with no limit
	 * on the playlist's age
	 * @param context
	 *     Context used to address this service
	 * @param filename      File to load
	 * @return              Load playlist Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio455681_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so any stored playlist is read however old it
		// is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
}
