/*
 * Holds one track's cache record: its file path, whether it is cached, its download or playback
 * state and a saved play position. copy() gives a separate record with the same four values, and
 * empty() a record with an empty path and state NONE.
 */
package com.valmelia.lagu.natal.sekolahminggu;

/**
 * One entry of the audio cache index (AudioCacheMap): the cached file of a track, whether it is
 * in the cache, the state of its download or playback, and the saved play position.
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	//
	// PUBLIC FIELDS ********************************************************************************
	//
	public boolean downloaded;
	public String filePath = "";
	public CacheState state = CacheState.NONE;
	// saved play position
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.downloaded = downloaded;
		item.filePath = filePath;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
