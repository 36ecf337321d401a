/*
 * Plays a playlist's tracks in a bound and started service and reports every change through local
 * broadcasts. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT into calls to play, pause,
 * stop and startTrack, while bound screens read state and seek through the binder. startTrack
 * builds a new MediaPlayer for each track and prepares it asynchronously. The prepared,
 * completion, error and focus listeners then drive the states Stopped, Preparing, Playing and
 * Paused, and every change goes through setState. A PLAY that names a playlist not yet held either
 * adopts the one a manager passed to onPlaylistLoaded, or waits for that manager's load broadcast.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

//
// public class AudioService ***********************************************************************
//
/**
 * The player. Screens bind it (START) and call it through its ServiceBinder, and send it the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions of its getters. It plays the tracks of the
 * playlist it holds with a MediaPlayer (an asset from the playlist's folder, a file the cache
 * service has downloaded, else the URL) and tells the screens of every change through local
 * broadcasts. While it plays, it runs in the foreground with a notification that leads back to
 * the screen of the playing playlist.
 */
public class AudioService extends Service {
	//
	// PUBLIC ENUM **********************************************************************************
	//
	/** The names are sent as the STATE extra and persisted. */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	//
	// STRINGS **************************************************************************************
	//
	final static String
		ACTION_PLAY = "com.valmelia.lagu.natal.sekolahminggu.audio.action.PLAY",
		ACTION_PAUSE = "com.valmelia.lagu.natal.sekolahminggu.audio.action.PAUSE",
		ACTION_STOP = "com.valmelia.lagu.natal.sekolahminggu.audio.action.STOP",
		ACTION_PREVIOUS = "com.valmelia.lagu.natal.sekolahminggu.audio.action.PREVIOUS",
		ACTION_NEXT = "com.valmelia.lagu.natal.sekolahminggu.audio.action.NEXT",
		EXTRA_TRACK_INDEX = "com.valmelia.lagu.natal.sekolahminggu.extra.TRACK_INDEX",
		EXTRA_PLAYER_TYPE = "com.valmelia.lagu.natal.sekolahminggu.extra.PLAYER_TYPE",
		EXTRA_PLAYLIST_ID = "com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_ID",
		EXTRA_PLAYLIST_MANAGER_PREFIX = "com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_MANAGER_PREFIX",
		EXTRA_TITLE = "com.valmelia.lagu.natal.sekolahminggu.extra.TITLE",
		EXTRA_PLAYLIST_LOAD_INTENT = "com.valmelia.lagu.natal.sekolahminggu.extra.PLAYLIST_LOAD_INTENT",
		EXTRA_STATE = "com.valmelia.lagu.natal.sekolahminggu.extra.STATE",
		EXTRA_NOW_PLAYING_TEXT = "com.valmelia.lagu.natal.sekolahminggu.extra.NOW_PLAYING_TEXT",
		EXTRA_SEEK_POSITION = "com.valmelia.lagu.natal.sekolahminggu.extra.SEEK_POSITION",
		EXTRA_ERROR_MESSAGE = "com.valmelia.lagu.natal.sekolahminggu.extra.ERROR_MESSAGE",
		STATE_CHANGED = "com.valmelia.lagu.natal.sekolahminggu.broadcast.STATE_CHANGED",
		NOW_PLAYING_TEXT_CHANGED = "com.valmelia.lagu.natal.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED",
		POSITION_CHANGED = "com.valmelia.lagu.natal.sekolahminggu.broadcast.POSITION_CHANGED",
		TRACK_CHANGED = "com.valmelia.lagu.natal.sekolahminggu.broadcast.TRACK_CHANGED",
		ERROR = "com.valmelia.lagu.natal.sekolahminggu.broadcast.ERROR",
		// The playlist managers' id extra: a fixed prefix, not the manager's own.
		MANAGER_EXTRA_PLAYLIST_ID = "com.valmelia.lagu.natal.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID",
		NOTIFICATION_CHANNEL = "audio_player";
	private final static int NOTIFICATION_ID = 1;

