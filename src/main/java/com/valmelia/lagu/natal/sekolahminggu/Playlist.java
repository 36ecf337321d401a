/*
 * Holds a screen's ordered tracks with a current index and repeat and shuffle modes, and turns
 * them into a play order for stepping back and forth. PlaylistExpander makes a Playlist from
 * resource arrays, fetching and expanding list entries on a worker thread. PlaylistLoader writes a
 * Playlist to a private JSON file through a temporary name and reads it back through fromJson. The
 * tracks, currentIndex and order are guarded by the instance lock; next, previous and playOrder
 * work on list positions, with -1 meaning no current track.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

//
// public class Playlist ***************************************************************************
//
/**
 * The tracks of a screen, its current index and its play order. One instance is shared by the
 * screen, its playlist manager and AudioService, on the UI and worker threads, so the methods are
 * synchronized. Built by PlaylistExpander, read from and written to its file by PlaylistLoader.
 */
public class Playlist {
	//
	// PUBLIC FIELDS ********************************************************************************
	//
	/** The class name of the owning screen. */
	public String id;
	public String title;
	/** The asset folder of the asset tracks; may be null. */
	public String folder;
	public String description;
	public String author;
	public String category;
	public String artwork;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private static Random random;
	/**
	 * List positions are what currentIndex and order refer to; only build and fromJson add to it.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/**
	 * setCurrentIndex, and so fromJson, keep it within -1 to size-1.
	 */
	private int currentIndex = -1;
	/** The shuffle order (list positions); null until shuffled. */
	private int[] order;
	/**
	 * Copied from PlaylistExpander and saved to JSON by name; a null source is absent from the
	 * file and reads back as null.
	 */
	private PlaylistSource source;

	//
	// PRIVATE CONSTRUCTOR **************************************************************************
	//
	private Playlist() {
	}

	//
	// PUBLIC STATIC METHODS ************************************************************************
	//
	/** True when an entry of the arrays is a list that EXPAND fetches and expands into tracks. */
	public static boolean isExpandable( Context context, int trackTypesArrayRes, int trackFilesArrayRes ) {
		final Resources r = context.getResources();
		final String[] types = r.getStringArray( trackTypesArrayRes );
		final String[] files = r.getStringArray( trackFilesArrayRes );
		// Stops at the shorter array; only the types decide, and the file entries are not read.
		for ( int i = 0; i < types.length && i < files.length; i++ )
			if ( AudioItem.TrackType.parse( types[i] ).isExpandable() )
				return true;
		return false;
	}

	public static synchronized void ensureInitialized() {
		// Creates the shared Random on first use; the method locks on the class, so two threads
		// never both create it.
		if ( random == null )
			random = new Random();
	}

	//
	// PUBLIC METHODS *******************************************************************************
	//
	public synchronized int size() {
		return tracks.size();
	}

	public synchronized AudioItem getItem( int index ) {
		return isValidIndex( index ) ? tracks.get( index ) : null;
	}

