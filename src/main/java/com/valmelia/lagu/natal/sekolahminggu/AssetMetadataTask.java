/*
 * Reads the tags of one asset off the main thread and reports them through onPostExecute. A read
 * that fails gives null, while a file that simply lacks a tag gives a TrackMetadata with that
 * field null, since extractMetadata returns null for a missing key.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year from an asset file. Run with execute( assetFileDescriptor ); the
 * descriptor is closed afterwards. The listener gets the tags, or null when the file could not
 * be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {
	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private final MetadataListener listener;
	
	//
	// PUBLIC CONSTRUCTOR ***************************************************************************
	//
	public AssetMetadataTask( MetadataListener listener ) {
		this.listener = listener;
	}
	
	//
	// PROTECTED METHODS ****************************************************************************
	//
	@Override
	protected TrackMetadata doInBackground( AssetFileDescriptor... params ) {
		// Only the first descriptor is read, so execute must be given at least one.
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length restrict reading to this asset's region of the file that
			// the descriptor points at.
			retriever.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
			return new TrackMetadata(
				retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ),
				retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ),
				retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR )
			);
		} catch ( RuntimeException e ) {
			// The file is no media the retriever can read.
			return null;
		} finally {
			try {
				// Both run after either return, so the retriever and the descriptor are freed
				// whether or not the read worked.
				retriever.release();
				fd.close();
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
