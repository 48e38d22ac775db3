/*
 * Passes loaded stream info with its item to Radio71264.access$3100; on error code -3 or -1 it
 * keeps the returned html in radio.lastBadHtml, and other error codes are ignored.
 */
package com.mivorio.dev396765.app385832;

final class Radio71264$15 implements ShoutcastInfoTask.LoadListener {
	final Radio71264 radio;
	final AudioItem item;

	Radio71264$15(Radio71264 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		Radio71264.access$3100(radio, item, streamInfo);
	}

	@Override
	public final void onLoadError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			radio.lastBadHtml = html;
	}
}
