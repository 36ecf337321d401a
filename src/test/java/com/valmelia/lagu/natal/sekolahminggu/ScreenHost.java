/*
 * Stands in for the Android system around one playlist screen in Robolectric tests. The
 * constructor loads the screen class by name and finds its asset folder. It gives the shadow
 * player and tag reader the screen's asset tracks, copies one asset for a StandInServer to serve,
 * then creates both services and registers their binders. Tests open or rotate the screen. settle,
 * finishTasks and waitFor run the main looper and hand each queued service intent to the single
 * instance of its service, recording it in started. close must follow every test to end the
 * screens, the services and the server.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part for one playlist screen under Robolectric: builds the real AudioService and
 * AudioCacheService and registers their binders for bindService, gives the player media info and
 * the tag reader the tags of the screen's asset tracks, hands every intent the app starts to the
 * service it names (as the system would), and serves remote tracks and a SHOUTcast status page
 * from a StandInServer.
 */
final class ScreenHost implements AutoCloseable {
	/**
	 * Used both to load the screen and service classes by name and to look up the screen's
	 * resources by name.
	 */
	static final String PACKAGE = "com.valmelia.lagu.natal.sekolahminggu";
	/**
	 * Every data source reports this duration in milliseconds (60 s), because the media info
	 * provider below returns it for any source.
	 */
	static final int DURATION = 60000;
	/**
	 * The tags every asset track of the screen reports; tests compare them with the track info
	 * dialog.
	 */
	static final String ARTIST = "Sunday school choir", ALBUM = "Christmas songs", YEAR = "2024";
	/** The song the stand-in SHOUTcast page reports. */
	static final String SONG = "Silent Night";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The screen's simple class name, such as Audio455676, which also prefixes its resource names.
	 */
	final String name;
	final Class<? extends Activity> type;
	/** The screen's asset folder. */
	final String folder;
	/**
	 * The same instance that the services map holds, so intents handed on from the app reach this
	 * object.
	 */
	final AudioCacheService cacheService;
	final AudioService audioService;
	final StandInServer server;
	/** Every intent handed to a service, in order. */
	final List<Intent> started = new ArrayList<Intent>();
	/**
	 * Intents of binds that are not also starts; runServices skips them. FilterComparison compares
	 * action, data, type, component and categories, so a fresh equal intent is found in the list.
	 */
	private final List<Intent.FilterComparison> bindsOnly = new ArrayList<Intent.FilterComparison>();
	/**
	 * One service per class name, filled lazily by service().
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * Controllers in the order the screens were opened; rotate takes the last one, and close ends
	 * them all.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	ScreenHost( String name ) throws Exception {
		this.name = name;
		// Throws ClassNotFoundException if no screen class has this name, so a wrong parameter
		// fails in setUp.
		type = Class.forName( PACKAGE + "." + name ).asSubclass( Activity.class );
		// substring(5) drops the "Audio" prefix: Audio455676 gives
		// Audio455676/playlist_882550_245788_455676.
		folder = name + "/playlist_882550_245788_" + name.substring( 5 );
		// Storage starts out mounted; tests that need it missing change this themselves.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( DURATION, 0 ) );
		// An asset is opened as the package file at the asset's offset, so the offset names it.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		// Parallel arrays read from resources: index i of files and of types describes the same
		// track.
		String[] files = array( "files" ), types = array( "types" );
		File remote = Files.createTempDirectory( "stand-in" ).toFile();
		// Only asset tracks are registered. Each one's tags are keyed by a DataSource built from
		// the asset's descriptor and offset, the same way the transform above names an opened
		// asset, so the retriever finds them when the app opens it.
		for ( int i = 0; i < files.length; i++ ) {
			if ( !"asset".equals( types[i] ) ) continue;
			try ( AssetFileDescriptor fd = app.getAssets().openFd( folder + "/" + files[i] ) ) {
				DataSource source = DataSource.toDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
				ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST );
				ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, ALBUM );
				ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, YEAR );
			}
			// Only the first asset track is copied, because later passes find song.mp3 already
			// there. If the screen has no asset track, the directory stays empty and hold's remote
			// file does not exist.
			File song = new File( remote, "song.mp3" );
			if ( !song.exists() )
				try ( InputStream in = app.getAssets().open( folder + "/" + files[i] ) ) {
					Files.copy( in, song.toPath() );
				}
		}
		server = new StandInServer( remote );
		// The last field is SONG, which the stream info dialog is expected to show.
		server.setStatus( "3,1,5,100,2,128," + SONG );
		// The cache service must exist before the binds below, because bind calls its onBind.
		cacheService = (AudioCacheService) service( AudioCacheService.class.getName() );
		// The screens start and bind it with their start intent; the player, when created, binds it with none.
		bind( cacheService, PACKAGE + ".AudioCache.action.START", true );
		// A bind with no action is registered as bind-only, so runServices never hands it to
		// onStartCommand.
		bind( cacheService, null, false );
		audioService = (AudioService) service( AudioService.class.getName() );
		// A screen binds the player on start, and with the play intent when a tap finds it unbound.
		bind( audioService, PACKAGE + ".audio.action.START", false );
		// The play intent is both bound and started, so runServices hands it to the player's
		// onStartCommand.
		bind( audioService, audioService.getPlayAction(), true );
	}

	/**
	 * Answers a bind with an intent of this action with the service's binder. Robolectric lists the
	 * intents of binds among the started services too: one the app only binds with is not handed on.
	 */
	private void bind( Service service, String action, boolean alsoStarted ) {
		// An explicit component plus the action makes this intent filter-equal to the one the app
		// binds with.
		Intent intent = new Intent( action, null, app, service.getClass() );
		// onBind is called once here, so every matching bind the app makes gets this same binder.
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( intent, intent.getComponent(), service.onBind( intent ) );
		if ( !alsoStarted ) bindsOnly.add( new Intent.FilterComparison( intent ) );
	}

