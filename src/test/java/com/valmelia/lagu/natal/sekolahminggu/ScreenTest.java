/*
 * Runs the same user-level checks once for each of seven playlist screens, one parameterized run
 * per screen name. setUp builds a fresh ScreenHost and tearDown closes it. Each test opens the
 * screen, drives it with clicks, context-menu picks and broadcasts, then checks the services'
 * state, recorded intents, toasts, dialogs, preferences and notifications. The app works across
 * the main looper, service intents and worker threads, so every action is followed by settle or
 * waitFor before anything is checked. The helpers at the end lay out the list to find rows and
 * choose context-menu entries by group id.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs every playlist screen does from its start, each through the screen as the app joins it,
 * run over every screen. ScreenHost does the host's part. The screen's own tracks are assets; a
 * remote file, a live stream and a missing asset are reached through a playlist the player
 * already holds.
 */
@RunWith( ParameterizedRobolectricTestRunner.class )
public class ScreenTest {
	/**
	 * "{0}" labels each run with its screen name, so a failure names the screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters( name = "{0}" )
	public static List<Object[]> screens() {
		return Arrays.asList( new Object[][] { { "Audio455676" }, { "Audio455679" }, { "Audio455681" }, { "Audio455683" }, { "Audio455684" }, { "Audio455737" }, { "Audio455738" } } );
	}

	/**
	 * P prefixes the app's action, extra and preference names; RINGTONE prefixes the extras of the
	 * sound-setting service.
	 */
	private static final String P = ScreenHost.PACKAGE + ".", RINGTONE = P + "SetRingtoneService.";
	private final String name;
	private ScreenHost host;
	private Activity screen;
	/**
	 * The screen's track titles from resources, where index i is the title of row i.
	 */
	private String[] titles;

