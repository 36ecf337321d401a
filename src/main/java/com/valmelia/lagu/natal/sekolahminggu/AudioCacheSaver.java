/*
 * Saves an audio cache map to disk from a background IntentService. onHandleIntent asks
 * AudioCacheService for the map registered under the requested file name, passes it to write, and
 * reports the outcome in a local broadcast that carries the file name. The service goes to the
 * foreground before the superclass queues each intent and leaves it in onDestroy, so the
 * notification stays up while saves are queued. AudioCacheUpdater also calls write, which holds a
 * lock on AudioCacheMap.class so that writers in this document never interleave.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME into that file of the
 * app's files dir, and reports SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.valmelia.lagu.natal.sekolahminggu.";
	// differs from R.id.audio_download_notification and from the updater's id
	private static final int NOTIFICATION_ID = 1;
	// "ACM1"
	static final int MAGIC = 0x41434D31;

	public AudioCacheSaver() {
		super( "AudioCacheSaver" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Going to the foreground before the superclass queues the intent keeps the process alive
		// while the save runs.
		startForeground( NOTIFICATION_ID, notification( this ) );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onDestroy() {
		stopForeground( true );
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		final String filename = intent.getStringExtra( PREFIX + "extra.FILENAME" );
		// A null map turns into an ERROR broadcast and the file on disk is left untouched.
		AudioCacheMap map = AudioCacheService.getCacheMap( filename );
		String result = "SAVED";
		try {
			if ( map == null ) result = "ERROR";
			else write( new AtomicFile( getFileStreamPath( filename ) ), map );
		} catch ( IOException e ) {
			result = "ERROR";
		}
		// The result is the action's suffix, e.g. "...AudioCacheSaver.broadcast.SAVED". Listeners
		// filter on the action and CATEGORY_DEFAULT, and read FILENAME to learn which file's save
		// finished.
		Intent bcast = new Intent( PREFIX + "AudioCacheSaver.broadcast." + result );
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		bcast.putExtra( PREFIX + "extra.FILENAME", filename );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( bcast );
	}

	/**
	 * The notification of the cache's foreground services, on the channel AudioCacheService makes.
	 */
	static Notification notification( Context context ) {
		return new NotificationCompat.Builder( context, "audio_cache" )
				.setContentTitle( context.getString( R.string.audio_manager_notification_channel ) )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.build();
	}

	/**
	 * Writes the map in the cache file format: MAGIC, the count, then per entry its key, file path,
	 * cached flag, state name and play position. Only one cache file is read or written at a time.
	 */
	static void write( AtomicFile file, AudioCacheMap map ) throws IOException {
		synchronized ( AudioCacheMap.class ) {
			// AtomicFile writes to a new file and replaces the old one only on finishWrite, so a
			// failure partway through leaves the previous cache file in place.
			FileOutputStream stream = file.startWrite();
			try {
				DataOutputStream out = new DataOutputStream( stream );
				// The header count and the loop both come from this one snapshot, so a reader that
				// trusts the count reads exactly the entries written.
				Map<String, CacheItem> items = map.snapshot();
				out.writeInt( MAGIC );
				out.writeInt( items.size() );
				for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
					CacheItem item = entry.getValue();
					out.writeUTF( entry.getKey() );
					out.writeUTF( item.filePath );
					out.writeBoolean( item.downloaded );
					// The state is stored by enum name, so renaming a CacheItem.CacheState
					// constant leaves older files naming a constant that no longer exists.
					out.writeUTF( item.state.name() );
					out.writeInt( item.progress );
				}
				// Flushing first pushes every written byte to the underlying stream before
				// finishWrite commits it.
				out.flush();
				file.finishWrite( stream );
			} catch ( IOException e ) {
				// failWrite discards the partial new file. Rethrowing makes onHandleIntent, or the
				// updater, report ERROR.
				file.failWrite( stream );
				throw e;
			}
		}
	}
}