	//
	// PUBLIC FIELDS ********************************************************************************
	//
	/** Milliseconds at which the next track started begins; reset to 0 once applied. */
	public int startPosition;

	//
	// PRIVATE FIELDS *******************************************************************************
	//
	/** The playlist a playlist manager loaded last, for a download-then-play PLAY. */
	private static volatile Playlist loadedPlaylist;
	private final IBinder binder = new ServiceBinder<AudioService>( this );
	private LocalBroadcastManager broadcaster;
	private AudioManager audioManager;
	private NotificationManager notificationManager;
	private AudioCacheService cacheService;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	/** The track the player holds; null while Stopped. */
	private AudioItem loadedItem;
	/**
	 * True from onPrepared until releasePlayer; it guards every call that needs a prepared
	 * MediaPlayer.
	 */
	private boolean prepared;
	/**
	 * Set when a pause arrives during preparation, so onPrepared holds the track instead of
	 * starting it.
	 */
	private boolean pauseWhenPrepared;
	/**
	 * True when the data source is the remote uri rather than an asset or a cached file.
	 */
	private boolean streaming;
	/**
	 * Set by a transient focus loss or by setAutoResume, and consumed at the next AUDIOFOCUS_GAIN.
	 * An explicit PAUSE or a lasting loss clears it.
	 */
	private boolean autoResume;
	/** A download-then-play PLAY waiting for its playlist manager's LOAD. */
	private String waitingPlaylistId;
	private int waitingTrackIndex;
	private String waitingTitle;
	private BroadcastReceiver waitingReceiver;

	//
	// PUBLIC STATIC METHODS ************************************************************************
	//
	/** Called by a playlist manager on its worker thread with the playlist it loaded. */
	public static void onPlaylistLoaded( Playlist playlist ) {
		loadedPlaylist = playlist;
	}

	/** Called by a playlist manager with the source of a playlist it expanded: it supersedes a loaded copy. */
	public static void onPlaylistExpanded( Playlist source ) {
		final Playlist loaded = loadedPlaylist;
		// The volatile field is read once into a local, so the match and the clear concern the
		// same value. Dropping the matching copy makes the next download-then-play PLAY wait for a
		// fresh load.
		if ( source != null && source.matches( loaded ) )
			loadedPlaylist = null;
	}

