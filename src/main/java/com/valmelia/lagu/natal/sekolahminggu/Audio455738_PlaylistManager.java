/*
 * Runs playlist load, expand and save requests in the background and reports each outcome to the
 * rest of the app through local broadcasts. A caller starts the service with an action intent;
 * onHandleIntent runs it on the IntentService worker thread, and the private load and save helpers
 * drive a Playlist.PlaylistLoader while expansion drives a Playlist.PlaylistExpander fed from
 * string-array resources. The last loaded or expanded playlist sits in a static field that expand
 * and save read. Each status change goes through setStatus into private SharedPreferences, so the
 * static query methods can read progress from any context.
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
 * Service that loads, expands and saves playlists in the background.
 */
public class Audio455738_PlaylistManager extends IntentService {
    /**
     * Shared by the action names and by every broadcast action built below, for example
     * ACTION_PREFIX + "broadcast.ERROR", so receivers must match on this exact prefix.
     */
    private static final String ACTION_PREFIX = "com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager.";

    /**
     * Lets receivers build the broadcast action names (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR) from the same prefix the service uses.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The four resource id extras name string arrays that ACTION_EXPAND reads; their key prefix
     * differs from ACTION_PREFIX, so they cannot be derived from it.
     */
    public static final String EXTRA_FILES_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME";
    /**
     * A zero or negative value turns off the age check in loadPlaylist; if the extra is absent,
     * ACTION_LOAD uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS";

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread; volatile keeps the latest value visible across both.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and not reset anywhere in this class, so later load and expand
     * requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a single service instance; replaced by a successful load or expand
     * and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio455738_PlaylistManager() {
        super("Audio455738_PlaylistManager");
    }

    /**
     * Lets other classes in the package choose the playlist that the next ACTION_EXPAND or
     * ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio455738_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Used for sending broadcasts to receivers in this app only
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any running load unless a save is in progress
        if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isLoading() || loader.isSaving())) {
            // Only the state is changed here; onHandleIntent sees it through loader.isCancelled()
            // once loadPlaylist returns.
            loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander at once instead of waiting behind the job in progress; the cancel intent still goes
     * to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop any running load or expansion
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks for the service to stop whatever other
                // requests are queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService hands intents to this method one at a time, so load, expand and save never
     * overlap inside one instance; each branch sets a status before it broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once with ERROR_LOADING; when the name is null,
            // the ERROR broadcast carries no filename extra.
            if ((null == filename) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked only after the load returns, because a cancel can arrive from onStartCommand
            // while load() runs; a cancelled run reports CANCELLED_LOADING even when a playlist
            // was read and leaves currentPlaylist untouched.
            if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (null != playlist) {
                if (null != playlist) {
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the loaded playlist.
                    currentPlaylist = playlist;
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    // Broadcasts the Intent via LocalBroadcastManager to receivers in this app only.
                    localBroadcastManager.sendBroadcast(bcIntent);
                }
            } else {
                // Reached without cancellation: EXTRA_STATUS carries the reason loadPlaylist left,
                // namely STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                // reported failure.
                Intent bcIntent = new Intent();
                bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_STATUS, status.name());
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(bcIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static reference is read once, so a setCurrentPlaylist call during expansion
            // cannot swap the source; with no current playlist the request ends as
            // ERROR_EXPANDING.
            final Playlist sourcePlaylist = currentPlaylist;
            String playlistId = null;
            if (null != sourcePlaylist) {
                playlistId = sourcePlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Absent extras become 0, so callers must supply all four array ids for getStringArray
            // to find them.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename never saves. A null filename with the flag set yields true, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist returnedPlaylist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (null == sourcePlaylist) {
                returnedPlaylist = null;
            } else {
                Resources resources = getResources();
                if (null != resources) {
                    // Expanding the playlist
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (null != expander) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is copied from the source so the expanded playlist keeps it;
                        // only the tracks come from the resource arrays.
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.category = sourcePlaylist.category;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.folder = sourcePlaylist.folder;
                        returnedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        returnedPlaylist = null;
                    }
                } else {
                    returnedPlaylist = null;
                }
            }
            // Tested before the null check, so cancellation wins: a cancelled expansion reports
            // CANCELLED_EXPANDING even if build() returned a playlist.
            if ((null != expander) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (null == returnedPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the source playlist, before currentPlaylist is
                // replaced by the expanded one.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                if (null != returnedPlaylist) {
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = returnedPlaylist;
                    bcIntent.putExtra(EXTRA_PLAYLIST_ID, returnedPlaylist.id);
                    // Broadcasts the Intent via LocalBroadcastManager to receivers in this app only.
                    localBroadcastManager.sendBroadcast(bcIntent);
                }
                // The save runs on the same worker thread after the EXPANDED broadcast, so status
                // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if (saveFile) {
                    savePlaylist(returnedPlaylist, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * A new loader is made for each call and kept in the field for cancellation. The result is
     * null on cancel or failure, when status stays LOADING, and on a stale file or I/O error, when
     * status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist returnedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return returnedPlaylist;
        }
        try {
            // Taken before load() so the age is measured from when the request began, not from
            // when reading finished.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }

            // A positive maxAge rejects files that are too old or dated in the future
            if ((maxAge > 0) && ((now - loader.lastModified < 0) || (now - loader.lastModified > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            returnedPlaylist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(returnedPlaylist);
        } catch (FileNotFoundException fne) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return returnedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader and writes it; success broadcasts PLAYLIST_SAVED, while
     * bad input or an IOException sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        try {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field, but onDestroy leaves it running because status is SAVING at this
            // point.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent bcIntent = new Intent();
            bcIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcIntent.putExtra(EXTRA_FILENAME, filename);
            // Broadcasts the Intent via LocalBroadcastManager to receivers in this app only.
            localBroadcastManager.sendBroadcast(bcIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so a
     * getStatus call made right afterwards reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Add status to SharedPreferences
        SharedPreferences preferences = getSharedPreferences("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.valmelia.lagu.natal.sekolahminggu.Audio455738.PlaylistManager", MODE_PRIVATE);
        if ((null != preferences) && (preferences.contains("STATUS"))) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            returnedStatus = PlaylistStatus.valueOf(statusString);
        }

        return returnedStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted value, so after the service stops these report the last status written
     * until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit intent addressed to this service; the caller still has to start it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio455738_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Carries the current status so receivers can tell cancellation from errors; filename and
     * playlist id are added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(ACTION_PREFIX+"broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent via LocalBroadcastManager to receivers in this app only.
        localBroadcastManager.sendBroadcast(bcIntent);
    }
}
