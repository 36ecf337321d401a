/*
 * Order matters in onCreate: the content goes in before the action bar is touched, and the up
 * arrow follows isParentReachable, which stays false unless a subclass overrides it. Parent lookup
 * runs by reflection on every up press, so a name that does not load is passed over without an
 * error and the result always follows the current array. Subclasses supply the layout and override
 * the hooks, and every other method here works from those.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content through the setContentView() hook, shows the
 * title in the toolbar (the theme's action bar) and navigates up to the first parent screen that
 * getParentClassNamesArray() names, or back when there is none. Analytics and ads are not
 * rebuilt: their hooks report and show nothing.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	//
	// PUBLIC CLASSES *******************************************************************************
	//
	/**
	 * Tells whether a screen has a parent screen to navigate up to.
	 */
	public static class ParentResolver {
		/**
		 * True for the "material" navigation style when the screen names a parent screen that
		 * exists and is not the screen itself.
		 */
		public boolean isReachable( AndromoActivity activity, String navigationStyle ) {
			// findParentClass is static and reads everything from the screen passed in, so the
			// resolver needs no state of its own. Any style string other than "material" gives
			// false even when a parent exists.
			return "material".equals( navigationStyle ) && findParentClass( activity ) != null;
		}
	}
	
	//
	// PROTECTED METHODS ****************************************************************************
	//
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The screen looks its views up right after this returns, so its content is set here.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			if ( isToolbarEnabled() ) {
				// The arrow shows only when the subclass reports a reachable parent; the default
				// here is false.
				actionBar.setDisplayHomeAsUpEnabled( isParentReachable() );
			} else {
				actionBar.hide();
			}
		}
	}
	
	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();
	
	protected void setToolbarTitle( int resId ) {
		setTitle( resId );
	}
	
	/**
	 * Called with a colour picked for the toolbar and its text colour (-1: none, keep the theme's
	 * colours). Nothing picks one in this build, so it is not called.
	 */
	protected void onToolbarSwatchReady( int swatchColor, int textColor ) {
	}
	
	protected boolean isParentReachable() {
		return false;
	}
	
	protected String getActivityTitleForAnalytics() {
		return String.valueOf( getTitle() );
	}
	
	protected String getActivityTypeForAnalytics() {
		return "Activity";
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	protected boolean isDetailActivity() {
		return false;
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	//
	// PUBLIC METHODS *******************************************************************************
	//
	/**
	 * Class names of the parent screens, the first that exists being the one to go up to.
	 */
	public String[] getParentClassNamesArray() {
		// An empty array makes findParentClass return null, so the up arrow falls back to
		// onBackPressed.
		return new String[0];
	}
	
	/**
	 * Where a delayed ad would load; ads are a stand-in (AdHelper), so nothing happens here.
	 */
	public void onDelayedAdLoad() {
	}
	
	/**
	 * The screens fill the menu themselves and end with this call; the flag is unused.
	 */
	public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean flag ) {
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if ( item.getItemId() == android.R.id.home ) {
			Class<?> parent = findParentClass( this );
			if ( parent != null ) {
				// CLEAR_TOP with SINGLE_TOP brings a running parent forward instead of stacking a
				// new copy, and finish() removes this screen so Back does not return to it.
				startActivity( new Intent( this, parent ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );
				finish();
			} else {
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected( item );
	}
	
	//
	// PRIVATE METHODS ******************************************************************************
	//
	// The first named class that exists and is not the screen's own.
	private static Class<?> findParentClass( AndromoActivity activity ) {
		for ( String name : activity.getParentClassNamesArray() ) {
			try {
				// A name that fails to load throws ClassNotFoundException, which the catch below
				// swallows before the next name is tried.
				Class<?> parent = Class.forName( name );
				// A screen that lists itself is skipped, so up never restarts the same screen.
				if ( parent != activity.getClass() ) {
					return parent;
				}
			} catch ( ClassNotFoundException e ) {
				// Not in this build: try the next name.
			}
		}
		return null;
	}
}
