/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a stored playlist
 * through Playlist.PlaylistLoader and may reject it as stale. An expand builds a larger playlist
 * from the current one plus four string-array resources, and can save the result. A save writes
 * the current playlist to a file. The static currentPlaylist carries results between requests: a
 * successful load or expand replaces it, and expand and save read it, so one of those (or
 * setCurrentPlaylist) must set it first. Every status change is also written to shared preferences
 * so other components can query it through the static helpers, and a cancel request is caught in
 * onStartCommand so it can reach work already running on the worker.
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

public class Audio455683_PlaylistManager extends IntentService {
	/**
	 * Also names the private shared preferences file that holds the status; the extra keys below
	 * use their own prefix instead.
	 */
	private static final String PACKAGE_NAME = "com.valmelia.lagu.natal.sekolahminggu.Audio455683.PlaylistManager";
	public static final String LOAD_ACTION_NAME = PACKAGE_NAME + ".action.LOAD";
	public static final String EXPAND_ACTION_NAME = PACKAGE_NAME + ".action.EXPAND";
	public static final String SAVE_ACTION_NAME = PACKAGE_NAME + ".action.SAVE";
	public static final String CANCEL_ACTION_NAME = PACKAGE_NAME + ".action.CANCEL";
	public static final String FILENAME_PARAM_NAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_PARAM_NAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_PARAM_NAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_PARAM_NAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_PARAM_NAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_PARAM_NAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_PARAM_NAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_PARAM_NAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_PARAM_NAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS";
	public static final String LOADED_BROADCAST_ACTION_NAME = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String NOT_LOADED_BROADCAST_ACTION_NAME = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXPANDED_BROADCAST_ACTION_NAME = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST_ACTION_NAME = PACKAGE_NAME + ".broadcast.ERROR";
	public static final String SAVED_BROADCAST_ACTION_NAME = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * Static, so it outlives one service instance and is the hand-off between requests and
	 * callers; it is replaced by the loaded and expanded broadcasts and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds whichever loader the latest load or save created.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status, used for broadcast extras and onDestroy; the persisted
	 * copy is what getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and not cleared anywhere here, so for the life of this instance
	 * every later load ends as CANCELLED_LOADING and every later expand as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
    
