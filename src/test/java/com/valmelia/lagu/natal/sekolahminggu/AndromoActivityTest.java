/*
 * A Robolectric test of up navigation on an AndromoActivity subclass built for the test, whose
 * parent list comes from a resource array. With no reachable parent, the action bar must show
 * without the home-as-up flag. Pressing home must then finish the screen without starting another
 * activity.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
	/** A screen as the app's screens are: its parents come from R.array.activity_000_classes. */
	public static class Screen extends AndromoActivity {
		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		protected boolean isParentReachable() {
			return new ParentResolver().isReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}
	}

	@Test
	public void withNoParentUpGoesBack() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertNotNull(screen.findViewById(R.id.recycler));
		ActionBar bar = screen.getSupportActionBar();
		assertTrue(bar.isShowing());
		// The masked bit is 0, which means the up arrow is not shown.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(screen.isFinishing());
		// null shows that the home press started no parent activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
