/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a file through
 * PlaylistLoader and, if it is fresh enough, stores it in the static currentPlaylist. An expand
 * builds a new playlist from four string-array resources plus the current playlist's metadata,
 * replaces currentPlaylist, and can then save it. A save writes currentPlaylist to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, which the
 * static helpers read back, while a CANCEL intent is handled on the main thread so it can stop
 * work already running.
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

import com.valmelia.lagu.natal.sekolahminggu.Playlist.PlaylistExpander;
import com.valmelia.lagu.natal.sekolahminggu.Playlist.PlaylistLoader;
import com.valmelia.lagu.natal.sekolahminggu.Playlist.PlaylistLoader.PlaylistLoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio455684_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Preferences file where setStatus persists the latest status under KEY_STATUS, so getStatus
     * can read it from any ContextWrapper.
     */
    private static final String STATUS_PREFS_NAME = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.";

    private static final String ACTION_LOAD = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.action.SAVE";

    // load/save parameters
    private static final String EXTRA_FILENAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // expansion parameters
    private static final String EXTRA_FILES_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // parameters for broadcast result
    private static final String EXTRA_STATUS = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS";

    // broadcast result
    private static final String EXTRA_PLAYLIST_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_LOADED = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.broadcast.ERROR";

    // cancel
    private static final String ACTION_CANCEL = "com.valmelia.lagu.natal.sekolahminggu.Audio455684.PlaylistManager.action.CANCEL";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load or save, and the expander for every expand, so main-thread cancel
     * paths always reach the object doing the current work.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a CANCEL intent and never reset here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Shared across instances, so the playlist outlives this service between intents. Besides
     * setCurrentPlaylist, it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other classes supply the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio455684_PlaylistManager() { super("Audio455684_PlaylistManager"); }

    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every load, expand and save outcome is
        // broadcast through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A running save is left to finish; a load is cancelled by writing the loader's state
        // directly, while the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isSaving() || loader.isLoading()) {
                    loader.state = PlaylistLoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the intent being handled; stopSelf then leads to onDestroy.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        // The intent is still queued, CANCEL included; onHandleIntent matches no branch for CANCEL
        // and drops it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Runs on the worker thread and dispatches on the action; each branch ends with a status and,
     * on most paths, a broadcast.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        boolean saveAfterExpanding;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day. createLoadIntent always sends 0, so its loads
            // skip the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);  // defaults to 24 hours
            // A missing or empty filename fails before any loader is created, with ERROR_LOADING
            // and an error broadcast that carries no filename when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after the load returns, because a cancel can arrive while the loader is
            // reading.
            if (cancelled || (loader != null && loader.isCancelled()) ||
               (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
            // reports failure without throwing; it goes in the broadcast so receivers can tell
            // which.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast, so a receiver calling getCurrentPlaylist sees the
                // new playlist.
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs an earlier successful load or setCurrentPlaylist call; without one
            // it ends in ERROR_EXPANDING with an error broadcast carrying no ids.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            Playlist expandedPlaylist = null;
            String filename = null;

            if (playlist != null) {
                playlistId = playlist.id;

                // Callers must supply all four array ids: 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns saving off, but a null one does not: null with the flag
                // set still reaches savePlaylist, which rejects it with ERROR_SAVING.
                saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (!cancelled) {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesId);
                                String[] titlesArray = resources.getStringArray(titlesId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesId);

                                // Copies the metadata so the expanded playlist keeps the source
                                // playlist's description, author, category, artwork and folder; id
                                // and title come through the constructor.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expander.folder = playlist.folder;

                                // The four resource arrays are passed to addTracks in files,
                                // titles, descriptions, track-types order.
                                expandedPlaylist = expander.addTracks(
                                    filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // build() can be cancelled from onStartCommand while it runs.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService is told of the expansion before the EXPANDED broadcast goes out.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaced before the broadcast, so receivers read the expanded playlist through
                // getCurrentPlaylist.
                currentPlaylist = expandedPlaylist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saving runs in the same worker call, so SAVED or ERROR_SAVING overwrites EXPANDED,
            // and a saved broadcast follows the expanded one.
            if (saveAfterExpanding && expandedPlaylist != null) {
                savePlaylist(expandedPlaylist, filename);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds; a null playlist or missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check; every other path
     * returns null after setting a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Captured before the load, so age runs from the request time. With the one-day
                // default, a file modified 2 hours earlier is FRESH and one modified 30 hours
                // earlier is STALE. A timestamp in the future gives a negative age, which is STALE
                // unless maxAge is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gets its own status and no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * The new loader wraps the playlist and replaces the field, so CANCEL can reach it; onDestroy
     * leaves it alone while status is SAVING. Every failure falls through to the ERROR_SAVING
     * lines at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit is synchronous, so the status is on disk before the next broadcast, and other
     * components calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws on any string that is not an
     * enum name; setStatus only stores enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so components that hold no reference to this service can still
     * check its progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * An explicit intent aimed at this service; its max age of 0 makes the load accept a file of
     * any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio455684_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must handle them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        localBroadcastManager.sendBroadcast(intent);
    }
}
