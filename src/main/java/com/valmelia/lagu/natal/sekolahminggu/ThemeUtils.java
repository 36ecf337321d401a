/*
 * Static helpers built on Context.getTheme(). resolveResourceId returns the resource that an
 * attribute points to, and wrapTheme layers a style over a context. The three colour getters all
 * go through resolveColor and differ only in the attribute and the fallback. Colours read from a
 * wrapped context reflect the overlaid theme.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes for the screens: the style an attribute names, a context themed with
 * it, and the colours it gives.
 */
public final class ThemeUtils {
	//
	// PRIVATE CONSTRUCTOR **************************************************************************
	//
	private ThemeUtils() {
	}
	
	//
	// PUBLIC METHODS *******************************************************************************
	//
	/**
	 * The resource id that the theme attribute refers to, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId( Context context, int attr ) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, attribute references are followed to the final value; resourceId
		// stays 0 when that value is written inline, such as a literal colour.
		return context.getTheme().resolveAttribute( attr, value, true ) ? value.resourceId : 0;
	}
	
	/**
	 * The context with the given theme applied over its own.
	 */
	public static Context wrapTheme( Context context, int themeResId ) {
		return new ContextThemeWrapper( context, themeResId );
	}
	
	/**
	 * The primary text colour of the themed context.
	 */
	public static int getTextColor( Context themed ) {
		// The fallback 0 is the ARGB value of transparent black.
		return resolveColor( themed, android.R.attr.textColorPrimary, 0 );
	}
	
	/**
	 * The secondary text colour of the themed context, or the fallback when it has none.
	 */
	public static int getSecondaryTextColor( Context themed, int fallback ) {
		return resolveColor( themed, android.R.attr.textColorSecondary, fallback );
	}
	
	/**
	 * The colour of a theme attribute, or 0 when the theme does not set it.
	 */
	public static int getAttrColor( Context context, int attr ) {
		return resolveColor( context, attr, 0 );
	}
	
	//
	// PRIVATE METHODS ******************************************************************************
	//
	// A colour attribute holds either the colour itself or a colour (state list) resource, whose
	// default colour is taken.
	private static int resolveColor( Context context, int attr, int fallback ) {
		TypedValue value = new TypedValue();
		// False means no theme in the chain defines the attribute.
		if ( !context.getTheme().resolveAttribute( attr, value, true ) ) {
			return fallback;
		}
		// An inline colour in any of the ARGB or RGB forms arrives in data as an ARGB int.
		if ( value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ) {
			return value.data;
		}
		if ( value.resourceId != 0 ) {
			// This covers both plain colour resources and selector state lists; getDefaultColor
			// picks the colour used for the default state.
			ColorStateList colors = ContextCompat.getColorStateList( context, value.resourceId );
			if ( colors != null ) {
				return colors.getDefaultColor();
			}
		}
		// Also reached when the attribute points to a value that is neither a colour nor a colour
		// resource.
		return fallback;
	}
}
