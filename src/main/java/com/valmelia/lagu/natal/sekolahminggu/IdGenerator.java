/*
 * Gives out increasing int ids from one process-wide AtomicInteger, so concurrent callers never
 * get the same id.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are new in this process, such as PendingIntent request codes: two
 * PendingIntents that differ only in their extras would otherwise be the same one.
 */
public final class IdGenerator {
	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private static final AtomicInteger lastId = new AtomicInteger();
	
	//
	// PRIVATE CONSTRUCTOR **************************************************************************
	//
	private IdGenerator() {
	}
	
	//
	// PUBLIC METHODS *******************************************************************************
	//
	/**
	 * A new id on every call, from 1 on; safe from any thread.
	 */
	public static int next() {
		// incrementAndGet returns the new value, so the first call gives 1; past Integer.MAX_VALUE
		// it wraps to negative values.
		return lastId.incrementAndGet();
	}
}
