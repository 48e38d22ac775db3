/*
 * Listener for a stream info request made for one track: a successful load hands the info and the
 * track to the owner's showTrackInfo, and errors -3 and -1 keep the returned HTML in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71272$15 implements StreamInfoLoader.LoadListener
{
	final Radio71272 owner;
	final AudioItem track;

	Radio71272$15(Radio71272 radio, AudioItem audioitem)
	{
		owner = radio;
		track = audioitem;
	}

	@Override
	public final void onError(String html, int error)
	{
		// Any other error code is ignored.
		if (error == -3 || error == -1)
		{
			owner.lastBadHtml = html;
			return;
		} else
		{
			return;
		}
	}

	@Override
	public final void onLoaded(StreamInfo streaminfo)
	{
		owner.showTrackInfo(track, streaminfo);
	}
}
