/*
 * Holds one playlist track and passes it between components as a Parcelable. TrackType maps the
 * type strings of the track arrays and the playlist file to constants. The item's predicates on
 * that type decide how AudioService plays it: assets come from the playlist folder, URL tracks may
 * come from the download cache, and streams have no duration. isSame and areSame compare items by
 * uri, title and type, which lets the player tell whether the playlist's current entry is the
 * track it already holds.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.os.Parcel;
import android.os.Parcelable;

//
// Track type strings of the Audio<N>_track_types arrays (and of the "type" key of the playlist
// file), parsed by AudioItem.TrackType:
//   "asset"  - a file in the playlist's asset folder; the files entry is its name in that folder
//   "url"    - a remote audio file (http/https URL) that may be streamed or downloaded to the cache
//   "stream" - a live stream (http/https URL); never downloaded, no duration
//   "list"   - an http/https URL of a plain text list, one track URL per line (blank lines are
//              skipped); EXPAND fetches it and turns each line into a "url" track
//

//
// public class AudioItem **************************************************************************
//
/**
 * One track of a playlist: its title, description, URI and track type.
 */
public class AudioItem implements Parcelable {
	//
	// PUBLIC FIELDS ********************************************************************************
	//
	public String title;
	public String description;
	/** Asset file name relative to Playlist.folder, or the remote/stream URL. */
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	/**
	 * The three strings are empty rather than null, so readers of the placeholder get no null uri,
	 * title or description; artist, album and year stay null.
	 */
	private static final AudioItem EMPTY = new AudioItem( "", "", "", TrackType.ASSET );

	//
	// PACKAGE-PRIVATE CONSTRUCTOR ******************************************************************
	//
	AudioItem( String uri, String title, String description, TrackType type ) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	//
	// PUBLIC METHODS *******************************************************************************
	//
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote audio file that the cache service may download. */
	public boolean isCacheable() {
		return type == TrackType.URL;
	}

	/** The uri is a public http(s) link that can be shared. */
	public boolean hasShareableUri() {
		return ( type == TrackType.URL || type == TrackType.STREAM ) && uri != null && ( uri.startsWith( "http://" ) || uri.startsWith( "https://" ) );
	}

	public boolean isSame( AudioItem other ) {
		// description, artist, album and year are ignored, so items that differ only in those
		// count as the same track. A null uri or title matches only null.
		return other != null && equal( uri, other.uri ) && equal( title, other.title ) && type == other.type;
	}

	public static boolean areSame( AudioItem a, AudioItem b ) {
		// The same reference, including two nulls, counts as the same. A null against a non-null
		// never does, in either order, because isSame rejects a null argument.
		return a == b || ( a != null && a.isSame( b ) );
	}

	/** The shared placeholder for "no current item". */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		// The write order must match the read order in CREATOR: uri, title, description, type
		// string, artist, album, year. The type is written as its string, not its ordinal.
		out.writeString( uri );
		out.writeString( title );
		out.writeString( description );
		out.writeString( type.toString() );
		out.writeString( artist );
		out.writeString( album );
		out.writeString( year );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel( Parcel in ) {
			// Java evaluates arguments left to right, so the four reads take uri, title,
			// description and type in the order writeToParcel wrote them. An unknown type string
			// throws IllegalArgumentException from parse.
			AudioItem item = new AudioItem( in.readString(), in.readString(), in.readString(), TrackType.parse( in.readString() ) );
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray( int size ) {
			return new AudioItem[size];
		}
	};

	//
	// PRIVATE METHODS ******************************************************************************
	//
	private static boolean equal( String a, String b ) {
		// Null-safe equality: two nulls are equal.
		return a == null ? b == null : a.equals( b );
	}

	//
	// public enum TrackType ************************************************************************
	//
	/**
	 * The kind of a track, written in the track arrays and the playlist file as its string.
	 */
	public enum TrackType {
		ASSET( "asset" ),
		URL( "url" ),
		STREAM( "stream" ),
		LIST( "list" );

		private final String string;

		TrackType( String string ) {
			this.string = string;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** A list of tracks that EXPAND fetches and expands. */
		boolean isExpandable() {
			return this == LIST;
		}

		@Override
		public String toString() {
			return string;
		}

		/** The type of a track-type string; throws IllegalArgumentException for any other string. */
		static TrackType parse( String string ) {
			// Matching is exact and case-sensitive, so "URL" or " url" throw. A null argument
			// throws as well, because equals returns false for null.
			for ( TrackType type : values() )
				if ( type.string.equals( string ) )
					return type;
			throw new IllegalArgumentException( "Unknown track type: " + string );
		}
	}
}
