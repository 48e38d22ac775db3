/*
 * Listener built for one AudioItem. It passes a ready stream to the outer Radio71338 through
 * access$3100, and for error codes -3 and -1 it stores the returned html in outer.lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71338$15
	implements Downloader.TrackListener
{

	final Radio71338 outer;
	final AudioItem item;

	@Override
	public final void onItemReady(StreamInfo ui)
	{
		Radio71338.access$3100(outer, item, ui);
	}

	@Override
	public final void onItemError(String html, int code)
	{
		// Errors with any other code are ignored.
		if(code == -3 || code == -1) {
			outer.lastBadHtml = html;
		}
	}

	Radio71338$15(Radio71338 this$0, AudioItem audioitem)
	{
		super();
		outer = this$0;
		item = audioitem;
	}

}
