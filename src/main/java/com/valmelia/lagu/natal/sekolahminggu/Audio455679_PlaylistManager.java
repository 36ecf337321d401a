/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Each request arrives as an intent whose action is LOAD, EXPAND or SAVE,
 * and its handler records progress through setStatus. setStatus keeps the status in a field and
 * also in private shared preferences, so the static getStatus helpers can read it from other
 * components. A successful load or expansion replaces the static current playlist, which EXPAND
 * and SAVE then take as their input. CANCEL is handled in onStartCommand on the main thread: it
 * flags the running loader or expander, so the worker reports a cancelled status instead of a
 * result.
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

public class Audio455679_PlaylistManager extends IntentService
{
        /**
         * Static, so other classes can read it through getCurrentPlaylist without a service
         * instance. It is replaced only by setCurrentPlaylist, after a successful load or
         * expansion or when called from outside.
         */
        private static Playlist currentPlaylist;
        /**
         * Volatile because onStartCommand and onDestroy run on the main thread and change its
         * state while the worker thread is inside loadPlaylist or savePlaylist. Each load or save
         * creates a new loader in this field.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Volatile for the same reason as loader. expandPlaylist sets it, and it stays set after
         * the expansion ends, so later LOAD checks on this instance also look at it.
         */
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Only the CANCEL branch writes it, always to true. It stays set for the rest of this
         * service instance's life.
         */
        private volatile boolean cancelRequested;
        /**
         * Assigned in onCreate, which runs before any intent reaches onStartCommand or
         * onHandleIntent.
         */
        private LocalBroadcastManager broadcaster;
        /**
         * The in-memory copy of the last status set. sendError and the NOT_LOADED broadcast send
         * its name as the STATUS extra.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        public Audio455679_PlaylistManager()
        {
                // IntentService uses this name for its worker thread.
                super("Audio455679_PlaylistManager");
        }

        static void setCurrentPlaylist(Playlist playlist)
        {
            currentPlaylist = playlist;
        }

        static Playlist getCurrentPlaylist()
        {
            return currentPlaylist;
        }

        @Override
        public void onCreate()
        {
            super.onCreate();
            // Local broadcasts reach only receivers registered in this app's process.
            broadcaster = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy()
        {
                // While a save is in progress, the loader is left to finish writing. Otherwise an
                // active load or save is flagged cancelled. The expander is cancelled whatever the
                // status.
                if (status != PlaylistStatus.SAVING)
                {
                        if (loader != null && (loader.isLoading() || loader.isSaving()))
                        {
                                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                        }
                }
                
                if (expander != null && (expander.isPending() || expander.isRunning()))
                {
                	expander.cancel();
                }
                
                super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            if (intent != null)
            {
                final String action = intent.getAction();
                // CANCEL has to be handled here rather than in onHandleIntent. The worker runs
                // queued intents one at a time, so a queued cancel would only be seen after the
                // current job had finished.
                if ("com.valmelia.lagu.natal.sekolahminggu.Audio455679.PlaylistManager.action.CANCEL".equals(action)) {
                    cancelRequested = true;
                    if (loader != null)
                    {
                                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                    }

                    if (expander != null)
                    {
                        expander.cancel();
                    }

                    // Stopping the service leads to onDestroy, which repeats the cancel checks on
                    // the loader and expander.
                    stopSelf();
                }
            }

                // The superclass queues every intent for onHandleIntent, CANCEL included. CANCEL
                // then reaches the empty branch there and does nothing more.
                return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            if (intent == null) {
                return;
            }
            
            final String action = intent.getAction();
            if ("com.valmelia.lagu.natal.sekolahminggu.Audio455679.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME");
                // The default is one day. A value of 0 or less turns the age check
                // off, as createLoadIntent does.
                final long maxAge = intent.getLongExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails before any loader is created. For a null name, the
                // error broadcast carries ERROR_LOADING and no FILENAME extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                else {
                    // Returns null for a stale, missing, unreadable, failed or cancelled load.
                    // Each of these outcomes has already set its own status inside loadPlaylist.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result. The flag, the loader or an expander left
                    // from an earlier EXPAND on this instance can each turn this request into
                    // CANCELLED_LOADING.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before broadcaster.sendBroadcast is called, so
                            // receivers calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", filename);

                            broadcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left. For example, STALE when the
                        // file is older than maxAge or NOT_FOUND when it is missing, so receivers
                        // can tell why nothing was loaded.
                        broadcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455679.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND needs a current playlist, from setCurrentPlaylist or an earlier load or
                // expansion.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // Taken before expanding so that error broadcasts can name the base playlist even
                // when no expanded playlist comes back.
                String playlistId = basePlaylist.id;
                
                // All four ids are read with getStringArray in expandPlaylist, so each must name a
                // string-array resource.
                final int filesResId = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                
                final String savePlaylistName = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a name other than the empty string. A missing name
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(savePlaylistName) && intent.getBooleanExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                Playlist playlist;
                // Checked before any work starts, so a cancel that arrived earlier skips the
                // expansion entirely.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, basePlaylist.id);
                    return;
                } else
                    playlist = expandPlaylist(basePlaylist, filesResId, titlesResId, descsResId, trackTypesResId);

                // An expander cancelled during addTracks or build reports CANCELLED_EXPANDING,
                // even if a playlist was returned.
                if (expander != null && expander.isCancelled())
                {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Called with the base playlist before the current playlist is replaced, so
                    // getCurrentPlaylist still returns the base during this call.
                    AudioService.onPlaylistExpanded(basePlaylist);

                    if (playlist != null)
                    {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                    }
                    
                    // Runs on the same worker thread after the EXPANDED broadcast. It moves the
                    // status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, savePlaylistName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455679.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever playlist is current. A null current playlist ends in ERROR_SAVING
                // inside savePlaylist.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.valmelia.lagu.natal.sekolahminggu.Audio455679.PlaylistManager.action.CANCEL".equals(action)) {
                
            }
        }

        private Playlist loadPlaylist(String filename, long maxAge)
        {
                Playlist playlist = null;

                loader = new Playlist.PlaylistLoader();
                if (loader != null)
                {
                        try {
                            // Read before loading, so the age is measured from the start of this
                            // request, not from when reading ended.
                            long now = System.currentTimeMillis();

                            loader.load(this, filename);

                            // A cancelled or failed load leaves the status at LOADING and returns
                            // null.
                            if (!loader.isCancelled() && !loader.isFailed())
                            {
                                // Example: a file last modified 30 hours before now gives an age
                                // of 108,000,000 ms. With the one-day maxAge of 86,400,000 ms that
                                // is STALE and the result is null. A negative age, meaning a
                                // modification time after now, is also stale. A maxAge of 0 skips
                                // both checks.
                                long age = now - loader.lastModified;
                                if (maxAge > 0 && (age < 0 || age > maxAge))
                                {
                                        setStatus(PlaylistStatus.STALE);
                                }
                                else
                                {
                                        playlist = loader.toPlaylist(this);

                                        setStatus(PlaylistStatus.FRESH);
                                        
                                        // AudioService hears of the playlist before the LOADED
                                        // broadcast and before the current playlist is replaced.
                                        AudioService.onPlaylistLoaded(playlist);
                                }
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                                // This catch must come before the IOException catch, because
                                // FileNotFoundException is a subclass of IOException.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException e)
                        {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                return playlist;
        }

        /**
         * Builds a new playlist from four string arrays, copying id, title, description, author,
         * category, artwork and folder from the base. Returns null when there is no base playlist.
         */
        private Playlist expandPlaylist(Playlist basePlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
        {
                Playlist playlist = null;

                if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null)
                    {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while addTracks or build is running.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null)
                            {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expander is built with only the id and title, so the
                                    // remaining metadata has to be copied across by hand.
                                    expander.description = basePlaylist.description;
                                    expander.author = basePlaylist.author;
                                    expander.category = basePlaylist.category;
                                    expander.artwork = basePlaylist.artwork;
                                    expander.folder = basePlaylist.folder;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                    }
                }
                
