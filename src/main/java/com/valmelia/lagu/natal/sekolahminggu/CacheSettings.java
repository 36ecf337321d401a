/*
 * Static checks for cache use: storage counts as available only when the external storage state is
 * MEDIA_MOUNTED, and auto-download is always on.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.os.Environment;

/**
 * When the audio cache may be used. The app stores no cache setting of its own, so cached files
 * are usable while the external storage is mounted, and downloads a user asked for are resumed.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	static boolean isAutoDownloadEnabled() {
		return true;
	}
}
