/*
 * An immutable value that only code in this package can construct. The counters are public final
 * fields, and the title is private and read through getSongTitle. The shared EMPTY instance has
 * every counter at 0, so by the status rule it reads as offline, and empty() returns it.
 */
package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Status of a live stream as its SHOUTcast server reports it on the /7.html status page:
 * listener counts, whether the stream is up, its bitrate and the song now playing. The one
 * instance returned by empty() stands for "no status".
 */
public final class ShoutcastInfo {
	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo( 0, 0, 0, 0, 0, 0, "" );
	private final String songTitle;
	
	//
	// PUBLIC FIELDS ********************************************************************************
	//
	// 0 means the source is offline; any other value, online.
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	
	//
	// CONSTRUCTOR **********************************************************************************
	//
	// The parameters come in the order of the fields on the status page.
	ShoutcastInfo( int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle ) {
		// The argument order differs from the field order: status comes second and uniqueListeners
		// fifth.
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}
	
	//
	// PUBLIC METHODS *******************************************************************************
	//
	// Callers compare with this instance by reference.
	public static ShoutcastInfo empty() {
		// Always returns the same object, which is why identity comparison works.
		return EMPTY;
	}
	
	// Never null: a stream with no song title gives "".
	public String getSongTitle() {
		return songTitle;
	}
}
