package com.mivorio.dev396765.app385832;

// Listener for the result of a track info request.
final class Radio190595$15 implements TrackFetcher.TrackListener {
	final Radio190595 radio;
	final AudioItem item;

	Radio190595$15(Radio190595 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String html, int status) {
		// Keep the response for these error statuses.
		if (status == -3 || status == -1) {
			// Replaces any earlier value; other statuses leave it as it was.
			radio.lastBadHtml = html;
		}
	}
}