                return playlist;
        }

        private void savePlaylist(Playlist playlist, String filename)
        {
                // Fails without creating a loader. The error broadcast carries the filename only
                // when it is not null.
                if (playlist == null || filename == null || "".equals(filename))
                {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        sendError(filename, null);
                }
                else
                {
                        // Set again here because EXPAND also calls this method. While SAVING,
                        // onDestroy leaves the loader alone.
                        setStatus(PlaylistStatus.SAVING);

                        // Replaces any earlier loader with one wrapping this playlist, so a CANCEL
                        // during the save flags the loader that is writing.
                        loader = new Playlist.PlaylistLoader(playlist);
                        if (loader != null)
                        {
                                try
                                {
                                        loader.save(this, filename);

                                        // Set before the broadcast, so receivers that call
                                        // getStatus see SAVED.
                                        setStatus(PlaylistStatus.SAVED);

                                        Intent broadcast = new Intent();
                                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                        broadcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", filename);

                                        broadcaster.sendBroadcast(broadcast);
                                }
                                catch (IOException e)
                                {
                                        e.printStackTrace();

                                        setStatus(PlaylistStatus.ERROR_SAVING);

                                        sendError(filename, null);
                                }
                        }
                }
        }

        private void setStatus(PlaylistStatus status)
        {
                this.status = status;

                // The preferences file is named after the action prefix without its trailing dot.
                // getStatus builds the same name, so the two expressions must stay identical.
                SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

                if (prefs != null)
                {
                        SharedPreferences.Editor editor = prefs.edit();

                        if (editor != null)
                        {
                                editor.putString("STATUS", status.name());
                                // commit writes before returning, so the status is stored by the
                                // time the broadcast that follows is sent.
                                editor.commit();
                        }
                }
        }

        /**
         * Reads the persisted status, so it works from any component, even when no service
         * instance exists. Returns UNKNOWN when nothing has been stored yet.
         */
        static PlaylistStatus getStatus(ContextWrapper context)
        {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;

                SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
                if (prefs != null && prefs.contains("STATUS"))
                {
                        // Stored names come from status.name() in setStatus. Renaming or removing
                        // an enum constant would make valueOf throw IllegalArgumentException for
                        // an older stored value.
                        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }

                return status;
        }

        static boolean isExpanding(ContextWrapper context)
        {
                return getStatus(context) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(ContextWrapper context)
        {
                PlaylistStatus status = getStatus(context);
                return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(ContextWrapper context)
        {
                PlaylistStatus status = getStatus(context);
                return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        }

        static Intent createLoadIntent(Context packageContext, String filename)
        {
                // Builds an explicit intent aimed at this service class, carrying the LOAD action.
                Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.Audio455679.PlaylistManager.action.LOAD", null, packageContext, Audio455679_PlaylistManager.class);

                intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", filename);

                // A max age of 0 turns the staleness check in loadPlaylist off, so the file loads
                // whatever its age.
                intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

                return intent;
        }

        /**
         * One ERROR broadcast covers every failure and cancellation. The STATUS extra tells them
         * apart, and the FILENAME and PLAYLIST_ID extras are added only when they are not null.
         */
        private void sendError(String filename, String playlistId)
        {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS", status.name());

                if (filename != null)
                {
                        broadcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME", filename);
                }

                if (playlistId != null)
                {
                        broadcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                }

                broadcaster.sendBroadcast(broadcast);
        }

        /**
         * The action strings compared in onHandleIntent are this prefix plus "action.LOAD",
         * "action.EXPAND", "action.SAVE" or "action.CANCEL". The broadcasts and the preferences
         * name are also built from it.
         */
        public static String getActionPrefix()
        {
                return "com.valmelia.lagu.natal.sekolahminggu.Audio455679.PlaylistManager.";
        }
}
