/*
 * Passes fetched track info for one audio item to the radio screen, and keeps the HTML from the
 * errors it recognises.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements TrackInfoFetcher.TrackListener {
    final AudioItem item;
    final Radio71261 radio;

    TrackInfoListener(Radio71261 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.radio.showTrackInfo(this.item, ti);
    }

    @Override
    public final void onError(String html, int i) {
        // Only codes -3 and -1 store the HTML. Any other error code is ignored.
        if (i == -3 || i == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
