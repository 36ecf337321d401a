/*
 * Single-value enum naming how playback is done; STREAM has ordinal 0.
 */
package com.valmelia.lagu.natal.sekolahminggu;

//
// public enum PlayerType **************************************************************************
//
/**
 * How AudioService plays a track. Its ordinal is the PLAYER_TYPE extra the screens send.
 */
public enum PlayerType {
	STREAM
}
