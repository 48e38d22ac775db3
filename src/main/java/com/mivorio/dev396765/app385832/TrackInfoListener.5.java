/*
 * Passes fetched stream info for the item to the radio screen's showTrackInfo.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements TrackInfoFetcher.TrackListener {
	TrackInfoListener (Radio71275 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadError(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
		// ignored.
		switch (statusCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
	private final Radio71275 radio;
	private final AudioItem item;
}
