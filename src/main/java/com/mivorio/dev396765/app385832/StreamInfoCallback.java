package com.mivorio.dev396765.app385832;

/**
 * Passes stream info for one fixed AudioItem back to the radio, so each lookup needs its own
 * listener.
 */
final class StreamInfoCallback implements TrackInfoTask.Listener {
	final Radio190601 radio;
	final AudioItem item;

	StreamInfoCallback(Radio190601 activity, final AudioItem trackItem)
	{
		radio = activity;
		item = trackItem;
	}

	@Override
	public final void onTrackInfo(StreamInfo stream) {
		// A failed lookup keeps the stream's URL in lastBadHtml
		if(stream == StreamInfo.empty()) {
			radio.lastBadHtml = item.uri;
		}
		// Update the track information from the retrieved stream
		radio.showTrackInfo(item, stream);
	}

	public final void onResult(String text, int resultCode) {
		// Keep the returned text only for result codes -3 and -1
		if(resultCode == -3 || resultCode == -1) {
			radio.lastBadHtml = text;
		}
	}
}
