/*
 * Listener for one item that passes track info on to its Radio190593 instance and keeps the error
 * text only for codes -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class Radio190593$15 implements Downloader.TrackListener
{
	final Radio190593 this$0;

	final AudioItem val$item;

	Radio190593$15(Radio190593 radio190593, AudioItem audioitem)
	{
		this$0 = radio190593;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.showTrackInfo(val$item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
