package com.mivorio.dev396765.app385832;

final class Radio71337StreamInfoListener implements TrackInfoTask.Listener
{
	final Radio71337 radio;
	final AudioItem item;

	Radio71337StreamInfoListener(Radio71337 act, AudioItem trackItem)
	{
		this.radio = act;
		this.item = trackItem;
	}

	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML. Other codes leave lastBad7Html as it
		// was.
		if (errorCode == -3 || errorCode == -1)
		{
			radio.lastBad7Html = html;
		}
	}

	@Override
	public final void onTrackInfo(StreamInfo info)
	{
		// An empty result is how the task reports a failed lookup; the stream's URI is what
		// isDifferentFromLastBad compares.
		if (info == StreamInfo.empty())
		{
			onError(item.uri, -1);
		}
		radio.showTrackInfo(item, info);
	}
}
