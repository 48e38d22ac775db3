package com.mivorio.dev396765.app385832;

/**
 * What a track-info lookup found: a live stream's Shoutcast status (ShoutcastInfoTask), or the tags
 * of a file (AssetInfoTask, StreamInfoTask). What a lookup does not find stays 0 or null.
 */
public class StreamInfo {
	/**
	 * Shared by every lookup that found nothing; the screens compare results with it by identity.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	/** Non-zero: the stream is online. */
	public int status;
	public int currentListeners, uniqueListeners, peakListeners, maxListeners;
	/** In kbit/s. */
	public int bitrate;
	/** The song the stream plays now, from its status page. */
	String songTitle = "";

	/** The file's tags. */
	public String title, artist, album, year, description;

	/**
	 * @return the song the stream plays now, "" if there is none
	 */
	public String getSongTitle() {
		return songTitle;
	}

	public static StreamInfo empty() {
		return EMPTY;
	}
}
