/*
 * Passes a downloader's callbacks for one track to the owning Radio114682: track info is shown
 * together with the track, and status HTML is kept in lastBadHtml only for image ids -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class Radio114682$15 implements Downloader.TrackListener {
	
	final Radio114682 this$0;
	final AudioItem track;
	
	Radio114682$15(Radio114682 this$0, AudioItem track) {
		this.this$0 = this$0;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.showTrackInfo(track, trackInfo);
	}
	
	@Override
	public final void onStatus(String HTML, int imageId) {
		if (imageId == -3 || imageId == -1) {
			this$0.lastBadHtml = HTML;
		}
	}
}
