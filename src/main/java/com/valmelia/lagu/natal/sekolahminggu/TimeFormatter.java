/*
 * A single static helper that truncates milliseconds to whole seconds and splits them into hours,
 * minutes and seconds.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import java.util.Locale;

/**
 * Formats a play position or duration for the player's time labels.
 */
public final class TimeFormatter {
	//
	// PRIVATE CONSTRUCTOR **************************************************************************
	//
	private TimeFormatter() {
	}
	
	//
	// PUBLIC METHODS *******************************************************************************
	//
	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. An unknown (negative) time is "0:00".
	 */
	public static String format( int ms ) {
		int seconds = ms < 0 ? 0 : ms / 1000;
		// Example: 3725000 ms is 3725 s, so hours is 1 and minutes is 62 % 60 = 2, giving
		// "1:02:05"; 65000 ms gives "1:05".
		int hours = seconds / 3600, minutes = seconds / 60 % 60;
		if ( hours > 0 ) {
			// Locale.US keeps the digits ASCII whatever the device's locale is.
			return String.format( Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60 );
		}
		return String.format( Locale.US, "%d:%02d", minutes, seconds % 60 );
	}
}
