/*
 * A non-instantiable holder whose one lookup ignores both the context and any stored setting.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.content.Context;

//
// public final class PodcastPreferences ***********************************************************
//
/**
 * Player preferences of the screens.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** STREAM is the only player type. */
	public static PlayerType getPlayerType( Context context ) {
		return PlayerType.STREAM;
	}
}
