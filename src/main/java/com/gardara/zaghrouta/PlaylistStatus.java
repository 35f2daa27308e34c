/*
 * Every state a playlist passes through while it is loaded, expanded or saved, plus UNKNOWN.
 */
package com.gardara.zaghrouta;

/**
 * The statuses that the playlist manager sets, stores and broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
