/*
 * Relays downloader callbacks for one AudioItem to a Radio71260: track info goes to access$3100,
 * and certain errors record their message.
 */
package com.mivorio.dev396765.app385832;

final class Radio71260$15 implements Downloader.TrackListener {
	final Radio71260 radio;
	final AudioItem item;

	Radio71260$15(Radio71260 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Radio71260.access$3100(radio, item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 reach the lastBadHtml write; any other code returns without effect.
		if (code != -3) {
			if (code != -1) {
				return;
			}
		}
		radio.lastBadHtml = message;
		return;
	}
}
