/*
 * Relays downloader results for one AudioItem to Radio168029: stream info is passed to
 * Radio168029.access$3100, and HTML from certain errors is kept.
 */
package com.mivorio.dev396765.app385832;

final class Radio168029$15 implements Downloader.TrackListener {
	final Radio168029 radio;
	final AudioItem item;

	Radio168029$15(final com.mivorio.dev396765.app385832.Radio168029 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(StreamInfo info) {
		Radio168029.access$3100(this.radio, this.item, info);
	}

	@Override
	public final void onError(String lastHTML, int statusCode) {
		// Only status codes -3 and -1 store the HTML in lastBadHtml; all other codes are ignored.
		if (statusCode == -3 || statusCode == -1) {
			this.radio.lastBadHtml = lastHTML;
		}
	}
}
