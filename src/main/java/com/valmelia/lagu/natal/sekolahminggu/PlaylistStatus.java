/*
 * Each operation has an in-progress constant and constants for its outcomes. The constant names
 * themselves are stored, so renaming one makes earlier stored values stop matching it.
 */
package com.valmelia.lagu.natal.sekolahminggu;

//
// public enum PlaylistStatus **********************************************************************
//
/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. The names are stored in the
 * managers' preferences (key "STATUS") and sent as their STATUS extra.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	CANCELLED_LOADING,
	ERROR_LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	EXPANDING,
	CANCELLED_EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
