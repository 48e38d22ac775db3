package com.mivorio.dev396765.app385832;

/** Downloader listener that shows the track info or keeps the error response. */
final class Radio190602$15 implements Downloader.TrackListener {
	final Radio190602 radio;
	final AudioItem val$track;

	Radio190602$15(Radio190602 radio2, AudioItem audioitem) {
		radio = radio2;
		val$track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		Radio190602.showTrackInfo(radio, val$track, trackinfo);
	}

	@Override
	public final void onError(String response, int errorCode) {
		// Only codes -3 and -1 keep the response in lastBadHtml. Other errors are ignored here.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = response;
		}
	}
}