	public synchronized boolean isValidIndex( int index ) {
		return index >= 0 && index < tracks.size();
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/** -1 clears it; any other index outside the list is ignored. */
	public synchronized void setCurrentIndex( int index ) {
		// e.g. with 3 tracks, -1, 0, 1 and 2 are taken, while 3 or -2 leaves the index as it was.
		if ( index >= -1 && index < tracks.size() )
			currentIndex = index;
	}

	public synchronized boolean isCurrentIndex( int index ) {
		// -1 never counts as current, even when currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem( currentIndex );
	}

	public synchronized String getUri( int index ) {
		final AudioItem item = getItem( index );
		return item != null ? item.uri : null;
	}

	public synchronized int indexOf( AudioItem item ) {
		// Returns the first match by isSame; a null item gives -1.
		for ( int i = 0; item != null && i < tracks.size(); i++ )
			if ( tracks.get( i ).isSame( item ) )
				return i;
		return -1;
	}

	public synchronized int indexOfUri( String uri ) {
		for ( int i = 0; uri != null && i < tracks.size(); i++ )
			if ( uri.equals( tracks.get( i ).uri ) )
				return i;
		return -1;
	}

	/** Same playlist id. */
	public boolean matches( Playlist other ) {
		// Takes no lock; two playlists with null ids never match.
		return other != null && id != null && id.equals( other.id );
	}

	/** The very same object. */
	public boolean isIdentical( Object other ) {
		return this == other;
	}

	/** The same object, or equal tracks in the same play order. */
	public boolean isSameAs( Playlist other ) {
		if ( other == this )
			return true;
		if ( other == null )
			return false;
		final int[] thisOrder, otherOrder;
		final List<AudioItem> thisTracks, otherTracks;
		// Each object is locked in turn, never both at once, and its tracks are copied with its
		// play order, so the comparison runs without holding either lock. playOrder may make a
		// shuffle order here when SHUFFLE has none yet.
		synchronized ( this ) {
			thisOrder = playOrder();
			thisTracks = new ArrayList<AudioItem>( tracks );
		}
		synchronized ( other ) {
			otherOrder = other.playOrder();
			otherTracks = new ArrayList<AudioItem>( other.tracks );
		}
		if ( otherTracks.size() != thisTracks.size() )
			return false;
		// Tracks must match position by position, and so must the play orders; in SEQUENTIAL both
		// orders are 0..n-1, while two shuffled copies of the same tracks usually differ.
		for ( int i = 0; i < thisTracks.size(); i++ )
			if ( !thisTracks.get( i ).isSame( otherTracks.get( i ) ) || thisOrder[i] != otherOrder[i] )
				return false;
		return true;
	}

	/** A new random play order over all tracks; list positions and the current index stay. */
	public synchronized void shuffle() {
		ensureInitialized();
		// Fisher-Yates shuffle over positions 0..n-1: each step swaps slot i with a random slot j
		// in 0..i, giving every permutation equal odds. With 0 or 1 track the loop does nothing.
		order = new int[tracks.size()];
		for ( int i = 0; i < order.length; i++ )
			order[i] = i;
		for ( int i = order.length - 1; i > 0; i-- ) {
			final int j = random.nextInt( i + 1 );
			final int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
	}

	/** One step back in the play order; before the first it wraps to the last unless repeat is off. */
	public synchronized void previous() {
		// Works on the play order, not on list positions: currentIndex is looked up in the order
		// and the step is taken there, e.g. order [2,0,1] with currentIndex 0 moves back to 2.
		final int[] o = playOrder();
		if ( o.length == 0 )
			return;
		if ( currentIndex == -1 ) {
			// With nothing current, stepping back starts at the end of the play order.
			currentIndex = o[o.length - 1];
			return;
		}
		int k = positionInOrder( o, currentIndex ) - 1;
		if ( k < 0 ) {
			// At the first position with repeat OFF the index stays; ONE_TRACK and ALL_TRACKS both
			// wrap to the last.
			if ( repeatMode == RepeatMode.OFF )
				return;
			k = o.length - 1;
		}
		currentIndex = o[k];
	}

	/**
	 * One step forward in the play order. Past the last it wraps to the first unless repeat is off.
	 * At the END_OF_TRACK of a ONE_TRACK playlist the index stays, to play it again; a MANUAL skip
	 * always moves. Returns false when there is no next track to play (the index stays).
	 */
	public synchronized boolean next( AdvanceReason reason ) {
		final int[] o = playOrder();
		if ( o.length == 0 )
			return false;
		// With nothing current, the first track of the play order starts, whatever the repeat
		// mode.
		if ( currentIndex == -1 ) {
			currentIndex = o[0];
			return true;
		}
		// Only END_OF_TRACK under ONE_TRACK repeats; a MANUAL skip under ONE_TRACK moves and wraps
		// as ALL_TRACKS does.
		if ( reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK )
			return true;
		int k = positionInOrder( o, currentIndex ) + 1;
		// e.g. with order [2,0,1], currentIndex 1 is at position 2, so k is 3: OFF returns false
		// and keeps 1, and the other modes go to o[0] = 2.
		if ( k >= o.length ) {
			if ( repeatMode == RepeatMode.OFF )
				return false;
			k = 0;
		}
		currentIndex = o[k];
		return true;
	}

	//
	// PRIVATE METHODS ******************************************************************************
	//
	/** List order when SEQUENTIAL; the shuffle order when SHUFFLE, made now if there is none yet. */
	private int[] playOrder() {
		// Called only under the instance lock. A stored order whose length no longer matches the
		// tracks, such as one read from a file or made before the tracks changed, is replaced by a
		// fresh shuffle.
		if ( shuffleMode == ShuffleMode.SHUFFLE ) {
			if ( order == null || order.length != tracks.size() )
				shuffle();
			return order;
		}
		// SEQUENTIAL builds a fresh identity order on each call and leaves the stored shuffle
		// order untouched, so switching back to SHUFFLE reuses it.
		final int[] o = new int[tracks.size()];
		for ( int i = 0; i < o.length; i++ )
			o[i] = i;
		return o;
	}

	private static int positionInOrder( int[] o, int index ) {
		// Linear search; -1 when the index is not in the order.
		for ( int k = 0; k < o.length; k++ )
			if ( o[k] == index )
				return k;
		return -1;
	}

	private synchronized JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, so null fields are absent from the file and
		// read back as null.
		json.put( "id", id );
		json.put( "title", title );
		json.put( "folder", folder );
		json.put( "source", source != null ? source.name() : null );
		json.put( "description", description );
		json.put( "author", author );
		json.put( "category", category );
		json.put( "artwork", artwork );
		json.put( "repeatMode", repeatMode.name() );
		json.put( "shuffleMode", shuffleMode.name() );
		json.put( "playerState", playerState.name() );
		json.put( "currentIndex", currentIndex );
		// The shuffle order is saved only once one exists, so a playlist that was never shuffled
		// has no order key.
		if ( order != null ) {
			final JSONArray jsonOrder = new JSONArray();
			for ( int index : order )
				jsonOrder.put( index );
			json.put( "order", jsonOrder );
		}
		final JSONArray jsonTracks = new JSONArray();
		for ( AudioItem item : tracks ) {
			final JSONObject jsonItem = new JSONObject();
			jsonItem.put( "uri", item.uri );
			jsonItem.put( "title", item.title );
			jsonItem.put( "description", item.description );
			// The type is saved through toString and read back through TrackType.parse.
			jsonItem.put( "type", item.type.toString() );
			jsonItem.put( "artist", item.artist );
			jsonItem.put( "album", item.album );
			jsonItem.put( "year", item.year );
			jsonTracks.put( jsonItem );
		}
		json.put( "tracks", jsonTracks );
		return json;
	}

	/** Absent keys read as null, -1 or the default modes and state. */
	private static Playlist fromJson( JSONObject json ) throws JSONException {
		final Playlist playlist = new Playlist();
		playlist.id = string( json, "id" );
		playlist.title = string( json, "title" );
		playlist.folder = string( json, "folder" );
		// Names must match the enum constants exactly; an unknown name makes valueOf throw
		// IllegalArgumentException, which toPlaylist turns into an IOException.
		if ( json.has( "source" ) )
			playlist.source = PlaylistSource.valueOf( json.getString( "source" ) );
		playlist.description = string( json, "description" );
		playlist.author = string( json, "author" );
		playlist.category = string( json, "category" );
		playlist.artwork = string( json, "artwork" );
		if ( json.has( "repeatMode" ) )
			playlist.repeatMode = RepeatMode.valueOf( json.getString( "repeatMode" ) );
		if ( json.has( "shuffleMode" ) )
			playlist.shuffleMode = ShuffleMode.valueOf( json.getString( "shuffleMode" ) );
		if ( json.has( "playerState" ) )
			playlist.playerState = AudioService.PlayerState.valueOf( json.getString( "playerState" ) );
		// The tracks key, and type in each track, are required; without them getJSONArray or
		// getString throws JSONException.
		final JSONArray jsonTracks = json.getJSONArray( "tracks" );
		for ( int i = 0; i < jsonTracks.length(); i++ ) {
			final JSONObject jsonItem = jsonTracks.getJSONObject( i );
			final AudioItem item = new AudioItem( string( jsonItem, "uri" ), string( jsonItem, "title" ), string( jsonItem, "description" ), AudioItem.TrackType.parse( jsonItem.getString( "type" ) ) );
			item.artist = string( jsonItem, "artist" );
			item.album = string( jsonItem, "album" );
			item.year = string( jsonItem, "year" );
			playlist.tracks.add( item );
		}
		// The order is taken as stored, without checking its length; playOrder reshuffles when it
		// does not match the track count.
		if ( json.has( "order" ) ) {
			final JSONArray jsonOrder = json.getJSONArray( "order" );
			playlist.order = new int[jsonOrder.length()];
			for ( int i = 0; i < playlist.order.length; i++ )
				playlist.order[i] = jsonOrder.getInt( i );
		}
		// Set last, once the tracks exist, because setCurrentIndex checks it against the list
		// size; an out-of-range saved index leaves -1.
		playlist.setCurrentIndex( json.optInt( "currentIndex", -1 ) );
		return playlist;
	}

	private static String string( JSONObject json, String key ) throws JSONException {
		// isNull is true for an absent key as well as for JSON null, so both read as null.
		return json.isNull( key ) ? null : json.getString( key );
	}

	//
	// public enums *********************************************************************************
	//
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** AUTOMATIC: built from the screen's resource arrays. */
	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL: a skip by the user. END_OF_TRACK: the player finished a track. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	//
	// public static class PlaylistExpander *********************************************************
	//
	/**
	 * Builds a playlist from the four track arrays of a screen. A field set here becomes the
	 * same-named field of the built playlist. build() fetches every "list" entry and expands it
	 * into the tracks it lists, so a manager calls it on its worker thread; cancel() stops it
	 * between entries.
	 */
	public static class PlaylistExpander {
		public String id;
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String description;
		public String author;
		public String category;
		public String artwork;
		private final String title;
		private final List<AudioItem> entries = new ArrayList<AudioItem>();
		/**
		 * The flags are volatile because build runs on a worker thread while other threads poll or
		 * cancel it.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander( Context context ) {
			this( null, null );
		}

		public PlaylistExpander( String id, String title ) {
			this.id = id;
			this.title = title;
		}

		/** Appends one entry per index of the four string arrays (files, titles, descriptions, types). */
		public PlaylistExpander addTracks( Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes ) {
			final Resources r = context.getResources();
			return addTracks( r.getStringArray( filesRes ), r.getStringArray( titlesRes ), r.getStringArray( descriptionsRes ), r.getStringArray( typesRes ) );
		}

		public PlaylistExpander addTracks( String[] files, String[] titles, String[] descriptions, String[] types ) {
			// The other three arrays must be at least as long as files, since the indexes run over
			// files only.
			for ( int i = 0; i < files.length; i++ )
				entries.add( new AudioItem( files[i], titles[i], descriptions[i], AudioItem.TrackType.parse( types[i] ) ) );
			return this;
		}

		/**
		 * The playlist of the entries, with every "list" entry replaced by the tracks it lists.
		 * Null when cancelled or when a list cannot be read.
		 */
		public Playlist build() {
			started = true;
			running = true;
			try {
				final Playlist playlist = new Playlist();
				playlist.id = id;
				playlist.title = title;
				playlist.folder = folder;
				playlist.source = source;
				playlist.description = description;
				playlist.author = author;
				playlist.category = category;
				playlist.artwork = artwork;
				// Modes left unset keep the Playlist defaults, OFF and SEQUENTIAL.
				if ( repeatMode != null )
					playlist.repeatMode = repeatMode;
				if ( shuffleMode != null )
					playlist.shuffleMode = shuffleMode;
				for ( AudioItem entry : entries ) {
					// cancel is checked only between entries, so a list fetch already under way
					// finishes first.
					if ( cancelled )
						return null;
					if ( entry.type.isExpandable() ) {
						try {
							// Each non-blank line becomes a URL track with an empty title and
							// description, in file order; the list entry itself is not kept.
							for ( String uri : fetchLines( entry.uri ) )
								playlist.tracks.add( new AudioItem( uri, "", "", AudioItem.TrackType.URL ) );
						} catch ( IOException ioe ) {
							ioe.printStackTrace();
							// One unreadable list fails the whole build, not just that entry.
							return null;
						}
					} else
						playlist.tracks.add( entry );
				}
				if ( cancelled )
					return null;
				// Shuffled after every track is in, so the order covers the expanded tracks.
				if ( playlist.shuffleMode == ShuffleMode.SHUFFLE )
					playlist.shuffle();
				return playlist;
			} finally {
				// running goes false on every exit, including a cancel or an exception, while
				// started stays true.
				running = false;
			}
		}

		/** build not started yet. */
		public boolean isPending() {
			return !started;
		}

		/** build in progress. */
		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** The non-blank lines of a plain text list. */
		private static List<String> fetchLines( String url ) throws IOException {
			final HttpURLConnection connection = ( HttpURLConnection ) new URL( url ).openConnection();
			try {
				// Only a 200 reply is read; any other status becomes an IOException carrying the
				// code and URL.
				if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
					throw new IOException( "HTTP " + connection.getResponseCode() + " for " + url );
				final List<String> lines = new ArrayList<String>();
				final BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream(), StandardCharsets.UTF_8 ) );
				try {
					String line;
					// Lines are trimmed before they are kept, so surrounding spaces never reach
					// the URIs.
					while ( ( line = reader.readLine() ) != null )
						if ( line.trim().length() > 0 )
							lines.add( line.trim() );
				} finally {
					reader.close();
				}
				return lines;
			} finally {
				connection.disconnect();
			}
		}
	}

	//
	// public static class PlaylistLoader ***********************************************************
	//
	/**
	 * Reads and writes the app-private playlist file (UTF-8 JSON). load() only checks the file and
	 * takes its age; toPlaylist() parses it. save() writes a temporary file and renames it, so no
	 * partial file is ever loaded; a CANCEL before the rename drops the write.
	 */
	public static class PlaylistLoader {
		public enum PlaylistLoaderState { CANCELLED }

		/**
		 * Set to CANCELLED from another thread; save checks it once, after writing the temporary
		 * file and before the rename.
		 */
		public volatile PlaylistLoaderState state;
		/** Milliseconds since the epoch when the loaded file was written. */
		public long lastModified;
		/**
		 * Null from the no-argument constructor; only save reads it.
		 */
		private final Playlist playlist;
		/**
		 * Set by a successful load and used by toPlaylist, so load must come first.
		 */
		private String filename;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean failed;

		public PlaylistLoader() {
			this( null );
		}

		public PlaylistLoader( Playlist playlist ) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when the file is absent. */
		public void load( Context context, String filename ) throws IOException {
			loading = true;
			// failed starts true and is cleared only on success, so any exception leaves it set.
			failed = true;
			try {
				// The file lies in the app's private files directory, where openFileInput and
				// openFileOutput also look.
				final File file = context.getFileStreamPath( filename );
				if ( !file.isFile() )
					throw new FileNotFoundException( file.getPath() );
				lastModified = file.lastModified();
				this.filename = filename;
				failed = false;
			} finally {
				loading = false;
			}
		}

		/** Parses the file that load() opened; malformed content throws IOException. */
		public Playlist toPlaylist( Context context ) throws IOException {
			loading = true;
			failed = true;
			try {
				// Reads the whole file into memory before parsing.
				final InputStream in = context.openFileInput( filename );
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					int n;
					while ( ( n = in.read( buffer ) ) != -1 )
						bytes.write( buffer, 0, n );
				} finally {
					in.close();
				}
				final Playlist result = fromJson( new JSONObject( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) ) );
				failed = false;
				return result;
			} catch ( JSONException | IllegalArgumentException e ) {
				throw new IOException( "Malformed playlist file " + filename, e );
			} finally {
				loading = false;
			}
		}

		public void save( Context context, String filename ) throws IOException {
			saving = true;
			failed = true;
			final String tmpName = filename + ".tmp";
			try {
				final OutputStream out = context.openFileOutput( tmpName, Context.MODE_PRIVATE );
				try {
					// The whole JSON text goes out in one write as UTF-8, the charset toPlaylist
					// decodes with.
					out.write( playlist.toJson().toString().getBytes( StandardCharsets.UTF_8 ) );
				} finally {
					out.close();
				}
				final File tmp = context.getFileStreamPath( tmpName );
				// A cancel that arrives after this check no longer stops the save.
				if ( state == PlaylistLoaderState.CANCELLED ) {
					tmp.delete();
					throw new IOException( "Saving " + filename + " cancelled" );
				}
				// When the rename fails, the temporary file is left in place and the old file
				// stays as it was.
				if ( !tmp.renameTo( context.getFileStreamPath( filename ) ) )
					throw new IOException( "Cannot rename " + tmpName );
				failed = false;
			} catch ( JSONException je ) {
				throw new IOException( je );
			} finally {
				saving = false;
			}
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}

		public boolean isCancelled() {
			return state == PlaylistLoaderState.CANCELLED;
		}

		/** True only when the last load, toPlaylist or save ended by throwing. */
		public boolean isFailed() {
			return failed;
		}
	}
}
