/*
 * One-method callback through which a file tag read delivers its result.
 */
package com.valmelia.lagu.natal.sekolahminggu;

/**
 * Receives, on the main thread, the tags that AssetMetadataTask or CacheFileTask read; null when
 * the file could not be read.
 */
public interface MetadataListener {
	void onMetadataLoaded( TrackMetadata metadata );
}
