/*
 * An immutable holder of three tag strings; year stays as text, with no parsing or checking.
 */
package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Tags read from an audio file. Any of them is null when the file does not carry it.
 */
public final class TrackMetadata {
	public final String artist;
	public final String album;
	public final String year;
	
	public TrackMetadata( String artist, String album, String year ) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
