package com.mivorio.dev396765.app385832;

/**
 * Where a playlist manager is in loading, expanding or saving its playlist. The managers keep the
 * name of the last status in their preferences and send it with their broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
