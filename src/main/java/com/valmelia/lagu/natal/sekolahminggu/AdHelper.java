package com.valmelia.lagu.natal.sekolahminggu;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: the screens call it where an ad would load
 * or refresh, and it shows nothing.
 */
public final class AdHelper {
	//
	// PRIVATE CONSTRUCTOR **************************************************************************
	//
	private AdHelper() {
	}
	
	//
	// PUBLIC METHODS *******************************************************************************
	//
	/**
	 * Where an ad would load into the container (which may be null); shows nothing.
	 */
	public static void loadAd( Activity activity, LinearLayout container ) {
	}
	
	/**
	 * Where the shown ad would refresh; does nothing.
	 */
	public static void refresh() {
	}
}
