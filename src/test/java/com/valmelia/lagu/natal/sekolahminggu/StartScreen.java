/*
 * Prints what one screen shows, for a person to read, without asserting anything: its title, the
 * title text of every laid-out row, and the now-playing title after the first row is tapped.
 * try-with-resources closes the ScreenHost even when a step throws.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start command for one screen (not run by default: its name does not end in Test). ScreenHost does
 * the host's part; the screen named by -Dscreen (Audio455676 when absent) is opened, and what it
 * shows is printed: its title, its rows, and the now-playing line after a tap on the first row.
 *
 *     mvn -q test -Dtest=StartScreen -Dscreen=Audio455676
 */
@RunWith( RobolectricTestRunner.class )
public class StartScreen {
	@Test
	public void start() throws Exception {
		try ( ScreenHost host = new ScreenHost( System.getProperty( "screen", "Audio455676" ) ) ) {
			Activity screen = host.open( null );
			System.out.println( "Screen: " + screen.getTitle() );
			RecyclerView list = screen.findViewById( R.id.recycler );
			// A RecyclerView has no children until measured and laid out; this uses a fixed 1080
			// by 1920 frame, so only rows fitting that height are printed, and with no rows
			// getChildAt(0) below would be null.
			list.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1920, View.MeasureSpec.EXACTLY ) );
			list.layout( 0, 0, 1080, 1920 );
			for ( int i = 0; i < list.getChildCount(); i++ )
				System.out.println( "  " + ( i + 1 ) + ". " + ( (TextView) list.getChildAt( i ).findViewById( R.id.title_text ) ).getText() );
			list.getChildAt( 0 ).performClick();
			// The now-playing title is read only once host.audioService reports playing.
			host.waitFor( "the first row to play", host.audioService::isPlaying );
			System.out.println( "Now playing: " + ( (TextView) screen.findViewById( R.id.track_title ) ).getText() );
		}
	}
}
