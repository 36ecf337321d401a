/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read whichever playlist is
 * currently set, and setPlaylist can swap it or clear it to null, which leaves the list empty.
 * onCreateViewHolder inflates the row layout given at construction and wires each row's tap and
 * long press to the two listeners. onBindViewHolder fills the title, the description and the state
 * icon from the track and the playlist's current index and player state.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: one row per track with its title (its URI when it has none)
 * and description, the current track's row marked with the player's state. A tap goes to the
 * item listener, a long press opens the row's context menu, which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	//
	// PUBLIC INTERFACES ****************************************************************************
	//
	public interface PlaylistItemListener {
		void onItemClick( int position );
	}
	
	public interface PlaylistMenuListener {
		void onCreateRowContextMenu( ContextMenu menu, int position );
	}
	
	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private final LayoutInflater inflater;
	/**
	 * Both listeners are called from every row without a null check, so neither may be null once
	 * rows are shown.
	 */
	private final PlaylistItemListener itemListener;
	private final PlaylistMenuListener menuListener;
	/**
	 * Inflated for every row; it must contain views with the ids title_text, description_text and
	 * android.R.id.icon, which RowHolder looks up.
	 */
	private final int rowLayoutRes;
	/**
	 * Not final because setPlaylist replaces it; null means no rows.
	 */
	private Playlist playlist;
	
	//
	// PUBLIC CONSTRUCTOR ***************************************************************************
	//
	public PlaylistAdapter( Context context, PlaylistItemListener itemListener, PlaylistMenuListener menuListener,
			Playlist playlist, int rowLayoutRes ) {
		this.inflater = LayoutInflater.from( context );
		this.itemListener = itemListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}
	
	//
	// PUBLIC METHODS *******************************************************************************
	//
	/**
	 * Shows another playlist (or none).
	 */
	public void setPlaylist( Playlist playlist ) {
		this.playlist = playlist;
		// The whole list is refreshed because the new playlist may differ from the old one in size
		// and in every row.
		notifyDataSetChanged();
	}
	
	/**
	 * The track at the row, or null when there is none.
	 */
	public AudioItem getItem( int position ) {
		return playlist == null ? null : playlist.getItem( position );
	}
	
	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		// attachToRoot is false because RecyclerView adds the row itself, while parent still
		// supplies the layout params.
		final RowHolder holder = new RowHolder( inflater.inflate( rowLayoutRes, parent, false ) );
		holder.itemView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The position is read when the event happens, not when the holder is made,
				// because the same holder is reused for other rows.
				itemListener.onItemClick( holder.getAdapterPosition() );
			}
		} );
		holder.itemView.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
				menuListener.onCreateRowContextMenu( menu, holder.getAdapterPosition() );
			}
		} );
		return holder;
	}
	
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int position ) {
		RowHolder holder = (RowHolder) viewHolder;
		AudioItem item = getItem( position );
		// When the title is null or empty the row shows the uri instead, so the title line is
		// never blank.
		holder.title.setText( item.title == null || item.title.isEmpty() ? item.uri : item.title );
		holder.description.setText( item.description );
		// The current row shows the player's state; the screens redraw all rows when it changes.
		boolean current = playlist.isCurrentIndex( position );
		// Both typefaces are set explicitly because a recycled holder may still be bold from the
		// row that was current before.
		holder.title.setTypeface( null, current ? Typeface.BOLD : Typeface.NORMAL );
		if ( current && playlist.playerState != AudioService.PlayerState.Stopped ) {
			holder.icon.setImageResource( playlist.playerState == AudioService.PlayerState.Paused
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play );
			// Tinting with the title's current text colour makes the icon match the row's text.
			holder.icon.setColorFilter( holder.title.getCurrentTextColor(), PorterDuff.Mode.SRC_IN );
			holder.icon.setVisibility( View.VISIBLE );
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the row does not shift when
			// the current track changes.
			holder.icon.setVisibility( View.INVISIBLE );
		}
	}
	
	//
	// PRIVATE CLASSES ******************************************************************************
	//
	private static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView icon;
		
		/**
		 * Looks up the three views once per inflated row, so binding does not search the view tree
		 * again.
		 */
		RowHolder( View row ) {
			super( row );
			title = (TextView) row.findViewById( R.id.title_text );
			description = (TextView) row.findViewById( R.id.description_text );
			icon = (ImageView) row.findViewById( android.R.id.icon );
		}
	}
}