	/** One of the screen's track arrays: files, titles, descriptions or types. */
	String[] array( String kind ) {
		// Resolves "<name>_track_<kind>"; if no such array exists, the id is 0 and getStringArray
		// throws Resources.NotFoundException.
		return app.getResources().getStringArray( app.getResources().getIdentifier( name + "_track_" + kind, "array", PACKAGE ) );
	}

	/**
	 * Gives the player a playlist with the screen's own id, as one it kept from an earlier visit:
	 * a remote file, a live stream and an asset that is not there. Returns their URIs.
	 */
	String[] hold() {
		// The order fixes the rows: 0 is the served file, 1 the live stream, 2 the missing asset,
		// as the tests pick them.
		String[] uris = { server.url() + "/song.mp3", server.url() + "/live", "missing.mp3" };
		Playlist playlist = new Playlist.PlaylistExpander( type.getName(), null )
				.addTracks( uris, new String[] { "Remote song", "Live radio", "Missing song" }, new String[] { "", "", "" },
						new String[] { "url", "stream", "asset" } )
				.build();
		audioService.setPlaylist( playlist );
		return uris;
	}

	/** Starts the screen as the launcher does, with the given extras if any, and lets it connect and sync. */
	Activity open( Intent extras ) {
		// An explicit intent to the screen class; the given intent supplies only its extras.
		Intent intent = new Intent( app, type );
		if ( extras != null ) intent.putExtras( extras );
		// setup runs create, start, postCreate, resume and visible; finishTasks then lets
		// background work started by those steps, such as the cache sync, finish before the test
		// looks.
		screens.add( Robolectric.buildActivity( type, intent ).setup() );
		finishTasks();
		return screens.get( screens.size() - 1 ).get();
	}

	/** Turns the device: the screen is recreated from its saved state and reconnects. */
	Activity rotate() {
		// recreate destroys the activity and builds a new one from its saved state on the same
		// controller, so the screens list needs no update.
		ActivityController<? extends Activity> screen = screens.get( screens.size() - 1 ).recreate();
		finishTasks();
		return screen.get();
	}

	/** Runs the main looper and hands started intents to their services until both are done. */
	void settle() {
		// Idling can queue service starts, and services can post back to the looper, so the loop
		// repeats until a pass hands over no intent.
		do shadowOf( Looper.getMainLooper() ).idle(); while ( runServices() );
	}

	/** Waits for the AsyncTasks started so far, such as the cache sync: they run one at a time, in order. */
	void finishTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
		// task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute( () -> done.set( true ) );
		waitFor( "the background tasks", done::get );
	}

	/** Lets the app and its worker threads run until the condition holds (at most 10 s). */
	void waitFor( String what, BooleanSupplier condition ) {
		// The deadline is checked only after the condition has failed, so a condition that holds
		// after the first settle returns at once. The 10 ms sleeps give worker threads time to
		// run.
		long end = System.currentTimeMillis() + 10000;
		for ( settle(); !condition.getAsBoolean(); settle() ) {
			if ( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting for " + what );
			try {
				Thread.sleep( 10 );
			} catch ( InterruptedException e ) {
				throw new AssertionError( e );
			}
		}
	}

	/** The last intent with this action handed to this service, or null. */
	Intent started( Class<? extends Service> service, String action ) {
		// Keeps the last match; a null action matches only intents that have no action, through
		// Objects.equals.
		Intent last = null;
		for ( Intent intent : started )
			if ( intent.getComponent().getClassName().equals( service.getName() ) && java.util.Objects.equals( action, intent.getAction() ) ) last = intent;
		return last;
	}

	private boolean runServices() {
		boolean ran = false;
		// getNextStartedService takes each intent off the shadow's queue, so every intent is seen
		// once. Skipped binds still set ran, which makes settle do one more pass.
		for ( Intent intent; ( intent = shadowOf( app ).getNextStartedService() ) != null; ran = true ) {
			if ( bindsOnly.contains( new Intent.FilterComparison( intent ) ) ) continue;
			started.add( intent );
			// The start id is the count recorded so far, so ids run 1, 2, 3 in the order the
			// intents were handed on.
			service( intent.getComponent().getClassName() ).onStartCommand( intent, 0, started.size() );
		}
		return ran;
	}

	/** The one instance of this service, created at its first start. IntentServices run each intent on their own worker thread. */
	private Service service( String name ) {
		// An IntentService is built through buildIntentService, so its onStartCommand queues work
		// on its own thread; that is why tests wait for results rather than checking at once.
		if ( !services.containsKey( name ) ) {
			try {
				Class<? extends Service> type = Class.forName( name ).asSubclass( Service.class );
				services.put( name, IntentService.class.isAssignableFrom( type )
						? Robolectric.buildIntentService( type.asSubclass( IntentService.class ) ).create().get()
						: Robolectric.buildService( type ).create().get() );
			} catch ( ClassNotFoundException e ) {
				throw new AssertionError( e );
			}
		}
		return services.get( name );
	}

	/** Ends the screens and services, as the end of the process would, so no receiver outlives the test. */
	@Override
	public void close() {
		// Screens are paused, stopped and destroyed in the order they were opened; the services
		// and the server are ended after them.
		for ( ActivityController<? extends Activity> screen : screens ) screen.pause().stop().destroy();
		for ( Service service : services.values() ) service.onDestroy();
		server.close();
	}
}
