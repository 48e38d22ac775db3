/*
 * Forwards loaded stream info and the item to the radio; on error it records the URL in
 * lastBadHtml, but only for stream ids -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoLoadListener implements StreamInfoLoader.LoadListener {

	final Radio71300 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio71300 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo info) {
		Radio71300.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String url, int streamId) {
		if (streamId == -3 || streamId == -1) {
			radio.lastBadHtml = url;
		}
	}
}
