/*
 * Track-info listener that passes loaded info for its item to Radio114680.showTrackInfo, and keeps
 * the HTML from load states -3 and -1 in lastBadTrackInfoHtml.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoLoadListener implements TrackInfoLoader.TrackListener {

	final Radio114680 radio;
	final AudioItem item;

	TrackInfoLoadListener(final Radio114680 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo newTrackInfo) {
		radio.showTrackInfo(item, newTrackInfo);
	}

	@Override
	public final void onLoadStatus(String html, int loadState) {
		if (loadState == -3
				|| loadState == -1)
			radio.lastBadTrackInfoHtml = html;
	}
}
