/*
 * Receives a stream-info lookup for one track for a Radio71279 screen: a success goes to
 * Radio71279.showTrackInfo with the stored track, and error codes -3 and -1 store the returned
 * HTML, while other codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio71279$15 implements StreamInfoFetcher.TrackListener
{
	final Radio71279 radio;
	final AudioItem track;

	Radio71279$15(Radio71279 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Radio71279.showTrackInfo(radio, track, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
			radio.lastBadTrackInfoHtml = html;
	}
}
