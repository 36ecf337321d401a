/*
 * Has no methods of its own and only nests the callback type that listeners to the cache index
 * implement.
 */
package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Implemented by AudioCacheService, which keeps the cache index of the playlists' tracks. Its
 * StatusListener hears of every change to an entry of that index.
 */
public interface PlaylistSaveTask {
	/**
	 * Told the key (track URL) of an entry that changed and the entry's state.
	 */
	public interface StatusListener {
		void onStatusChanged( String key, CacheItem.CacheState status );
	}
}
