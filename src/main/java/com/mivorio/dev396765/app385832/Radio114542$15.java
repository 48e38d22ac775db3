package com.mivorio.dev396765.app385832;

/**
 * Listener for the track information requested for an item. On error
 * codes -3 and -1 the returned text is kept by the activity.
 */
final class Radio114542$15 implements TrackInfoFetcher.TrackListener {

	final AudioItem item;
	final Radio114542 radio;

	Radio114542$15(Radio114542 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Other error codes leave lastBadHtml unchanged. Nothing is shown to the user on any error
	 * here.
	 */
	@Override
	public final void onError(String stationHtml, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = stationHtml;
		}
	}

}
