/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each URL is
 * streamed into a .part file next to the target path, which is renamed when complete. Every state
 * change goes out as a local broadcast whose action ends in the event name and which copies all
 * the request's extras, so a receiver can tell which request it belongs to. Cancels take a side
 * path: onStartCommand records them at once in a shared map, and the worker checks that map before
 * starting and after every read.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request into the file AudioCacheService names, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry the request's
 * extras back.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.valmelia.lagu.natal.sekolahminggu.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

	// Time of the last cancel asked for each URL; requests made until then are dropped.
	private final ConcurrentHashMap<String, Long> cancels = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super( "FileDownloader" );
	}

	/**
	 * A cancel is recorded here, on the main thread, so that it is seen while the download it is
	 * meant for runs; onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
			// Keyed by URL, so one cancel covers every request for that URL stamped at or before
			// the cancel's time; a cancel without a timestamp uses the current time.
			cancels.put( intent.getStringExtra( EXTRA_FROM_URI ), intent.getLongExtra( EXTRA_TIMESTAMP, System.currentTimeMillis() ) );
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent == null || ACTION_CANCEL.equals( intent.getAction() ) ) return;
		final String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
		final String toPath = intent.getStringExtra( PREFIX + "extra.TO_PATH" );
		if ( isCancelled( intent, fromUri ) ) {
			send( reply( intent, "CANCELLED" ) );
			return;
		}
		// the app's external files dir, which holds the cache directory, is made by the system
		getExternalFilesDir( null );
		File file = new File( toPath );
		file.getParentFile().mkdirs();
		// A file is only ever complete under its final name, see the .part file below.
		if ( !intent.getBooleanExtra( PREFIX + "extra.OVERWRITE", false ) && file.exists() ) {
			send( reply( intent, "DOWNLOADED" ) );
			return;
		}
		send( reply( intent, "DOWNLOADING" ) );

		// A failed or cancelled download deletes this file, so a partial download never takes the
		// target name.
		File part = new File( toPath + ".part" );
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL( fromUri ).openConnection();
			connection.setRequestProperty( "Accept", intent.getStringExtra( PREFIX + "extra.ACCEPT_HEADER" ) );
			int code = connection.getResponseCode();
			if ( code != HttpURLConnection.HTTP_OK ) {
				send( reply( intent, "ERROR" ).putExtra( PREFIX + "extra.ERROR_MESSAGE", "HTTP " + code + " " + fromUri ) );
				return;
			}
			String type = connection.getContentType();
			// Only the media type is compared, lowercased and without parameters, e.g. "Text/HTML;
			// charset=UTF-8" becomes "text/html"; a missing header gives an empty string.
			type = type != null ? type.split( ";" )[0].trim().toLowerCase() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra( PREFIX + "extra.UNACCEPTABLE_MIME_TYPES" );
			if ( unacceptable.contains( type ) ) {
				send( reply( intent, "ERROR" ).putExtra( PREFIX + "extra.ERROR_MESSAGE", "Unacceptable type " + type + " " + fromUri ) );
				return;
			}
			// A missing or unknown length (-1) is reported as a total of 0.
			long total = Math.max( connection.getContentLength(), 0 );
			long received = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream( part );
			try {
				byte[] buffer = new byte[8192];
				for ( int n; ( n = in.read( buffer ) ) > 0; ) {
					// Checked before each write, so a cancel takes effect within one 8192-byte
					// buffer; the part file is closed before it is deleted.
					if ( isCancelled( intent, fromUri ) ) {
						out.close();
						part.delete();
						send( reply( intent, "CANCELLED" ) );
						return;
					}
					out.write( buffer, 0, n );
					received += n;
					long now = System.currentTimeMillis();
					// at most two progress reports a second
					if ( now - lastProgress >= 500 ) {
						// lastProgress starts at 0, so the first chunk always sends a report.
						lastProgress = now;
						send( reply( intent, "PROGRESS" ).putExtra( PREFIX + "extra.PROGRESS_BYTES", received ).putExtra( PREFIX + "extra.TOTAL_BYTES", total ) );
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A failed rename goes through the IOException path, which deletes the part file and
			// reports ERROR.
			if ( !part.renameTo( file ) ) throw new IOException( "Cannot rename " + part );
			send( reply( intent, "DOWNLOADED" ) );
		} catch ( IOException e ) {
			part.delete();
			send( reply( intent, "ERROR" ).putExtra( PREFIX + "extra.ERROR_MESSAGE", e.toString() ) );
		} finally {
			if ( connection != null ) connection.disconnect();
		}
	}

	private boolean isCancelled( Intent request, String url ) {
		Long cancelledAt = cancels.get( url );
		// A request stamped after the cancel is not affected, e.g. a cancel at 1000 drops requests
		// stamped 900 or 1000 but not one stamped 1001; a request without a timestamp reads as 0
		// and is dropped by any cancel.
		return cancelledAt != null && cancelledAt >= request.getLongExtra( EXTRA_TIMESTAMP, 0 );
	}

	/**
	 * A broadcast for the event that carries the request's extras back.
	 */
	private Intent reply( Intent request, String event ) {
		Intent bcast = new Intent( PREFIX + "FileDownloader.broadcast." + event );
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		// All extras of the request, including its URI, target path and timestamp, ride along in
		// the broadcast.
		bcast.putExtras( request );
		return bcast;
	}

	private void send( Intent bcast ) {
		LocalBroadcastManager.getInstance( this ).sendBroadcast( bcast );
	}
}
