/*
 * Two static lookups meant to be used in sequence: getNameId reads the label resource id from the
 * application info, and getName turns that id into text.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.content.Context;

/**
 * Names the app where there is no track text: in the share text and the player notification's
 * title.
 */
public final class ResourceIdHelper {
	//
	// PRIVATE CONSTRUCTOR **************************************************************************
	//
	private ResourceIdHelper() {
	}
	
	//
	// PUBLIC METHODS *******************************************************************************
	//
	/**
	 * The string resource id of the app's name (its label).
	 */
	public static int getNameId( Context context ) {
		// labelRes is 0 when the application's label is not given as a string resource.
		return context.getApplicationInfo().labelRes;
	}
	
	/**
	 * The app's name from the id getNameId gave.
	 */
	public static String getName( Context context, int nameId ) {
		return context.getString( nameId );
	}
}
