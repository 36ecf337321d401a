/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions.
 * CANCEL is caught in onStartCommand on the main thread, so it sets flags and cancels the active
 * loader or expander while the worker is still busy. Every step records its status through
 * setStatus, which writes both a volatile field and private SharedPreferences, so other components
 * can query it through the static getStatus helpers. The static currentPlaylist holds the last
 * loaded or expanded playlist; EXPAND reads it as its source and SAVE writes it out.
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

import java.io.FileNotFoundException;
import java.io.IOException;

//
// public class Audio455676_PlaylistManager ********************************************************
//
public class Audio455676_PlaylistManager extends IntentService {
	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by CANCEL and read by the worker, hence volatile. It is only ever
	 * set to true, so it affects every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so onDestroy and CANCEL act on the most recently
	 * created loader.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Static, so it is shared by all instances and by callers using the package-private accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent; every broadcast below
	 * depends on it.
	 */
	private LocalBroadcastManager broadcaster;
	
	//
	// PACKAGE-PRIVATE STATIC METHODS ***************************************************************
	//
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//
	// PUBLIC CONSTRUCTOR ***************************************************************************
	//
	public Audio455676_PlaylistManager() {
		super( "Audio455676_PlaylistManager" );
	}

	//
	// PUBLIC METHODS *******************************************************************************
	//
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loading or saving loader is flagged
		// cancelled. A running or pending expander is always cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistLoader != null && ( playlistLoader.isLoading() || playlistLoader.isSaving() ) )
				playlistLoader.state = PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if ( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() ) )
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
		// waiting behind queued intents; the intent is still passed to super and reaches
		// onHandleIntent, which ignores it.
		if ( intent != null ) {
			String action = intent.getAction();
			if ( CANCEL.equals( action ) ) {
				cancelled = true;
				if ( playlistLoader != null )
					playlistLoader.state = PlaylistLoader.PlaylistLoaderState.CANCELLED;
				if ( playlistExpander != null )
					playlistExpander.cancel();
				// stopSelf() without a start id stops the service whatever intents are still
				// queued.
				this.stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	//
	// PROTECTED METHODS ****************************************************************************
	//
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String
					filename = intent.getStringExtra( EXTRA_FILENAME );
				final long
					maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS );
				Playlist playlist = null;
				if ( filename != null && !"".equals( filename ) ) {
					playlist = loadPlaylist( filename, maxAgeMillisecs );
					// A cancellation from any of three sources (the flag, the loader, the
					// expander) discards the result and reports CANCELLED_LOADING.
					if ( !cancelled && ( playlistLoader == null || !playlistLoader.isCancelled() ) && ( playlistExpander == null || !playlistExpander.isCancelled() ) ) {
						if ( playlist != null ) {
							if ( playlist != null ) {
								final Intent localIntent = new Intent();
								localIntent.setAction( PLAYLIST_LOADED );
								localIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// currentPlaylist changes only on success and before the
								// broadcast, so receivers can read it through getCurrentPlaylist.
								currentPlaylist = playlist;
								localIntent.putExtra( EXTRA_FILENAME, filename );
								localIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								broadcaster.sendBroadcast( localIntent );
							}
						} else {
							// The status sent here is whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
							// failure without an exception.
							final Intent localIntent = new Intent();
							localIntent.setAction( PLAYLIST_NOT_LOADED );
							localIntent.addCategory( Intent.CATEGORY_DEFAULT );
							localIntent.putExtra( EXTRA_STATUS, status.name() );
							localIntent.putExtra( EXTRA_FILENAME, filename );
							broadcaster.sendBroadcast( localIntent );
						}
					} else {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if ( EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				boolean saveAfterExpanding = false;
				String
					filename = null,
					playlistId = null;
				int
					filesResId = 0,
					titlesResId = 0,
					descriptionsResId = 0,
					tracktypesResId = 0;
				// The static is read once so the whole expansion uses one source even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				if ( sourcePlaylist != null ) {
					playlistId = sourcePlaylist.id;
					// All four resource ids are needed: getStringArray throws
					// Resources.NotFoundException for an id that doesn't exist, such as the
					// default 0.
					filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					tracktypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if ( !"".equals( filename ) )
						saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourcePlaylist.id );
						return;
					} else if ( sourcePlaylist != null ) {
						final Resources r = this.getResources();
						if ( r != null ) {
							playlistExpander = new PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title );
							if ( playlistExpander != null ) {
								final String[] files = r.getStringArray( filesResId );
								final String[] titles = r.getStringArray( titlesResId );
								final String[] descriptions = r.getStringArray( descriptionsResId );
								final String[] trackTypes = r.getStringArray( tracktypesResId );
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.artwork = sourcePlaylist.artwork;
								playlistExpander.folder = sourcePlaylist.folder;
								playlist = playlistExpander.addTracks(
									files,
									titles,
									descriptions,
									trackTypes
								).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Cancellation is checked after build, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when a playlist was produced.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else
						if ( playlist != null ) {
							setStatus( PlaylistStatus.EXPANDED );
							// AudioService is told about the source playlist, not the expanded
							// one.
							AudioService.onPlaylistExpanded( sourcePlaylist );
							if ( playlist != null ) {
								final Intent localIntent = new Intent();
								localIntent.setAction( PLAYLIST_EXPANDED );
								localIntent.addCategory( Intent.CATEGORY_DEFAULT );
								currentPlaylist = playlist;
								localIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
								broadcaster.sendBroadcast( localIntent );
							}
							// The save runs inside the same intent, so its SAVED or ERROR_SAVING
							// status replaces EXPANDED.
							if ( saveAfterExpanding )
								savePlaylist( playlist, filename );
						} else {
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, playlistId );
						}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final String
					filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			} else if ( CANCEL.equals( action ) ) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	//
	// PRIVATE METHODS ******************************************************************************
	//
	private Playlist loadPlaylist( String filename, long maxAge ) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if ( playlistLoader != null ) {
			try {
				// The time is taken before loading, so the load's own duration doesn't add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load( this, filename );
				if ( !playlistLoader.isCancelled() && !playlistLoader.isFailed() ) {
					long age = now - playlistLoader.lastModified;
					// A max age of zero or less turns the check off, and a negative age (a
					// modified time in the future) counts as stale. Example: with one day allowed,
					// a 25-hour-old file gives STALE and a null result.
					if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
						setStatus( PlaylistStatus.STALE );
					else {
						playlist = playlistLoader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			} catch ( FileNotFoundException fnfe ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		// Replacing the field lets onDestroy see this loader, but it leaves a saving loader alone
		// while the status is SAVING.
		playlistLoader = new PlaylistLoader( playlist );
		if ( playlistLoader != null ) {
			try {
				playlistLoader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				final Intent localIntent = new Intent();
				localIntent.setAction( PLAYLIST_SAVED );
				localIntent.addCategory( Intent.CATEGORY_DEFAULT );
				localIntent.putExtra( EXTRA_FILENAME, filename );
				broadcaster.sendBroadcast( localIntent );
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}
	
	/**
	 * The field is updated first and then persisted with commit(), which writes before returning,
	 * so getStatus called afterwards sees the new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
			"com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if ( sharedPrefsEditor != null ) {
				sharedPrefsEditor.putString( "STATUS", status.name() );
				sharedPrefsEditor.commit();
			}
		}
	}
	
	//
	// PACKAGE-PRIVATE STATIC METHODS ***************************************************************
	//
	static PlaylistStatus getStatus( ContextWrapper context ) {
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
			"com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if ( sharedPrefs != null && sharedPrefs.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf( sharedPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Action and broadcast names are this prefix plus a suffix; the extra keys use their own
	 * literal prefix.
	 */
	public static String getActionPrefix() {
		return "com.valmelia.lagu.natal.sekolahminggu.Audio455676.PlaylistManager.";
	}

	final static String
		CANCEL = getActionPrefix() + "action.CANCEL",
		EXPAND = getActionPrefix() + "action.EXPAND",
		LOAD = getActionPrefix() + "action.LOAD",
		SAVE = getActionPrefix() + "action.SAVE",
		PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		ERROR = getActionPrefix() + "broadcast.ERROR",
		EXTRA_STATUS = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILENAME = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILENAME",
		EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	/**
	 * A max age of 0 makes the load ignore the file's age.
	 */
	final static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( LOAD, null, context, Audio455676_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE, 0L );
		return intent;
	}
	
	//
	// PRIVATE METHODS ******************************************************************************
	//
	private void broadcastError( String playlistFilename, String playlistId ) {
		// The current status name is always sent; the filename and playlist id are added only when
		// not null.
		final Intent localIntent = new Intent();
		localIntent.setAction( ERROR );
		localIntent.addCategory( Intent.CATEGORY_DEFAULT );
		localIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( playlistFilename != null )
			localIntent.putExtra( EXTRA_FILENAME, playlistFilename );
		if ( playlistId != null )
			localIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcaster.sendBroadcast( localIntent );
	}
}
