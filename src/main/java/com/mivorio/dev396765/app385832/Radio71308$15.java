/*
 * Forwards the track info from a Downloader lookup to Radio71308 for the given item, and keeps the
 * HTML sent with error code -3 or -1 in lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71308$15 implements Downloader.TrackListener {
	final Radio71308 radio;
	final AudioItem item;

	Radio71308$15(Radio71308 oport, AudioItem i) {
		radio = oport;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
