package com.mivorio.dev396765.app385832;

/**
 * Forwards fetched track info to the given Radio82459. On error, only response codes -3 and -1
 * store the reason, and all other codes are ignored.
 */
final class TrackInfoListener implements TrackInfoFetcher.TrackListener {
    private final Radio82459 radio82459;
    private final AudioItem item;

    TrackInfoListener(final Radio82459 radio82459, final AudioItem item) {
        this.radio82459 = radio82459;
        this.item = item;
    }
    
	@Override
	public final void onTrackLoaded(TrackInfo info) {
		this.radio82459.showTrackInfo(this.item, info);
	}

	@Override
	public final void onLoadError(String reason, int responseCode) {
		if (responseCode == -3) {
			this.radio82459.lastBadHtml = reason;
		}
		else if (responseCode == -1) {
			this.radio82459.lastBadHtml = reason;
		}
	}
}