	public ScreenTest( String name ) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost( name );
		// Read after the host exists, because array looks the resource up through the host's
		// screen name.
		titles = host.array( "titles" );
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void listsItsTracksAndPlaysATappedRow() {
		screen = host.open( null );
		// The expected title is the string resource named "<screen>_activity_title".
		assertEquals( string( host.app.getResources().getIdentifier( name + "_activity_title", "string", ScreenHost.PACKAGE ) ), screen.getTitle().toString() );
		assertEquals( titles.length, list().getAdapter().getItemCount() );
		assertTrue( rowText( 1 ).contains( titles[1] ) );
		// A row that is not there plays nothing.
		( (PlaylistAdapter.PlaylistItemListener) screen ).onItemClick( titles.length );
		// titles.length is one past the last row, so no play intent may reach the player.
		host.settle();
		assertNull( host.started( AudioService.class, host.audioService.getPlayAction() ) );
		// playRow returns only once the player reports playing.
		playRow( 1 );
		assertEquals( 1, host.audioService.getPlaylist().getCurrentIndex() );
		assertEquals( titles[1], text( R.id.track_title ) );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );
		// An empty now-playing text shows "no track".
		LocalBroadcastManager.getInstance( host.app ).sendBroadcast( new Intent( P + "broadcast.NOW_PLAYING_TEXT_CHANGED" )
				.addCategory( Intent.CATEGORY_DEFAULT ).putExtra( P + "extra.NOW_PLAYING_TEXT", "" ) );
		// The local broadcast reaches the screen on the main looper, so it is settled before the
		// title is read.
		host.settle();
		assertEquals( string( R.string.no_track ), text( R.id.track_title ) );
		// The toolbar swatch colours the controls; -1 keeps them.
		( (AndromoActivity) screen ).onToolbarSwatchReady( 0xFF3366CC, -1 );
		( (AndromoActivity) screen ).onToolbarSwatchReady( -1, -1 );
		// The second call passes -1 for both colours, so the background keeps the first colour.
		assertEquals( 0xFF3366CC, ( (ColorDrawable) screen.findViewById( R.id.music_controls ).getBackground() ).getColor() );
	}

	@Test
	public void autoPlaysTheTrackItsLaunchNames() {
		// The player holds another screen's list, and the launch names no track there is: both are left.
		Playlist other = new Playlist.PlaylistExpander( "another screen", null )
				.addTracks( new String[] { "a.ogg" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" } ).build();
		// The player already holds a one-track list with another id before the screen opens.
		host.audioService.setPlaylist( other );
		// titles.length names no row, so this launch plays nothing and leaves the other list in
		// place.
		host.open( new Intent().putExtra( "AutoPlayTrack", titles.length ) );
		assertSame( other, host.audioService.getPlaylist() );
		assertFalse( host.audioService.isPlaying() );
		// A second open builds a new activity; the host keeps both controllers and closes both at
		// the end.
		screen = host.open( new Intent().putExtra( "AutoPlayTrack", 1 ) );
		host.waitFor( "track 1 to play", host.audioService::isPlaying );
		assertEquals( 1, host.audioService.getPlaylist().getCurrentIndex() );
		// It plays once per launch, not again when the screen is recreated.
		playRow( 0 );
		// Row 0 plays before the turn; index 0 afterwards shows the recreated screen did not play
		// track 1 again.
		screen = host.rotate();
		assertEquals( 0, host.audioService.getPlaylist().getCurrentIndex() );
	}

	@Test
	public void transportButtonsSeekAndRestartDriveThePlayer() {
		screen = host.open( null );
		playRow( 0 );
		click( R.id.pause );
		host.waitFor( "paused", host.audioService::isPaused );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.play ).getVisibility() );
		click( R.id.play );
		host.waitFor( "playing again", host.audioService::isPlaying );
		click( R.id.next );
		host.waitFor( "the next track", () -> host.audioService.getPlaylist().getCurrentIndex() == 1 && host.audioService.isPlaying() );
		assertEquals( titles[1], text( R.id.track_title ) );
		click( R.id.prev );
		host.waitFor( "the previous track", () -> host.audioService.getPlaylist().getCurrentIndex() == 0 && host.audioService.isPlaying() );
		SeekBar bar = screen.findViewById( R.id.seekbar );
		// fromUser true makes the screen seek; 3000 ms shows as "0:03".
		shadowOf( bar ).getOnSeekBarChangeListener().onProgressChanged( bar, 3000, true );
		host.settle();
		assertTrue( host.audioService.getCurrentPosition() >= 3000 );
		assertEquals( "0:03", text( R.id.time_current ) );
		// Picking group 18 on the playing row takes the position back under 3000 ms.
		pick( 0, 18 );
		host.settle();
		assertTrue( host.audioService.getCurrentPosition() < 3000 );
		// However often the controls refresh, one progress loop runs.
		Set<Runnable> queued = new HashSet<Runnable>();
		for ( Message message = ReflectionHelpers.getField( Looper.getMainLooper().getQueue(), "mMessages" ); message != null; message = ReflectionHelpers.getField( message, "next" ) )
			assertTrue( "queued twice: " + message.getCallback(), message.getCallback() == null || queued.add( message.getCallback() ) );
	}

	@Test
	public void aNotificationLeadsBackWhileATrackIsLoaded() {
		screen = host.open( null );
		playRow( 1 );
		NotificationManager notifications = (NotificationManager) host.app.getSystemService( Context.NOTIFICATION_SERVICE );
		// The first notification shown carries the playing track's title, and its content intent
		// reopens this screen class with fromNotification set.
		Notification shown = shadowOf( notifications ).getAllNotifications().get( 0 );
		assertEquals( titles[1], shadowOf( shown ).getContentTitle() );
		Intent back = shadowOf( shown.contentIntent ).getSavedIntent();
		assertEquals( host.type.getName(), back.getComponent().getClassName() );
		assertTrue( back.getBooleanExtra( "fromNotification", false ) );
		click( R.id.pause );
		host.waitFor( "paused", host.audioService::isPaused );
		// Pausing keeps the one notification; picking group 17 stops the player and removes it.
		assertEquals( 1, shadowOf( notifications ).size() );
		pick( 1, 17 );
		host.waitFor( "stopped", host.audioService::isStopped );
		assertEquals( 0, shadowOf( notifications ).size() );
	}

	@Test
	public void withoutAPlaylistTheControlsWarnAndSendNothing() {
		// The manager's stored status says it is loading: the screen waits for it and builds no list.
		host.app.getSharedPreferences( P + name + ".PlaylistManager", Context.MODE_PRIVATE ).edit().putString( "STATUS", "LOADING" ).commit();
		screen = host.open( null );
		// The list has either no adapter or an empty one.
		assertTrue( list().getAdapter() == null || list().getAdapter().getItemCount() == 0 );
		click( R.id.next );
		assertEquals( string( R.string.error_no_playlist ), ShadowToast.getTextOfLatestToast() );
		// The repeat menu item writes nothing when there is no playlist, so REPEAT_MODE stays
		// absent.
		shadowOf( screen ).clickMenuItem( R.id.repeat_mode_single );
		assertFalse( modes().contains( "REPEAT_MODE" ) );
	}

	@Test
	public void shuffleAndRepeatIndicatorsSetTheModesEveryScreenShares() {
		screen = host.open( null );
		// The first click turns shuffle on for the player; the second turns it off and stores
		// SEQUENTIAL.
		click( R.id.indicator_shuffle );
		assertEquals( string( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
		assertEquals( Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode() );
		click( R.id.indicator_shuffle );
		assertEquals( "SEQUENTIAL", modes().getString( "PLAYLIST_MODE", null ) );
		// Starting from OFF, three clicks cycle through ONE_TRACK, ALL_TRACKS and OFF. Each step
		// is checked by its toast, by the player and by the stored name.
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		Playlist.RepeatMode[] repeats = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for ( int i = 0; i < 3; i++ ) {
			click( R.id.indicator_repeat );
			assertEquals( string( toasts[i] ), ShadowToast.getTextOfLatestToast() );
			assertEquals( repeats[i], host.audioService.getRepeatMode() );
			assertEquals( repeats[i].name(), modes().getString( "REPEAT_MODE", null ) );
		}
	}

	@Test
	public void sharesWhatPlaysAndARow() {
		screen = host.open( null );
		// Nothing has played yet: the share names the app.
		shadowOf( screen ).clickMenuItem( R.id.share );
		// listening_to is formatted with the app name until a track has played, then with the
		// track title.
		assertEquals( host.app.getString( R.string.listening_to, string( R.string.app_name ) ), shared() );
		playRow( 0 );
		shadowOf( screen ).clickMenuItem( R.id.share );
		assertEquals( host.app.getString( R.string.listening_to, titles[0] ), shared() );
		// Picking group 4 on row 1 shares that row's title.
		pick( 1, 4 );
		assertTrue( shared().contains( titles[1] ) );
		// A row that is not there cannot be shared.
		RoboMenuItem missing = new RoboMenuItem( titles.length );
		missing.setGroupId( 4 );
		screen.onContextItemSelected( missing );
		assertEquals( string( R.string.error_could_not_get_selected_item ), ShadowToast.getTextOfLatestToast() );
		// The list is not expandable, so there is nothing to refresh.
		MenuBuilder options = new MenuBuilder( screen );
		// onCreateOptionsMenu fills a fresh MenuBuilder, so only the screen's own items are in it.
		screen.onCreateOptionsMenu( options );
		assertNull( options.findItem( R.id.refresh ) );
	}

	@Test
	public void rowMenuOffersWhatEachRowAllows() {
		screen = host.open( null );
		// Before anything plays, row 0 offers 6, 2, 3 and 4. Groups 16 and 17 appear only on the
		// playing row, and 11, 12, 13 and 19 only on cacheable rows (see the download test).
		assertTrue( groups( 0 ).containsAll( Arrays.asList( 6, 2, 3, 4 ) ) );
		assertNoneOf( groups( 0 ), 11, 12, 13, 16, 17, 19 );
		playRow( 0 );
		assertTrue( groups( 0 ).containsAll( Arrays.asList( 16, 17 ) ) );
		assertNoneOf( groups( 1 ), 16, 17 );
		// Pause on a row that is not playing does nothing.
		RoboMenuItem other = new RoboMenuItem( 1 );
		other.setGroupId( 16 );
		screen.onContextItemSelected( other );
		host.settle();
		assertTrue( host.audioService.isPlaying() );
		pick( 0, 16 );
		host.waitFor( "paused", host.audioService::isPaused );
		pick( 0, 17 );
		host.waitFor( "stopped", host.audioService::isStopped );
		// Once stopped, the row no longer offers pause or stop.
		assertNoneOf( groups( 0 ), 16, 17 );
	}

	@Test
	public void trackInfoShowsAnAssetsTags() {
		screen = host.open( null );
		// Group 6 opens the info dialog, and its tags fill in later, so the test waits until the
		// artist text matches.
		pick( 0, 6 );
		host.waitFor( "track info", () -> showsTags() );
		assertEquals( titles[0], dialogText( R.id.title_text ) );
		assertEquals( ScreenHost.ALBUM, dialogText( R.id.album_text ) );
		assertEquals( ScreenHost.YEAR, dialogText( R.id.year_text ) );
	}

	@Test
	public void heldTracksShowStreamInfoAndRefuseWhatTheyCannotDo() {
		// The held list carries this screen's id, so the screen opened afterwards shows its three
		// rows instead of its own.
		host.hold();
		screen = host.open( null );
		assertTrue( rowText( 1 ).contains( "Live radio" ) );
		pick( 1, 6 );
		host.waitFor( "stream info", () -> dialogText( R.id.title_text ).contains( ScreenHost.SONG ) );
		assertTrue( dialogText( R.id.shoutcast_text ).startsWith( string( R.string.metadata_status_online ) ) );
		// An asset that is not there shows its title only.
		pick( 2, 6 );
		host.waitFor( "title-only info", () -> "Missing song".equals( dialogText( R.id.title_text ) ) );
		// The missing asset's dialog hides the artist view.
		assertEquals( View.GONE, ShadowDialog.getLatestDialog().findViewById( R.id.artist_text ).getVisibility() );
		// A live stream cannot be a ringtone.
		shadowOf( host.app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		pick( 1, 1 );
		assertEquals( host.app.getString( R.string.unable_to_set_live_stream, string( R.string.ringtone ) ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void setsASoundOnBothPermissionPaths() {
		screen = host.open( null );
		// No alarm sound is set at the start, so a non-null one later proves the service set it.
		assertNull( RingtoneManager.getActualDefaultRingtoneUri( host.app, RingtoneManager.TYPE_ALARM ) );
		// Both permissions held: the alarm sound is set at once, if there is storage.
		shadowOf( host.app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		// Removed storage makes the alarm pick show a toast; once storage is mounted, the same
		// pick starts SetRingtoneService with the type, folder and item as extras.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_REMOVED );
		pick( 0, 3 );
		assertEquals( host.app.getString( R.string.unable_to_set_no_external_storage, string( R.string.alarm_sound ) ), ShadowToast.getTextOfLatestToast() );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		pick( 0, 3 );
		host.settle();
		Intent set = host.started( SetRingtoneService.class, null );
		assertEquals( RingtoneManager.TYPE_ALARM, set.getIntExtra( RINGTONE + "RINGTONE_TYPE", 0 ) );
		assertEquals( host.folder, set.getStringExtra( RINGTONE + "AUDIO_FOLDER" ) );
		assertEquals( titles[0], ( (AudioItem) set.getParcelableExtra( RINGTONE + "AUDIO_ITEM" ) ).title );
		host.waitFor( "the alarm sound set", () -> RingtoneManager.getActualDefaultRingtoneUri( host.app, RingtoneManager.TYPE_ALARM ) != null );
		// Neither held: the settings screen, then the storage request, then the notification sound.
		shadowOf( host.app ).denyPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		writeSettings( AppOpsManager.MODE_ERRORED );
		pick( 1, 2 );
		( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		host.settle();
		Intent settings = shadowOf( screen ).getNextStartedActivityForResult().intent;
		assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction() );
		assertEquals( "package:" + ScreenHost.PACKAGE, settings.getDataString() );
		writeSettings( AppOpsManager.MODE_ALLOWED );
		shadowOf( screen ).receiveResult( settings, Activity.RESULT_OK, null );
		ShadowActivity.PermissionsRequest request = shadowOf( screen ).getLastRequestedPermission();
		shadowOf( host.app ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		screen.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED } );
		host.settle();
		assertEquals( RingtoneManager.TYPE_NOTIFICATION, host.started( SetRingtoneService.class, null ).getIntExtra( RINGTONE + "RINGTONE_TYPE", 0 ) );
	}

	@Test
	public void downloadsCancelsAndDeletesACacheableRow() {
		// Index 0 of the held list is the served remote file.
		String url = host.hold()[0];
		screen = host.open( null );
		// The remote row offers 11 and 12, and the live row offers none of the cache groups.
		assertTrue( groups( 0 ).containsAll( Arrays.asList( 11, 12 ) ) );
		assertNoneOf( groups( 1 ), 11, 12, 13, 19 );
		// A slow host: the download is still running when it is cancelled.
		host.server.hold();
		// server.hold stalls the responses, so the download is still running when group 13 cancels
		// it.
		try {
			pick( 0, 12 );
			host.waitFor( "the download to start", () -> host.cacheService.getItem( url ).state == CacheItem.CacheState.DOWNLOADING );
			pick( 0, 13 );
			host.settle();
		} finally {
			// Released in finally so that a failed wait does not leave the server stalled for the
			// checks that follow.
			host.server.release();
		}
		// A cancelled download leaves no file at its cache path.
		host.waitFor( "the download cancelled", () -> host.cacheService.getItem( url ).state == CacheItem.CacheState.CANCELLED );
		assertFalse( new File( host.cacheService.getFilePath( url ) ).exists() );
		// Group 11 downloads the file and plays it from the cache, so the player is not streaming.
		pick( 0, 11 );
		host.waitFor( "the download to play", () -> host.cacheService.isInCache( url ) && host.audioService.isPlaying() );
		assertFalse( host.audioService.isStreaming() );
		// After turning, the sync finds the file still there.
		screen = host.rotate();
		// Group 19 on the rotated screen deletes the cached file.
		pick( 0, 19 );
		host.waitFor( "the file deleted", () -> !host.cacheService.isInCache( url ) );
		assertFalse( new File( host.cacheService.getFilePath( url ) ).exists() );
	}

	@Test
	public void keepsItsStateAcrossRotation() {
		screen = host.open( null );
		// Turning with nothing open must not bring up a dialog.
		screen = host.rotate();
		assertNull( ShadowDialog.getLatestDialog() );
		playRow( 1 );
		pick( 1, 6 );
		host.waitFor( "track info", () -> showsTags() );
		// The open info dialog survives the turn with its tags, and the playing title stays shown.
		screen = host.rotate();
		assertEquals( titles[1], text( R.id.track_title ) );
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		assertEquals( titles[1], dialogText( R.id.title_text ) );
		assertEquals( ScreenHost.ARTIST, dialogText( R.id.artist_text ) );
	}

	//
	// HELPERS **************************************************************************************
	//
	private boolean showsTags() {
		// True once the latest dialog is showing its loaded tags, which is when the artist view
		// equals ARTIST.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && ScreenHost.ARTIST.equals( dialogText( R.id.artist_text ) );
	}

	private String string( int id ) {
		return host.app.getString( id );
	}

	private String text( int id ) {
		return ( (TextView) screen.findViewById( id ) ).getText().toString();
	}

	private String dialogText( int id ) {
		// Returns "" when there is no dialog or no such view, so waitFor conditions can call
		// equals or contains before the dialog exists.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog == null ? null : (TextView) dialog.findViewById( id );
		return view == null ? "" : view.getText().toString();
	}

	private void playRow( int position ) {
		// The row is laid out before the click; the call returns only once the player reports
		// playing.
		row( position ).performClick();
		host.waitFor( "row " + position + " to play", host.audioService::isPlaying );
	}

	private void click( int id ) {
		// Settles after the click, so the app's response is complete before the caller checks it.
		screen.findViewById( id ).performClick();
		host.settle();
	}

	private SharedPreferences modes() {
		// One preference file that every screen shares, holding the shuffle and repeat modes.
		return host.app.getSharedPreferences( P + "AudioActivity", Context.MODE_PRIVATE );
	}

	private void writeSettings( int mode ) {
		// Sets the write-settings app op for this uid and package; MODE_ERRORED refuses it and
		// MODE_ALLOWED grants it.
		shadowOf( (AppOpsManager) host.app.getSystemService( Context.APP_OPS_SERVICE ) )
				.setMode( AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), ScreenHost.PACKAGE, mode );
	}

	private String shared() {
		// getNextStartedActivity takes the intent off the queue, so each call reads the next
		// share.
		Intent intent = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, intent.getAction() );
		return intent.getStringExtra( Intent.EXTRA_TEXT );
	}

	private RecyclerView list() {
		return screen.findViewById( R.id.recycler );
	}

	private View row( int position ) {
		// The list is measured and laid out at 1080x1920 so the layout manager creates row views;
		// without a layout, findViewByPosition returns null, which fails the assertion.
		RecyclerView list = list();
		list.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1920, View.MeasureSpec.EXACTLY ) );
		list.layout( 0, 0, 1080, 1920 );
		View row = list.getLayoutManager().findViewByPosition( position );
		assertNotNull( "row " + position, row );
		return row;
	}

	private String rowText( int position ) {
		StringBuilder text = new StringBuilder();
		collect( row( position ), text );
		return text.toString();
	}

	/**
	 * Depth-first, so the texts appear in view order with one TextView per line.
	 */
	private static void collect( View view, StringBuilder text ) {
		if ( view instanceof TextView ) text.append( ( (TextView) view ).getText() ).append( '\n' );
		if ( view instanceof ViewGroup )
			for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ ) collect( ( (ViewGroup) view ).getChildAt( i ), text );
	}

	/** The row's context menu, as a long press builds it. */
	private List<MenuItem> rowMenu( int position ) {
		// createContextMenu runs the row's menu listener into a fresh menu, as a long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		row( position ).createContextMenu( menu );
		List<MenuItem> items = new ArrayList<MenuItem>();
		for ( int i = 0; i < menu.size(); i++ ) items.add( menu.getItem( i ) );
		return items;
	}

	private List<Integer> groups( int position ) {
		// The group ids of the row's menu entries, in menu order.
		List<Integer> groups = new ArrayList<Integer>();
		for ( MenuItem item : rowMenu( position ) ) groups.add( item.getGroupId() );
		return groups;
	}

	/**
	 * Names the missing group and the whole list when a group that should be absent is present.
	 */
	private static void assertNoneOf( List<Integer> groups, Integer... absent ) {
		for ( Integer group : absent ) assertFalse( "group " + group + " in " + groups, groups.contains( group ) );
	}

	/** Picks the entry of this group in the row's context menu; the app runs on at the next settle. */
	private void pick( int position, int group ) {
		// Each entry's item id must equal the row position. onMenuItemSelected with
		// FEATURE_CONTEXT_MENU routes it to onContextItemSelected, and the error lists the groups
		// that are present when the one asked for is absent.
		for ( MenuItem item : rowMenu( position ) ) {
			if ( item.getGroupId() == group ) {
				assertEquals( position, item.getItemId() );
				screen.onMenuItemSelected( Window.FEATURE_CONTEXT_MENU, item );
				return;
			}
		}
		throw new AssertionError( "no group " + group + " in the menu of row " + position + ": " + groups( position ) );
	}
}
