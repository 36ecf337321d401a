/*
 * Marks one downloaded track as cached in a named cache file, from a background IntentService.
 * onHandleIntent gets the map from one of three sources: the map AudioCacheService holds for that
 * file, the file as read by AudioCacheLoader, or an empty map if the file does not exist. It then
 * records the track's path, cached flag and DOWNLOADED state under its key and saves through
 * AudioCacheSaver.write. The service runs in the foreground with the saver's notification and
 * announces SAVED or ERROR through local broadcasts.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME) when
 * that file is no longer AudioCacheService's current one, and reports SAVED with the request's
 * extras, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.valmelia.lagu.natal.sekolahminggu.";
	// differs from R.id.audio_download_notification and from the saver's id
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super( "AudioCacheUpdater" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		startForeground( NOTIFICATION_ID, AudioCacheSaver.notification( this ) );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onDestroy() {
		stopForeground( true );
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		final String filename = intent.getStringExtra( PREFIX + "extra.AUDIO_CACHE_FILENAME" );
		final String key = intent.getStringExtra( PREFIX + "extra.KEY" );
		// The same AtomicFile serves both the read in the fallback and the write.
		AtomicFile file = new AtomicFile( getFileStreamPath( filename ) );
		Intent bcast = new Intent( PREFIX + "AudioCacheUpdater.broadcast.SAVED" );
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap( filename );
			if ( map == null ) {
				try {
					map = AudioCacheLoader.read( file );
				} catch ( FileNotFoundException e ) {
					map = new AudioCacheMap( null );
				}
			}
			// All three updates go to the same key before the single write, so the file holds all
			// of them or none.
			map.setFilePath( key, intent.getStringExtra( PREFIX + "extra.PATH" ) );
			map.setCached( key, true );
			map.setStatus( key, CacheItem.CacheState.DOWNLOADED );
			AudioCacheSaver.write( file, map );
			// On success every extra of the request, KEY and PATH included, is copied onto SAVED
			// so listeners can match it to their download.
			bcast.putExtras( intent );
		} catch ( IOException e ) {
			// On failure the same intent is switched to the ERROR action and carries only KEY.
			bcast.setAction( PREFIX + "AudioCacheUpdater.broadcast.ERROR" );
			bcast.putExtra( PREFIX + "extra.KEY", key );
		}
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( bcast );
	}
}
