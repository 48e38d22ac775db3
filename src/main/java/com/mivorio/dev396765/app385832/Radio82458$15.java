/*
 * Passes track-info results for the captured item to the radio: fetched info is shown, and for
 * error codes -3 or -1 the returned HTML is stored in lastBadHtml.
 */
package com.mivorio.dev396765.app385832;

final class Radio82458$15 implements TrackInfoFetcher.TrackListener {
	final Radio82458 radio;
	final AudioItem item;

	Radio82458$15(final Radio82458 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}

}
