package com.mivorio.dev396765.app385832;

/**
 * Forwards fetched track info to the given Radio82459. A lookup that found nothing stores the
 * item's URL, so the next request for it skips the lookup.
 */
final class Radio82459TrackInfoListener implements TrackInfoTask.Listener {
    private final Radio82459 radio82459;
    private final AudioItem item;

    Radio82459TrackInfoListener(final Radio82459 radio82459, final AudioItem item) {
        this.radio82459 = radio82459;
        this.item = item;
    }
    
	@Override
	public final void onTrackInfo(StreamInfo info) {
		if (info == StreamInfo.empty()) {
			this.radio82459.lastBadHtml = this.item.uri;
		}
		this.radio82459.showTrackInfo(this.item, info);
	}
}
