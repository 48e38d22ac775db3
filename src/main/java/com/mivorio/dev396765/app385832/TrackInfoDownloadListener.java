package com.mivorio.dev396765.app385832;

final class TrackInfoDownloadListener implements Downloader.TrackListener {
	/* Passes downloaded track info on to the radio screen */

	final AudioItem item;

    TrackInfoDownloadListener(Radio71309 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio71309 radio;
	
	@Override
	public final void onTrackReady(TrackInfo info) {
	    radio.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackFailed(String html, int status) {
        // Only statuses -3 and -1 keep the HTML. Any other failure leaves lastBadTrackInfoHtml
        // unchanged.
        if (status == -3 || status == -1) {
            // Remember the HTML that could not be used.
            radio.lastBadTrackInfoHtml = html;
        }
	}

}