    public Audio455683_PlaylistManager() {
        super("Audio455683_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio455683_PlaylistManager.currentPlaylist = playlist;
    }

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
    	// A save under way is left to finish; otherwise a busy loader is marked cancelled and a
    	// pending or running expander is cancelled.
    	if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
    		playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION_NAME.equals(action)) {
            	cancelled = true;
            	if (playlistStore != null) {
            		playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
        }
    	// The cancel intent is still queued here and later ignored by onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION_NAME.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(FILENAME_PARAM_NAME);
            	// Without the extra the freshness limit defaults to one day; a value of 0 or less
            	// turns the age check off in loadPlaylist.
            	final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_PARAM_NAME, DateUtils.DAY_IN_MILLIS);
            	// A null or empty filename fails before any loader is created, and the error
            	// broadcast carries ERROR_LOADING.
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// Checked after the load returns because a mid-load cancel makes loadPlaylist
            	// return null with status still LOADING; this turns that into CANCELLED_LOADING.
            	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	if (playlist != null) {
                	broadcastPlaylistLoaded(filename, playlist);
                	return;
                }
                else {
                	// A null result here covers NOT_FOUND, STALE, ERROR_LOADING, or LOADING after
                	// a failed load; receivers tell them apart by the status extra.
                	broadcastPlaylistNotLoaded(filename);
                	return;
                }            	
            }
            else if (EXPAND_ACTION_NAME.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion starts from the shared current playlist, not from anything in the
            	// intent; with none set the request ends as ERROR_EXPANDING.
            	final Playlist playlist = currentPlaylist;
            	if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            	final String playlistID = playlist.id;
            	// A missing resource id extra defaults to 0.
            	final int filesResId = intent.getIntExtra(FILES_RES_ID_PARAM_NAME, 0);
            	final int titlesResId = intent.getIntExtra(TITLES_RES_ID_PARAM_NAME, 0);
            	final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM_NAME, 0);
            	final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_PARAM_NAME, 0);
            	final String filename = intent.getStringExtra(FILENAME_PARAM_NAME);
            	// Only an empty string turns saving off here; a null filename passes this test,
            	// and savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM_NAME, false);
            	
            	Playlist expandedPlaylist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistID);
            		return;
            	}
            	else {
	            	final Resources resources = getResources();
	            	if (resources != null) {
		            	// The expander copies id, title, description, author, category, artwork
		            	// and folder from the current playlist, and the four arrays are passed to
		            	// addTracks side by side.
		            	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            	if (playlistExpander != null) {
			            	String[] files = resources.getStringArray(filesResId);
			            	String[] titles = resources.getStringArray(titlesResId);
			            	String[] descriptions = resources.getStringArray(descriptionsResId);
			            	String[] trackTypes = resources.getStringArray(trackTypesResId);
			            	playlistExpander.description = playlist.description;
			            	playlistExpander.author = playlist.author;
			            	playlistExpander.category = playlist.category;
			            	playlistExpander.artwork = playlist.artwork;
			            	playlistExpander.folder = playlist.folder;
			            	expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		            	}
	            	}
            	}
            	// A cancel during addTracks or build is caught here, after the work, and takes
            	// precedence over any playlist that was built.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistID);
            		return;
            	}
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService is given the playlist as it was before expanding;
            		// currentPlaylist becomes the expanded one only inside the broadcast call
            		// below, and the save runs after that broadcast.
            		AudioService.onPlaylistExpanded(playlist);
                	broadcastPlaylistExpanded(expandedPlaylist);
                	if (saveAfterExpanding) {
                		savePlaylist(expandedPlaylist, filename);
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistID);
                }
            	return;
            }
            else if (SAVE_ACTION_NAME.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(FILENAME_PARAM_NAME);
            	// Saves whatever currentPlaylist holds at this moment; with none set the request
            	// ends as ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            	return;
            }
            else if (CANCEL_ACTION_NAME.equals(action)) {
            	// Cancelling is handled in onStartCommand
            	return;
            }
        }
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale or missing. Cancel and isFailed
     * return without a new status, so status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore != null) {
		    try {  
		    	// Read before the load so the time spent loading does not count toward the
		    	// playlist's age.
		    	long now = System.currentTimeMillis();
		    	playlistStore.load(this, filename);
				if (playlistStore.isCancelled()) return null;
				if (playlistStore.isFailed()) return null;
		    	// Example: maxAgeMillis 86,400,000 and a lastModified 90,000,000 ms before now
		    	// gives an age above the limit, so STALE and null; a lastModified later than now
		    	// gives a negative age and is also treated as stale.
		    	long playlistAge = now - playlistStore.lastModified;
		    	if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
		    		// playlist is no longer fresh
		    		setStatus(PlaylistStatus.STALE);
		    		return null;
		    	}		    	
	        	// Conversion and the AudioService notification happen only for a fresh playlist;
	        	// currentPlaylist itself is set later by broadcastPlaylistLoaded.
	        	playlist = playlistStore.toPlaylist(this);
		    	setStatus(PlaylistStatus.FRESH);
		    	AudioService.onPlaylistLoaded(playlist);
		    }
		    catch (FileNotFoundException e) {
		    	// A missing file is not an error.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException e) {
		    	// Other I/O errors are logged and end as ERROR_LOADING with a null result.
		    	e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
		    }
        }
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist or filename before any loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
            return;
		}
    	setStatus(PlaylistStatus.SAVING);
    	// Kept in playlistStore so a cancel from onStartCommand can mark this save's loader as
    	// cancelled too.
    	playlistStore = new Playlist.PlaylistLoader(playlist);
    	if (playlistStore == null) return;
	    try {
	    	playlistStore.save(this, filename);
	    	// SAVED and its broadcast are reached only when save returns without an IOException.
	    	setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
	    }
	    catch (IOException e) {
	    	e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    }
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// Stored with commit so the value is written before the following broadcast goes out and
    	// getStatus in any component sees it.
    	SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
    		}
    	}
    }
    
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	// UNKNOWN is returned when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// An expand also counts as loading.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context context, String playlistFilename) {
		// Explicit intent aimed at this service; the zero max age disables the staleness check, so
		// any stored copy is accepted.
		Intent intent = new Intent(LOAD_ACTION_NAME, null, context, Audio455683_PlaylistManager.class);
		intent.putExtra(FILENAME_PARAM_NAME, playlistFilename);
		intent.putExtra(MAX_AGE_MILLISECS_PARAM_NAME, 0L);
		return intent;
    }
    
    private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION_NAME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so each caller sets the failure status
		// first for this extra to match it.
		intent.putExtra(STATUS_PARAM_NAME, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_PARAM_NAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(PLAYLIST_ID_PARAM_NAME, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(LOADED_BROADCAST_ACTION_NAME);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Set before sending so receivers that call getCurrentPlaylist see the new playlist.
    		currentPlaylist = playlist;
    		intent.putExtra(FILENAME_PARAM_NAME, filename);
    		intent.putExtra(PLAYLIST_ID_PARAM_NAME, playlist.id);
    		broadcastManager.sendBroadcast(intent);
    	}
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(NOT_LOADED_BROADCAST_ACTION_NAME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell a missing file from a stale or failed one.
		intent.putExtra(STATUS_PARAM_NAME, status.name());
		intent.putExtra(FILENAME_PARAM_NAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(EXPANDED_BROADCAST_ACTION_NAME);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Replaced before the broadcast for the same reason as in broadcastPlaylistLoaded.
    		currentPlaylist = playlist;
    		intent.putExtra(PLAYLIST_ID_PARAM_NAME, playlist.id);
    		broadcastManager.sendBroadcast(intent);
    	}
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(SAVED_BROADCAST_ACTION_NAME);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(FILENAME_PARAM_NAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    public static String getActionPrefix() {
    	// Lets receivers match every action and broadcast name of this service by one prefix.
    	return PACKAGE_NAME + '.';
    }
    
}
