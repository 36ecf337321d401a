/*
 * Reads a file's artist, album and year tags on the AsyncTask worker thread and hands them to the
 * listener on the main thread. doInBackground opens the URI with MediaMetadataRetriever, builds a
 * TrackMetadata from the three keys and always releases the retriever. onPostExecute then passes
 * the result to the listener, null when the read failed.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads artist, album and year from the remote file an item's URI names. Run with execute( uri ).
 * The listener gets the tags, or null when the file could not be read.
 */
public class CacheFileTask extends MetadataTask<String, TrackMetadata> {
	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private final MetadataListener listener;
	
	//
	// PUBLIC CONSTRUCTOR ***************************************************************************
	//
	public CacheFileTask( MetadataListener listener ) {
		this.listener = listener;
	}
	
	//
	// PROTECTED METHODS ****************************************************************************
	//
	@Override
	protected TrackMetadata doInBackground( String... params ) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Passing a headers map selects the overload meant for network URIs; a tag the file
			// lacks comes back from extractMetadata as null.
			retriever.setDataSource( uri, new HashMap<String, String>() );
			return new TrackMetadata(
				retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ),
				retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ),
				retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR )
			);
		} catch ( RuntimeException e ) {
			// The file is missing or no media the retriever can read.
			return null;
		} finally {
			try {
				retriever.release();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPostExecute( TrackMetadata metadata ) {
		listener.onMetadataLoaded( metadata );
	}
}
