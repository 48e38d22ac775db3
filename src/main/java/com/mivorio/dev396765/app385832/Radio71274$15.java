/*
 * Forwards track info for its stored item to Radio71274, and for error codes -3 or -1 stores the
 * received HTML in the radio's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio71274$15 implements ShoutcastTrackHandler.TrackListener {
	final Radio71274 radio;
	final AudioItem item;
	Radio71274$15(Radio71274 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		Radio71274.access$3100(this.radio, this.item, info);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Keep the received HTML for these two error codes.
		if ((errorCode == -3) || 
				(errorCode == -1)) {
			this.radio.lastBadHtml = html;
		}
	}
}
