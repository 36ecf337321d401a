/*
 * Loads a saved audio cache from disk in a background service and announces the outcome through a
 * local broadcast. onHandleIntent takes the file name from the request intent, read parses that
 * file into an AudioCacheMap, and the map goes to AudioCacheService.putCacheMap. The broadcast
 * action carries the result, and its extras repeat the file name and the request's
 * MERGE_AND_DELETE flag.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files dir into a new cache map, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR. Requests are
 * handled one at a time, in the order they were made.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Common prefix of the extra keys and broadcast actions used here.
	 */
	private static final String PREFIX = "com.valmelia.lagu.natal.sekolahminggu.";

	public AudioCacheLoader() {
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		final String filename = intent.getStringExtra( PREFIX + "extra.FILENAME" );
		String result = "LOADED";
		try {
			// putCacheMap runs only when read returns; on an exception nothing is registered and
			// only the result string changes.
			AudioCacheService.putCacheMap( filename, read( new AtomicFile( getFileStreamPath( filename ) ) ) );
		} catch ( FileNotFoundException e ) {
			result = "FILE_NOT_FOUND";
		} catch ( IOException e ) {
			result = "ERROR";
		}
		// The action ends with the result, for example PREFIX +
		// "AudioCacheLoader.broadcast.FILE_NOT_FOUND" when the file is absent.
		Intent bcast = new Intent( PREFIX + "AudioCacheLoader.broadcast." + result );
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		bcast.putExtra( PREFIX + "extra.FILENAME", filename );
		// The flag is passed back unchanged, and is false when the request lacked it.
		bcast.putExtra( PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra( PREFIX + "extra.MERGE_AND_DELETE", false ) );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( bcast );
	}

	/**
	 * Reads a file written by AudioCacheSaver.write. A download still running when it was saved
	 * was broken off, so it is queued again.
	 */
	static AudioCacheMap read( AtomicFile file ) throws IOException {
		// Two calls of read cannot run at the same time.
		synchronized ( AudioCacheMap.class ) {
			AudioCacheMap map = new AudioCacheMap( null );
			FileInputStream stream = file.openRead();
			try {
				DataInputStream in = new DataInputStream( stream );
				// A file that does not begin with AudioCacheSaver.MAGIC is rejected with an
				// IOException, which onHandleIntent reports as ERROR.
				if ( in.readInt() != AudioCacheSaver.MAGIC ) throw new IOException( "Not a cache file" );
				// After the magic: an entry count, then per entry the key, file path, cached flag,
				// state name and progress. A count of zero or less gives an empty map.
				for ( int count = in.readInt(); count > 0; --count ) {
					String key = in.readUTF();
					// The map was built with no DeleteListener and no status listener has been set
					// on it, so these setters notify no one.
					map.setFilePath( key, in.readUTF() );
					map.setCached( key, in.readBoolean() );
					CacheItem.CacheState state = CacheItem.CacheState.valueOf( in.readUTF() );
					map.setStatus( key, state == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : state );
					map.setProgress( key, in.readInt() );
				}
			} finally {
				// The stream is closed whether reading succeeds or throws.
				stream.close();
			}
			return map;
		}
	}
}
