/*
 * Passes retrieved track info to radio.showTrackInfo and records the URL of some failed lookups.
 */
package com.mivorio.dev396765.app385832;

final class Radio71290TrackListener implements TrackInfoRetriever.TrackListener
{
	final Radio71290 radio;
	final AudioItem item;

	Radio71290TrackListener(Radio71290 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String url, int errorCode) {
		// Only error codes -1 and -3 record the URL; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastErrorUrl = url;
		}
	}
}
