package com.mivorio.dev396765.app385832;

/**
 * What the audio cache knows about one track: its cache state, the name of its cached file, how
 * far it has come and whether the file is kept as a download.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public int progress;
	public boolean downloaded;

	/**
	 * An item for a track the cache does not hold. A new one each time, so no caller can change
	 * what the next one gets.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