	//
	// PUBLIC METHODS *******************************************************************************
	//
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance( this );
		audioManager = ( AudioManager ) getSystemService( Context.AUDIO_SERVICE );
		notificationManager = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );
		// Channels exist only from Android O, and updateNotification posts on this channel.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			notificationManager.createNotificationChannel( new NotificationChannel( NOTIFICATION_CHANNEL,
					getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW ) );
		// Until onServiceConnected runs, cacheService is null and every URL track plays from its
		// network uri.
		bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// The wait receiver is removed and the player released before focus and the cache binding
		// are given up.
		cancelWaiting();
		releasePlayer();
		audioManager.abandonAudioFocus( focusListener );
		unbindService( cacheConnection );
		stopForeground( true );
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		final String action = intent.getAction();
		if ( ACTION_PLAY.equals( action ) ) {
			final int trackIndex = intent.getIntExtra( EXTRA_TRACK_INDEX, -1 );
			final String playlistId = intent.getStringExtra( EXTRA_PLAYLIST_ID );
			// A download-then-play PLAY names its playlist: the service adopts the one its manager
			// loaded, or has the manager load it first.
			if ( playlistId != null && ( playlist == null || !playlistId.equals( playlist.id ) ) ) {
				final Playlist loaded = loadedPlaylist;
				if ( loaded != null && playlistId.equals( loaded.id ) )
					setPlaylist( loaded );
				else {
					waitForPlaylist( intent, playlistId, trackIndex );
					return START_NOT_STICKY;
				}
			}
			play( trackIndex );
		} else if ( ACTION_PAUSE.equals( action ) ) {
			pause();
			// An explicit pause cancels any auto-resume pending from a transient focus loss.
			autoResume = false;
		} else if ( ACTION_STOP.equals( action ) ) {
			stop();
		} else if ( ACTION_PREVIOUS.equals( action ) ) {
			// The playlist's index moves first, then startTrack plays the new current item from
			// startPosition. MANUAL marks a user skip, unlike END_OF_TRACK in completionListener.
			if ( playlist != null && playlist.size() > 0 ) {
				playlist.previous();
				startTrack();
			}
		} else if ( ACTION_NEXT.equals( action ) ) {
			if ( playlist != null && playlist.size() > 0 ) {
				playlist.next( Playlist.AdvanceReason.MANUAL );
				startTrack();
			}
		}
		// Not sticky: if the process is killed, the system does not restart the service to
		// redeliver a command.
		return START_NOT_STICKY;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** The track plays from its network URI. */
	public boolean isStreaming() {
		return loadedItem != null && streaming;
	}

	/** The player holds a prepared track. */
	public boolean isTrackLoaded() {
		// Paused counts only once prepared, because pause can set Paused while the track is still
		// preparing.
		return prepared && ( state == PlayerState.Playing || state == PlayerState.Paused );
	}

	/** Milliseconds; -1 when no track is loaded or it is a live stream. */
	public int getDuration() {
		return isTrackLoaded() && !loadedItem.type.isLiveStream() ? player.getDuration() : -1;
	}

	/** Milliseconds; -1 when no track is loaded. */
	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/** Seeks a loaded track; while preparing, the track starts there. */
	public void seekTo( int ms ) {
		if ( isTrackLoaded() && !loadedItem.type.isLiveStream() )
			player.seekTo( ms );
		else if ( state == PlayerState.Preparing && loadedItem != null )
			startPosition = ms;
	}

	public String getNowPlayingText() {
		// Text precedence: the waited TITLE while a load is pending, then the loaded item's title,
		// then the last segment of its uri.
		if ( waitingPlaylistId != null )
			return waitingTitle != null ? waitingTitle : "";
		if ( loadedItem == null )
			return "";
		if ( loadedItem.title != null && loadedItem.title.length() > 0 )
			return loadedItem.title;
		final String uri = loadedItem.uri != null ? loadedItem.uri : "";
		// E.g. "a/b/song.mp3" gives "song.mp3". A uri without '/' is returned whole, because
		// lastIndexOf gives -1 and substring starts at 0.
		return uri.substring( uri.lastIndexOf( '/' ) + 1 );
	}

	public AudioItem getCurrentItem() {
		return loadedItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Replaces the reference only; playback goes on. */
	public void setPlaylist( Playlist playlist ) {
		this.playlist = playlist;
	}

	/** Resume by itself when a passing loss of audio focus ends. */
	public void setAutoResume( boolean autoResume ) {
		this.autoResume = autoResume;
	}

	public void setRepeatMode( Playlist.RepeatMode repeatMode ) {
		// The mode lives on the playlist, so it changes whenever setPlaylist swaps playlists. With
		// no playlist the call is ignored.
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	//
	// PRIVATE METHODS ******************************************************************************
	//
	/** Plays the track at trackIndex, else the current one, else the first; resumes it when paused. */
	private void play( int trackIndex ) {
		if ( playlist == null || playlist.size() == 0 )
			return;
		int index = trackIndex;
		// E.g. a PLAY without an index (-1) on a playlist whose current index is 3 plays track 3;
		// if 3 is also invalid, it plays track 0.
		if ( !playlist.isValidIndex( index ) )
			index = playlist.isValidIndex( playlist.getCurrentIndex() ) ? playlist.getCurrentIndex() : 0;
		// If this index and item are already in the player, the PLAY does not restart the track.
		// It only resumes a pause, and leaves a Preparing or Playing track alone.
		if ( state != PlayerState.Stopped && index == playlist.getCurrentIndex() && AudioItem.areSame( playlist.getItem( index ), loadedItem ) ) {
			if ( state == PlayerState.Paused )
				resume();
			return;
		}
		playlist.setCurrentIndex( index );
		startTrack();
	}

	/** Starts the playlist's current track from startPosition; it supersedes a download-then-play wait. */
	private void startTrack() {
		final AudioItem item = playlist.getCurrentItem();
		if ( item == null )
			return;
		// Cancelling a pending load first means a late PLAYLIST_LOADED cannot start another track
		// over this one.
		cancelWaiting();
		// Releasing the old player also clears prepared and loadedItem, so this must come before
		// loadedItem is set anew.
		releasePlayer();
		loadedItem = item;
		pauseWhenPrepared = false;
		player = new MediaPlayer();
		player.setAudioStreamType( AudioManager.STREAM_MUSIC );
		player.setOnPreparedListener( preparedListener );
		player.setOnCompletionListener( completionListener );
		player.setOnErrorListener( errorListener );
		player.setOnSeekCompleteListener( seekCompleteListener );
		// The state, TRACK_CHANGED and the text are broadcast before the source is opened, so
		// screens show the new track even if fail() follows.
		setState( PlayerState.Preparing );
		broadcast( new Intent( TRACK_CHANGED ) );
		sendNowPlayingText();
		try {
			if ( item.isAsset() ) {
				final String folder = playlist.folder;
				// E.g. folder "songs" and uri "a.mp3" open asset "songs/a.mp3"; a null or empty
				// folder opens the uri from the asset root.
				final String path = folder == null || "".equals( folder ) ? item.uri : folder + "/" + item.uri;
				final AssetFileDescriptor afd = getAssets().openFd( path );
				// Closing in finally releases the descriptor even when setDataSource throws; the
				// player does not need it open afterwards.
				try {
					player.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
				} finally {
					afd.close();
				}
				streaming = false;
			} else if ( item.isCacheable() && cacheService != null && cacheService.isInCache( item.uri ) && new File( cacheService.getFilePath( item.uri ) ).exists() ) {
				player.setDataSource( cacheService.getFilePath( item.uri ) );
				streaming = false;
			} else {
				player.setDataSource( item.uri );
				streaming = true;
			}
			// Preparation ends in preparedListener or errorListener.
			player.prepareAsync();
		} catch ( IOException | RuntimeException e ) {
			e.printStackTrace();
			fail();
		}
	}

	private void resume() {
		// For a Paused track still preparing, clearing the flag and going back to Preparing makes
		// onPrepared start it.
		if ( prepared ) {
			startPlayer();
		} else {
			pauseWhenPrepared = false;
			setState( PlayerState.Preparing );
		}
	}

	private void pause() {
		if ( state == PlayerState.Playing ) {
			player.pause();
			setState( PlayerState.Paused );
		} else if ( state == PlayerState.Preparing && player != null ) {
			pauseWhenPrepared = true;
			setState( PlayerState.Paused );
		}
	}

	/** Stops and clears the player; the playlist and its index stay. */
	private void stop() {
		cancelWaiting();
		releasePlayer();
		audioManager.abandonAudioFocus( focusListener );
		setState( PlayerState.Stopped );
		sendNowPlayingText();
		// stopSelf ends the started service; screens still bound keep it alive until they unbind.
		stopSelf();
	}

	private void startPlayer() {
		// Focus is requested on every start, resumes included, so focusListener hears of losses
		// while playing.
		audioManager.requestAudioFocus( focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
		player.start();
		setState( PlayerState.Playing );
	}

	private void releasePlayer() {
		if ( player != null ) {
			player.release();
			player = null;
		}
		prepared = false;
		// With loadedItem cleared, isStreaming and getNowPlayingText report nothing after a stop
		// or a failure.
		loadedItem = null;
	}

	/** The track cannot be played: stopped, with an ERROR broadcast. */
	private void fail() {
		releasePlayer();
		setState( PlayerState.Stopped );
		final Intent intent = new Intent( ERROR );
		intent.putExtra( EXTRA_ERROR_MESSAGE, getString( R.string.error_unable_to_start_audio_service ) );
		broadcast( intent );
	}

	/** Sets the state, keeps the playlist's copy in step, broadcasts STATE_CHANGED and updates the notification. */
	private void setState( PlayerState state ) {
		this.state = state;
		if ( playlist != null )
			playlist.playerState = state;
		final Intent intent = new Intent( STATE_CHANGED );
		intent.putExtra( EXTRA_STATE, state.name() );
		// PLAYER_TYPE is always STREAM's ordinal, whatever the track's type.
		intent.putExtra( EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal() );
		broadcast( intent );
		updateNotification();
	}

	/**
	 * Preparing or playing, the service runs in the foreground; paused, its notification stays;
	 * stopped, it goes. A tap on it opens the screen whose class name is the playlist's id.
	 */
	private void updateNotification() {
		if ( state == PlayerState.Stopped ) {
			stopForeground( true );
			return;
		}
		// The playlist id, or the waited id, is used as an activity class name in this package.
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras.
		final Intent screen = new Intent().setClassName( this, waitingPlaylistId != null ? waitingPlaylistId : playlist.id );
		screen.putExtra( "fromNotification", true );
		screen.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		final String text = getNowPlayingText();
		final Notification notification = new NotificationCompat.Builder( this, NOTIFICATION_CHANNEL )
				.setSmallIcon( state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play )
				.setContentTitle( text.length() > 0 ? text : ResourceIdHelper.getName( this, ResourceIdHelper.getNameId( this ) ) )
				.setOngoing( state != PlayerState.Paused )
				.setContentIntent( PendingIntent.getActivity( this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT ) )
				.build();
		// While paused, the service leaves the foreground but keeps and reposts the notification
		// with the pause icon. Because it is not ongoing, it can be swiped away.
		if ( state == PlayerState.Paused ) {
			stopForeground( false );
			notificationManager.notify( NOTIFICATION_ID, notification );
		} else
			startForeground( NOTIFICATION_ID, notification );
	}

	private void sendNowPlayingText() {
		final Intent intent = new Intent( NOW_PLAYING_TEXT_CHANGED );
		intent.putExtra( EXTRA_NOW_PLAYING_TEXT, getNowPlayingText() );
		broadcast( intent );
	}

	private void broadcast( Intent intent ) {
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcaster.sendBroadcast( intent );
	}

	/**
	 * Has the playlist manager named by the PLAY intent load the playlist with this id, and plays
	 * the track when its PLAYLIST_LOADED arrives. NOT_LOADED or ERROR drops the request.
	 */
	private void waitForPlaylist( Intent intent, String playlistId, int trackIndex ) {
		final String prefix = intent.getStringExtra( EXTRA_PLAYLIST_MANAGER_PREFIX );
		final PendingIntent loadIntent = intent.getParcelableExtra( EXTRA_PLAYLIST_LOAD_INTENT );
		// Without the manager prefix or the load PendingIntent the PLAY is dropped, and the
		// current player keeps running.
		if ( prefix == null || loadIntent == null )
			return;
		cancelWaiting();
		releasePlayer();
		waitingPlaylistId = playlistId;
		waitingTrackIndex = trackIndex;
		waitingTitle = intent.getStringExtra( EXTRA_TITLE );
		// E.g. prefix "P." listens for "P.broadcast.PLAYLIST_LOADED",
		// "P.broadcast.PLAYLIST_NOT_LOADED" and "P.broadcast.ERROR".
		final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
		final IntentFilter filter = new IntentFilter( loadedAction );
		filter.addAction( prefix + "broadcast.PLAYLIST_NOT_LOADED" );
		filter.addAction( prefix + "broadcast.ERROR" );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		waitingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent result ) {
				final String playlistId = waitingPlaylistId;
				final int index = waitingTrackIndex;
				final boolean isLoaded = loadedAction.equals( result.getAction() );
				// A LOADED for another playlist is ignored and the wait goes on. NOT_LOADED and
				// ERROR end the wait whichever playlist they concern.
				if ( isLoaded && !playlistId.equals( result.getStringExtra( MANAGER_EXTRA_PLAYLIST_ID ) ) )
					return;
				cancelWaiting();
				// The playlist itself comes from onPlaylistLoaded, not from the broadcast. If it
				// was cleared or holds another id, the wait ends in Stopped.
				final Playlist loaded = loadedPlaylist;
				if ( isLoaded && loaded != null && playlistId.equals( loaded.id ) ) {
					setPlaylist( loaded );
					play( index );
				} else {
					setState( PlayerState.Stopped );
					sendNowPlayingText();
				}
			}
		};
		broadcaster.registerReceiver( waitingReceiver, filter );
		// Preparing with waitingPlaylistId set makes the notification and the now-playing text
		// show the waited title and open the waited playlist's screen.
		setState( PlayerState.Preparing );
		sendNowPlayingText();
		try {
			// If the PendingIntent was cancelled, send throws, and the wait is undone and reported
			// as Stopped.
			loadIntent.send();
		} catch ( PendingIntent.CanceledException ce ) {
			cancelWaiting();
			setState( PlayerState.Stopped );
			sendNowPlayingText();
		}
	}

	private void cancelWaiting() {
		if ( waitingReceiver != null ) {
			broadcaster.unregisterReceiver( waitingReceiver );
			waitingReceiver = null;
		}
		// Clearing the id ends the waited title's precedence in getNowPlayingText and
		// updateNotification.
		waitingPlaylistId = null;
		waitingTitle = null;
	}

	//
	// LISTENERS ************************************************************************************
	//
	/** The cache service, whose shared index tells which tracks are downloaded. */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			// The binder is a ServiceBinder whose serviceRef yields the cache service; the player
			// points it at "audio_cache.dat" as its current file.
			cacheService = ( AudioCacheService ) ( ( ServiceBinder ) binder ).serviceRef.get();
			cacheService.setCurrentFile( "audio_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			cacheService = null;
		}
	};

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared( MediaPlayer mp ) {
			prepared = true;
			// startPosition is used once and then reset for every track type, so a position set
			// for a live stream is dropped.
			if ( startPosition > 0 && !loadedItem.type.isLiveStream() )
				mp.seekTo( startPosition );
			startPosition = 0;
			// A deferred pause consumes the flag and leaves the prepared player unstarted; pause()
			// has already set Paused.
			if ( pauseWhenPrepared )
				pauseWhenPrepared = false;
			else
				startPlayer();
		}
	};

	/** At the end of a track the playlist's repeat and shuffle modes choose the next one. */
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion( MediaPlayer mp ) {
			// next returns false when the modes give no further track, and stop then ends playback
			// and the started service.
			if ( playlist != null && playlist.next( Playlist.AdvanceReason.END_OF_TRACK ) )
				startTrack();
			else
				stop();
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError( MediaPlayer mp, int what, int extra ) {
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			fail();
			return true;
		}
	};

	private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete( MediaPlayer mp ) {
			final Intent intent = new Intent( POSITION_CHANGED );
			// Reports where the seek settled, both for user seeks and for the startPosition seek
			// in onPrepared.
			intent.putExtra( EXTRA_SEEK_POSITION, mp.getCurrentPosition() );
			broadcast( intent );
		}
	};

	/** A lasting loss pauses; a passing loss pauses and resumes when focus comes back. */
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange( int focusChange ) {
			// A lasting loss pauses with no auto-resume, so a later GAIN leaves the track paused.
			if ( focusChange == AudioManager.AUDIOFOCUS_LOSS ) {
				pause();
				autoResume = false;
			} else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ) {
				if ( state == PlayerState.Playing ) {
					pause();
					autoResume = true;
				}
			} else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ) {
				// Ducking lowers the volume to 20% without pausing; GAIN restores full volume.
				if ( player != null )
					player.setVolume( 0.2f, 0.2f );
			} else if ( focusChange == AudioManager.AUDIOFOCUS_GAIN ) {
				if ( player != null )
					player.setVolume( 1.0f, 1.0f );
				// Resumes only if the track is still Paused, so a play or stop in between is not
				// overridden.
				if ( autoResume && state == PlayerState.Paused )
					resume();
				autoResume = false;
			}
		}
	};
}
