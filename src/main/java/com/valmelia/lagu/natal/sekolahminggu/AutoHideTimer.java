/*
 * Runs a caller's task over and over on the main thread, the first run half a second after
 * start(). Each tick runs the task and then posts itself again, and stop() removes the pending
 * tick, which ends the chain. start() and stop() both remove by the same Runnable, so only one
 * series is ever queued.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, e.g. to blink the time label
 * while the player is paused.
 */
public class AutoHideTimer {
	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private static final long INTERVAL = 500;
	/**
	 * Bound to the main looper, so ticks run on the UI thread whichever thread calls start().
	 */
	private final Handler handler = new Handler( Looper.getMainLooper() );
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed( this, INTERVAL );
		}
	};
	
	//
	// PUBLIC CONSTRUCTOR ***************************************************************************
	//
	public AutoHideTimer( Runnable task ) {
		this.task = task;
	}
	
	//
	// PUBLIC METHODS *******************************************************************************
	//
	/**
	 * Starts, or starts over, the runs; a second start does not add a second series.
	 */
	public void start() {
		handler.removeCallbacks( tick );
		handler.postDelayed( tick, INTERVAL );
	}
	
	/**
	 * Drops the pending run, if any.
	 */
	public void stop() {
		handler.removeCallbacks( tick );
	}
}
