/*
 * Passes Downloader results for one item to Radio86599. A result goes to showTrackInfo with the
 * item, and on failure the returned HTML is kept for error codes -3 and -1.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener implements Downloader.TrackListener {

    final Radio86599 radio;
    final AudioItem item;

    TrackInfoListener(Radio86599 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Any other error code leaves the previously stored HTML unchanged.
        if (errorCode == -3) {
            radio.lastBadTrackInfoHtml = html;
        } else if (errorCode == -1) {
            radio.lastBadTrackInfoHtml = html;
        }
    }

}
