/*
 * Downloader listener tied to one Radio71281 and one item: it passes track info to showTrackInfo
 * and keeps the HTML of responses with code -3 or -1 in lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio71281$15 implements Downloader.TrackListener {
	final Radio71281 radio;
	final AudioItem item;

	Radio71281$15(Radio71281 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onResponse(String html, int code) {
		if ((code == -3) || (code == -1))
			this.radio.lastBadHtml = html;
	}
}
