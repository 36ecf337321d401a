/*
 * Renders PlaylistAdapter in a RecyclerView inside a set-up Activity and checks what the rows
 * show. The constructor builds the playlist from the Audio455676 resource arrays and marks index 1
 * current and paused. It attaches the adapter with callbacks that do nothing, then idles the main
 * looper so the rows are laid out and bound before any test reads them. title() and icon() find
 * views in the laid-out child at a row position.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final RecyclerView recycler = new RecyclerView(activity);
	private final PlaylistAdapter adapter;

	public PlaylistAdapterTest() {
		Playlist playlist = new Playlist.PlaylistExpander(activity).addTracks(activity, R.array.Audio455676_track_files,
				R.array.Audio455676_track_titles, R.array.Audio455676_track_descriptions, R.array.Audio455676_track_types).build();
		// Row 1 is current and paused, so it alone gets a bold title and a visible pause icon;
		// other rows keep the icon invisible.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Paused;
		adapter = new PlaylistAdapter(activity, position -> { }, (menu, position) -> { }, playlist, R.layout.audio_list_row_audio455676);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView title(int row) {
		return (TextView) recycler.getChildAt(row).findViewById(R.id.title_text);
	}

	private ImageView icon(int row) {
		return (ImageView) recycler.getChildAt(row).findViewById(android.R.id.icon);
	}

	@Test
	public void rowsShowTheTracksAndMarkTheCurrentOne() {
		// One row for each of the three tracks in the resource arrays.
		assertEquals(3, recycler.getChildCount());
		assertEquals("O Come, All Ye Faithful", title(1).getText().toString());
		assertEquals("Adeste Fideles, 18th century",
				((TextView) recycler.getChildAt(1).findViewById(R.id.description_text)).getText().toString());
		assertEquals(Typeface.BOLD, title(1).getTypeface().getStyle());
		assertEquals(View.VISIBLE, icon(1).getVisibility());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(icon(1).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, icon(0).getVisibility());
	}

	@Test
	public void aNewPlaylistIsShownAndAnUntitledTrackShowsItsUri() {
		// Replacing the playlist needs another looper idle before the rows change. The track's
		// empty title makes its URI the row text, and with no current track its icon stays
		// invisible.
		adapter.setPlaylist(new Playlist.PlaylistExpander("Other", null)
				.addTracks(new String[] { "carol.ogg" }, new String[] { "" }, new String[] { "" }, new String[] { "asset" }).build());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, recycler.getChildCount());
		assertEquals("carol.ogg", title(0).getText().toString());
		assertEquals(View.INVISIBLE, icon(0).getVisibility());
	}
}
