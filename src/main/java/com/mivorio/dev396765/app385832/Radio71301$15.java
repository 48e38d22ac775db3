/*
 * Track listener bound to one Radio71301 and one AudioItem. It passes track info to showTrackInfo
 * and keeps the error text in lastBadHtml only for statuses -3 and -1.
 */
package com.mivorio.dev396765.app385832;

// class Radio71301.15
final class Radio71301$15 implements Downloader.TrackListener {
	
	final Radio71301 this$0;
	final AudioItem val$item;

	Radio71301$15(final Radio71301 this$0, final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String lastError, int status)
	{
		if (status == -3 || status == -1)
			this$0.lastBadHtml = lastError;
	}
}
