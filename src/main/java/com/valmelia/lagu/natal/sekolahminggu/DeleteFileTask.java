/*
 * Deletes the given paths on a worker thread and reports one combined result to the callback on
 * the main thread.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether all of
 * them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onFinished( boolean result );
	}

	private final Callback callback;

	public DeleteFileTask( Callback callback ) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( String... paths ) {
		boolean ok = true;
		for ( String path : paths ) {
			File file = new File( path );
			// A file that was already absent counts as deleted; one failure makes the result
			// false, but the loop still tries the rest.
			ok &= file.delete() || !file.exists();
		}
		return ok;
	}

	@Override
	protected void onPostExecute( Boolean result ) {
		callback.onFinished( result );
	}
}
