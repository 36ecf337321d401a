package com.valmelia.lagu.natal.sekolahminggu;

import android.os.AsyncTask;

/**
 * Common type of the background lookups behind the track-info dialog (stream status, file
 * tags), so that a screen can hold whichever one is running and cancel it.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
