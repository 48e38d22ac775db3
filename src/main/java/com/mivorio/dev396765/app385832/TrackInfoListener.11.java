/*
 * Receives Downloader results for one audio item: track info is passed to
 * Radio71339.showTrackInfo, and an error with code -3 or -1 stores its HTML in lastBadHtml. Any
 * other error code is ignored.
 */
package com.mivorio.dev396765.app385832;

final class TrackInfoListener
        implements Downloader.TrackListener {
    TrackInfoListener(Radio71339 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        Radio71339.showTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    final Radio71339 radio;
    final AudioItem item;
}
