/*
 * Holds per-URL cache records: whether the file is downloaded, where it lives, its download state
 * and its saved position. Reads return copies or defaults for unknown keys, setters create missing
 * entries and notify statusListener only on a real change, and merge folds another map in.
 * Deletion of replaced files and every listener call happen after the lock is released, so a
 * listener can call back into the map without already holding its lock.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per track URL. The sync tasks, AudioCacheSaver and
 * AudioCacheUpdater use it off the main thread, so every method locks the map; the listeners are
 * told after the lock is released.
 */
public class AudioCacheMap {
	/**
	 * Told after an existing old cache file was passed to File.delete; result is what that call
	 * returned.
	 */
	public interface DeleteListener {
		void onDeleted( String key, String filePath, boolean result );
	}

	// Only compared with; never changed.
	public static final AudioCacheMap EMPTY = new AudioCacheMap( null );

	//
	// FIELDS ***************************************************************************************
	//
	volatile DeleteListener deleteListener;
	/**
	 * Read without the lock, hence volatile; while it is null, status changes are not reported.
	 */
	volatile PlaylistSaveTask.StatusListener statusListener;
	/**
	 * LinkedHashMap keeps insertion order, so snapshot and merge walk entries in the order they
	 * were first added.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap( DeleteListener deleteListener ) {
		this.deleteListener = deleteListener;
	}

	//
	// LOOKUPS **************************************************************************************
	//
	public synchronized boolean isTracked( String key ) {
		// A null key is reported untracked without touching the map.
		return key != null && items.containsKey( key );
	}

	/**
	 * A copy, so that its fields keep the values of this moment while the entry changes.
	 */
	public synchronized CacheItem getItem( String key ) {
		// Unknown keys give CacheItem.empty() instead of a copy.
		CacheItem item = items.get( key );
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized boolean isInCache( String key ) {
		CacheItem item = items.get( key );
		// An entry in any state counts only when its downloaded flag is set.
		return item != null && item.downloaded;
	}

	public synchronized CacheItem.CacheState getStatus( String key ) {
		CacheItem item = items.get( key );
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized String getFilePath( String key ) {
		CacheItem item = items.get( key );
		return item != null ? item.filePath : "";
	}

	/**
	 * Deep copy taken under the lock, so merge can walk another map while that map keeps changing.
	 */
	synchronized LinkedHashMap<String, CacheItem> snapshot() {
		LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
		for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) copy.put( entry.getKey(), entry.getValue().copy() );
		return copy;
	}

	//
	// SETTERS: each creates the entry it lacks ****************************************************
	//
	public void setStatus( String key, CacheItem.CacheState status ) {
		boolean changed;
		// Only the comparison and the write happen under the lock; the listener is called after
		// release and only if the state differed.
		synchronized ( this ) {
			CacheItem item = entry( key );
			changed = item.state != status;
			item.state = status;
		}
		if ( changed ) statusChanged( key, status );
	}

	public void setCached( String key, boolean cached ) {
		CacheItem.CacheState state;
		synchronized ( this ) {
			CacheItem item = entry( key );
			// Returns early when the flag is unchanged, so nothing is sent; otherwise the listener
			// gets the entry's current state, since only the flag changed.
			if ( item.downloaded == cached ) return;
			item.downloaded = cached;
			state = item.state;
		}
		statusChanged( key, state );
	}

	/**
	 * A different file recorded before for the key is deleted.
	 */
	public void setFilePath( String key, String path ) {
		String oldPath;
		CacheItem.CacheState state;
		synchronized ( this ) {
			CacheItem item = entry( key );
			if ( item.filePath.equals( path ) ) return;
			oldPath = item.filePath;
			item.filePath = path;
			state = item.state;
		}
		// The old file is deleted after the lock is released; an empty or nonexistent old path
		// deletes nothing.
		deleteReplaced( key, oldPath );
		statusChanged( key, state );
	}

	/**
	 * The saved play position of the track.
	 */
	public void setProgress( String key, int progress ) {
		CacheItem.CacheState state;
		synchronized ( this ) {
			CacheItem item = entry( key );
			// An equal position returns early without notifying.
			if ( item.progress == progress ) return;
			item.progress = progress;
			state = item.state;
		}
		statusChanged( key, state );
	}

	/**
	 * Takes the entries of other, which win: state and position always, file and cached flag when
	 * other has a file.
	 */
	public void merge( AudioCacheMap other ) {
		// Null or this map itself is ignored.
		if ( other == null || other == this ) return;
		List<String[]> replaced = new ArrayList<String[]>();
		// Walks a snapshot of other, so other's lock is held only while copying and never together
		// with this map's lock.
		for ( Map.Entry<String, CacheItem> entry : other.snapshot().entrySet() ) {
			CacheItem from = entry.getValue();
			// The lock is taken per entry, so other threads can use the map between entries.
			synchronized ( this ) {
				CacheItem item = items.get( entry.getKey() );
				if ( item == null ) {
					// A new key takes the snapshot copy itself, which no other map holds.
					items.put( entry.getKey(), from );
					continue;
				}
				// State and position are overwritten without calling statusListener, unlike the
				// setters.
				item.state = from.state;
				item.progress = from.progress;
				// Example: this entry has /a and other has /b, so /b wins and /a is queued for
				// deletion; if other's path is empty, file and cached flag stay as they were.
				if ( from.filePath.length() > 0 ) {
					if ( !from.filePath.equals( item.filePath ) ) replaced.add( new String[] { entry.getKey(), item.filePath } );
					item.filePath = from.filePath;
					item.downloaded = from.downloaded;
				}
			}
		}
		// Deletions and DeleteListener calls run after all entries are merged, outside the lock.
		for ( String[] r : replaced ) deleteReplaced( r[0], r[1] );
	}

	//
	// CACHE FILES **********************************************************************************
	//
	public String getDirectory() {
		// A fixed path under external storage, rebuilt from Environment on each call.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.valmelia.lagu.natal.sekolahminggu/files/audio_cache";
	}

	/**
	 * The same URL always gives the same file; its name ends with the URL's last path part.
	 */
	public String makeFilePath( String url ) {
		// Example: a URL whose path ends in /x/Song 1.mp3 with the query ?v=2 loses the query,
		// keeps Song 1.mp3 and becomes Song_1.mp3; a URL ending in '/' gets the tail "audio".
		String tail = url.replaceFirst( "[?#].*$", "" );
		tail = tail.substring( tail.lastIndexOf( '/' ) + 1 ).replaceAll( "[^A-Za-z0-9._-]", "_" );
		if ( tail.length() == 0 ) tail = "audio";
		// The hex of url.hashCode() separates URLs that share a last path part, unless their
		// hashes collide.
		return getDirectory() + "/" + Integer.toHexString( url.hashCode() ) + "_" + tail;
	}

	//
	// PRIVATE **************************************************************************************
	//
	private CacheItem entry( String key ) {
		CacheItem item = items.get( key );
		if ( item == null ) {
			item = new CacheItem();
			items.put( key, item );
		}
		return item;
	}

	/**
	 * Called outside the lock. The volatile field is read once into a local, so a listener cleared
	 * meanwhile is either called once or not at all.
	 */
	private void statusChanged( String key, CacheItem.CacheState state ) {
		PlaylistSaveTask.StatusListener listener = statusListener;
		if ( listener != null ) listener.onStatusChanged( key, state );
	}

	/**
	 * Only an existing, non-empty old path is deleted; the listener gets the File.delete result,
	 * which is false when deletion failed.
	 */
	private void deleteReplaced( String key, String oldPath ) {
		if ( oldPath == null || oldPath.length() == 0 ) return;
		File file = new File( oldPath );
		if ( !file.exists() ) return;
		boolean deleted = file.delete();
		DeleteListener listener = deleteListener;
		if ( listener != null ) listener.onDeleted( key, oldPath, deleted );
	}
}
